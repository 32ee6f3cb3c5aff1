/*
 * Scans for Bluetooth LE devices that advertise the heart rate service, connects to one over GATT,
 * subscribes to heart rate measurement notifications and passes each decoded value to a
 * BLEListener. startScan fills a device list through MyLeScanCallback. connect opens or reuses a
 * single BluetoothGatt, whose MyBluetoothGattCallback discovers services, enables notifications
 * and parses updates. A main-looper Handler runs the optional timed scan stop and the connect
 * timeout, and closeBLE tears the connection down and cancels that timeout.
 */
package com.belleria.sportmanager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class HrmHelper {

  public static final int DEVICE_TYPE_HRM = 181211;
  private static final String TAG = "Tool_HrmHelper";
  private static final boolean LOG = false; // For debugging
  /**
   * When passed as scanPeriod, no stop timer is posted, so the scan runs until stopScan is called.
   */
  private static final int SCAN_FOREVER = -1;
  /**
   * Milliseconds a non-continuous connect may take before closeBLE drops it, that is 45 seconds.
   */
  private static final int CONNECT_TIMEOUT = 45000;
  private static final String SERVICE_ID_HEART_RATE = "180d";
  private static final String CHARACTERISTIC_ID_HEART_RATE = "2a37";
  /**
   * Standard Bluetooth Client Characteristic Configuration descriptor, written in
   * onServicesDiscovered to turn notifications on.
   */
  private static final String CLIENT_CHARACTERISTIC_CONFIG =
      "00002902-0000-1000-8000-00805f9b34fb";
  /**
   * Static, so it is shared by every HrmHelper instance: while one instance scans, startScan on
   * any other instance does nothing.
   */
  private static boolean sIsScanning = false;
  private ArrayList<BluetoothDevice> mScannedDevices = null;
  private Context mContext = null;
  private Handler mHandler = null;
  private Runnable mStopScanRunnable = null;
  private Runnable mStopConnectRunnable = null;
  private BluetoothAdapter mBluetoothAdapter = null;
  private MyLeScanCallback mLeScanCallback = null;
  private BluetoothGatt mBluetoothGatt = null;
  private MyBluetoothGattCallback mBluetoothGattCallback = null;
  /**
   * Short ids expand into the Bluetooth base UUID: "180d" parses to 0x180D, and %08x pads it to
   * "0000180d", giving 0000180d-0000-1000-8000-00805f9b34fb. The characteristic id 2a37 is built
   * the same way.
   */
  private UUID mTargetServiceID = UUID.fromString(
      String.format("%08x-0000-1000-8000-00805f9b34fb",
          Integer.valueOf(SERVICE_ID_HEART_RATE, 16)));
  private UUID mTargetCharacteristicID = UUID.fromString(
      String.format("%08x-0000-1000-8000-00805f9b34fb",
          Integer.valueOf(CHARACTERISTIC_ID_HEART_RATE, 16)));
  private BLEListener mBLEListener = null;

  public HrmHelper(Context context, BLEListener listener) {
    mContext = context;
    // The main-looper Handler runs the timed scan stop and the connect timeout runnables.
    mHandler = new Handler(mContext.getMainLooper());
    mBluetoothAdapter =
        ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    mBLEListener = listener;
  }

  public static boolean isScanning() {
    return sIsScanning;
  }

  public boolean isBluetoothAdapterAvailable() {
    return mBluetoothAdapter != null;
  }

  public void startScan() {
    startScan(SCAN_FOREVER);
  }

  /**
   * scanPeriod is in milliseconds. The scan is filtered to devices advertising the heart rate
   * service, and any earlier scan's list is cleared first. A call with no adapter, or while a scan
   * is already running, is ignored.
   */
  public void startScan(int scanPeriod) {
    if (null != mBluetoothAdapter && !sIsScanning) {
      sIsScanning = true;
      if (mLeScanCallback == null) {
        mLeScanCallback = new MyLeScanCallback();
      }
      if (mScannedDevices == null) {
        mScannedDevices = new ArrayList<>();
      }
      mScannedDevices.clear();
      mBluetoothAdapter.startLeScan(new UUID[]{mTargetServiceID}, mLeScanCallback);
      // The runnable is created once and reused, so stopScan can cancel the same instance with
      // removeCallbacks.
      if (mStopScanRunnable == null) {
        mStopScanRunnable = new Runnable() {
          @Override
          public void run() {
            stopScan();
          }
        };
      }
      if (null != mHandler && scanPeriod != SCAN_FOREVER) {
        mHandler.postDelayed(mStopScanRunnable, scanPeriod);
      }
    }
  }

  public void stopScan() {
    if (null != mBluetoothAdapter && null != mLeScanCallback) {
      // Cancels a pending timed stop so that it cannot end a later scan early.
      if (mHandler != null && mStopScanRunnable != null) {
        mHandler.removeCallbacks(mStopScanRunnable);
      }
      mBluetoothAdapter.stopLeScan(mLeScanCallback);
      sIsScanning = false;
    }
  }

  public boolean connect(final String address) {
    return connect(address, true);
  }

  /**
   * continuous is passed to connectGatt as autoConnect. When it is false, a 45 second timer closes
   * the connection unless onConnectionStateChange reports it connected first. Returns false when
   * there is no adapter, the address is null, or getRemoteDevice or connectGatt throws.
   */
  public boolean connect(final String address, boolean continuous) {
    if (mBluetoothAdapter == null) {
      Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
      return false;
    }

    if (address == null) {
      Log.w(TAG, "[connect]Address is null.");
      return false;
    }

    boolean result = true;
    try {
      final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
      if (device == null) {
        Log.w(TAG, "[connect]Device not found.");
        return false;
      }

      if (mBluetoothGattCallback == null) {
        mBluetoothGattCallback = new MyBluetoothGattCallback();
      }

      // Try to reconnect existing GATT instead of creating a new instance
      if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
        result = mBluetoothGatt.connect();
      } else {
        // Only one GATT is kept. The old one is closed first, which also reports onDisconnected
        // for its device.
        closeBLE();
        mBluetoothGatt = device.connectGatt(mContext, continuous, mBluetoothGattCallback);
        result = true;
      }

      // Set the connection timer if not continuous
      if (!continuous && mHandler != null) {
        if (mStopConnectRunnable != null) {
          mHandler.removeCallbacks(mStopConnectRunnable);
        }
        // Any earlier timer was removed just above, so only the newest connect attempt can time
        // out.
        mStopConnectRunnable = new Runnable() {
          @Override
          public void run() {
            closeBLE();
          }
        };
        mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
      }
      return result;
    } catch (Exception e) {
      Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
    }
    return false;
  }

  public boolean connect(final BluetoothDevice device) {
    return connect(device, true);
  }

  /**
   * Try to connect existing GATT instead of creating a new instance.
   *
   * @param device    Originally discovered device
   * @param continuous true to do connection continuously otherwise a timer for
   * the connection will be applied.
   */
  public boolean connect(final BluetoothDevice device, boolean continuous) {
    if (mBluetoothAdapter == null) {
      Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
      return false;
    }

    if (device == null) {
      Log.w(TAG, "[connect]Device is null.");
      return false;
    }

    // Works like the address overload, except that the existing GATT is reused when its device
    // equals the given one, rather than when the address strings match.
    boolean result = true;
    try {
      if (mBluetoothGattCallback == null) {
        mBluetoothGattCallback = new MyBluetoothGattCallback();
      }

      // Try to reconnect existing GATT instead of creating a new instance
      if (mBluetoothGatt != null && mBluetoothGatt.getDevice().equals(device)) {
        result = mBluetoothGatt.connect();
      } else {
        closeBLE();
        mBluetoothGatt = device.connectGatt(mContext, continuous, mBluetoothGattCallback);
      }

      // Set the connection timer if not continuous
      if (!continuous && mHandler != null) {
        if (mStopConnectRunnable != null) {
          mHandler.removeCallbacks(mStopConnectRunnable);
        }
        mStopConnectRunnable = new Runnable() {
          @Override
          public void run() {
            closeBLE();
          }
        };
        mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
      }
      return result;
    } catch (Exception e) {
      Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
    }
    return false;
  }

  /**
   * Disconnects and closes the current GATT, notifies the listener, and drops the reference so the
   * next connect builds a new one. It also cancels any connect timeout. Does nothing when no GATT
   * is open.
   */
  public void closeBLE() {
    if (mBluetoothGatt != null) {
      mBluetoothGatt.disconnect();
      mBluetoothGatt.close();
      if (mBLEListener != null) {
        mBLEListener.onDisconnected(mBluetoothGatt.getDevice());
      }
      mBluetoothGatt = null;
      if (mStopConnectRunnable != null) {
        mHandler.removeCallbacks(mStopConnectRunnable);
        mStopConnectRunnable = null;
      }
    }
  }

  /**
   * Returns a copy, so callers cannot change the list the scan callback adds to. The list is empty
   * before the first scan.
   */
  public ArrayList<BluetoothDevice> getScannedDevices() {
    if (mScannedDevices == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(mScannedDevices);
  }

  private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {

    @Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      // The contains check keeps each device only once, even though advertisements repeat during a
      // scan.
      if (!mScannedDevices.contains(device)) {
        mScannedDevices.add(device);
      }
    }
  }

  private class MyBluetoothGattCallback extends BluetoothGattCallback {

    @Override
    public void onConnectionStateChange(
        BluetoothGatt gatt, int status, int newState) {
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        // Service discovery starts here, and its result arrives in onServicesDiscovered, which
        // enables notifications. The connect timeout is then cancelled because the link is up.
        gatt.discoverServices();
        if (mHandler != null && mStopConnectRunnable != null) {
          mHandler.removeCallbacks(mStopConnectRunnable);
          mStopConnectRunnable = null;
        }
        if (mBLEListener != null) {
          mBLEListener.onConnected(gatt.getDevice());
        }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        if (mBLEListener != null) {
          mBLEListener.onDisconnected(gatt.getDevice());
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        BluetoothGattService service = gatt.getService(mTargetServiceID);
        if (service != null) {
          BluetoothGattCharacteristic characteristic =
              service.getCharacteristic(mTargetCharacteristicID);
          if (characteristic != null) {
            // Notifications need both the local switch and a write of ENABLE_NOTIFICATION_VALUE to
            // the remote descriptor. After that, onCharacteristicChanged receives each
            // measurement.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
          }
        }
      } else {
        Log.w(TAG, "[onServicesDiscovered]Unsuccessful, status: " + status);
      }
    }

    @Override public void onDescriptorWrite(BluetoothGatt gatt,
        BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onCharacteristicChanged(
        BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      String logOutput = "[onCharacteristicChanged]From " + gatt.getDevice().getName();
      if (characteristic.getUuid().equals(mTargetCharacteristicID)) {
        int heartrateFormat;
        // The format flag is bit 0 of the first byte of the measurement value
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Example: bytes 0x00 0x48 give flag 0, so offset 1 is read as UINT8, a rate of 72. With
        // flag 0x01 and bytes 0x2C 0x01 at offsets 1 and 2, UINT16 reads little-endian 300.
        if ((flag & 0x01) != 0) {
          heartrateFormat = BluetoothGattCharacteristic.FORMAT_UINT16;
          logOutput += ". Heart rate format UINT16";
        } else {
          heartrateFormat = BluetoothGattCharacteristic.FORMAT_UINT8;
          logOutput += ". Heart rate format UINT8";
        }
        int heartRate = characteristic.getIntValue(heartrateFormat, 1);
        if (mBLEListener != null) {
          // The listener receives the characteristic short id 2a37 and the rate widened to double.
          mBLEListener.onValueChanged(gatt.getDevice(), CHARACTERISTIC_ID_HEART_RATE, heartRate);
        }
      }
    }
  }

  /**
   * Implemented by the caller to hear connection changes and heart rate values. onDisconnected can
   * come either from the GATT callback or from closeBLE.
   */
  public interface BLEListener {

    void onConnected(BluetoothDevice device);

    void onDisconnected(BluetoothDevice device);

    void onValueChanged(BluetoothDevice device, String serviceID, double value);
  }
}
