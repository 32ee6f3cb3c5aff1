package com.belleria.sportmanager.datamanager;

import com.belleria.sportmanager.datamanager.datamodel.FieldData;

/**
 * Receives the values of every recording tick, on the thread that created the service.
 */
public interface FieldDataListener {
    void onDataChange(FieldData fieldData);
}
