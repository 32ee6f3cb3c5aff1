package com.belleria.sportmanager.ble.noza.dfu;

import no.nordicsemi.android.dfu.DfuProgressListener;

/**
 * The app-side DFU progress callback. DfuListener forwards every Nordic DFU event to it unchanged.
 */
public interface DfuProgressCallback extends DfuProgressListener {
}
