/*
 * Finds nearby trainers over Bluetooth Low Energy, connects to one over GATT, and passes
 * connection events, firmware revision text and decoded trainer readings to a single BLEListener.
 * Scanning filters on the FEC service UUID and then on a device name starting with TACX or Tacx,
 * collecting each address once. A connection walks a fixed chain of callbacks: connected, service
 * discovery, enabling notifications on the FEC characteristic, then a firmware revision read once
 * that descriptor write completes. Notifications from the FEC characteristic are decoded by
 * ANTHelper.getReadings and passed on. One GATT connection is held at a time in mBluetoothGatt,
 * and closeBLE tears it down and cancels any pending connect timeout.
 */
package com.belleria.sportmanager.ble.tacx;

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

import com.belleria.sportmanager.ble.ANTHelper;
import com.belleria.sportmanager.ble.BLEDevice;

import java.util.ArrayList;
import java.util.UUID;

/**
 * BLE helper for TACX device.
 * 
 */
public class TacxHelper {

	/**
	 * The short IDs 2a26 and 180a are 16-bit values expanded to full UUIDs below, the long ones
	 * are used as given, and CHARACTERISTIC_ID_FEC is also matched as a substring of incoming
	 * characteristic UUIDs.
	 */
	private static final String	TAG									= "Tool_TacxHelper",
								CHARACTERISTIC_ID_FEC				= "6e40fec2-b5a3-f393-e0a9-e50e24dcca9e",
								CHARACTERISTIC_ID_SOFTWARE_REVISION	= "2a26",
								SERVICE_ID_FEC						= "6e40fec1-b5a3-f393-e0a9-e50e24dcca9e",
								SERVICE_ID_DEVICE_INFORMATION		= "180a",
								CLIENT_CHARACTERISTIC_CONFIG		= "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Type tag stored with each scanned BLEDevice.
	 */
	public static final int DEVICE_TYPE_TACX = 200420;

	/**
	 * Characteristic a caller can hand to writeCommand, which looks it up in whichever discovered
	 * service holds it.
	 */
	public static final UUID CHARACTERISTIC_ID_COMMAND_CHANNEL = UUID.fromString("6e40fec3-b5a3-f393-e0a9-e50e24dcca9e");

	private static final boolean	LOG							= false;
	/**
	 * SCAN_FOREVER is a sentinel period meaning no auto-stop timer is posted; CONNECT_TIMEOUT is
	 * in milliseconds and applies only to connects made without autoConnect.
	 */
	private static final int		SCAN_FOREVER				= -1,
									CONNECT_TIMEOUT				= 30000;
	/**
	 * Static, so the flag is shared by every instance: while one instance scans, startScan on any
	 * other instance returns at once.
	 */
	private static boolean			sIsScanning					= false;
	private ArrayList<BLEDevice>	mScannedDevices				= null;
	private Context					mContext					= null;
	private Handler					mHandler					= null;
	private Runnable				mStopScanRunnable			= null,
									mStopConnectRunnable		= null;
	private BluetoothAdapter		mBluetoothAdapter			= null;
	private MyLeScanCallback		mLeScanCallback				= null;
	private BluetoothGatt			mBluetoothGatt				= null;
	private MyBluetoothGattCallback	mBluetoothGattCallback		= null;
	/**
	 * The 16-bit IDs are parsed as hex and padded into the base UUID; for example "180a" becomes
	 * 0x180a and then "0000180a-0000-1000-8000-00805f9b34fb".
	 */
	private UUID					mTargetServiceID			= UUID.fromString(SERVICE_ID_FEC),
									mTargetCharacteristicID		= UUID.fromString(CHARACTERISTIC_ID_FEC),
									mSoftwareRevisionServiceID	= UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",
																		Integer.valueOf(SERVICE_ID_DEVICE_INFORMATION, 16))),
									mSoftwareRevisionCharacteristicID	= UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",
																				Integer.valueOf(CHARACTERISTIC_ID_SOFTWARE_REVISION, 16)));

	private BLEListener mBLEListener = null;

	/**
	 * Constructor.
	 * 
	 * @param context Context used to get the Bluetooth adapter and the main looper.
	 * @param listener Listener for BLE events.
	 */
	public TacxHelper(Context context, BLEListener listener) {
		mContext = context;
		// The scan-stop and connect-timeout timers run on the context's main looper.
		mHandler = new Handler(mContext.getMainLooper());
		mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mBLEListener = listener;
	}

	public void startScan() {
		startScan(SCAN_FOREVER);
	}

	public void startScan(int period) {

		// Check if it's scanning.
		if (mBluetoothAdapter == null || sIsScanning) {
			return;
		}
		sIsScanning = true;

		// Set scan call back.
		if (mLeScanCallback == null) {
			mLeScanCallback = new MyLeScanCallback();
		}

		// Reset scanned devices collection.
		if (mScannedDevices == null) {
			mScannedDevices = new ArrayList<BLEDevice>();
		}
		// Clearing before each scan means devices seen in an earlier scan are reported to the
		// listener again.
		mScannedDevices.clear();

		// Start scanning.
		mBluetoothAdapter.startLeScan(new UUID[] { mTargetServiceID, }, mLeScanCallback);

		// Set stop scanning runnable.
		if (mStopScanRunnable == null) {
			mStopScanRunnable = new Runnable() {

				@Override
				public void run() {
					stopScan();
				}
			};
		}

		// If handler is available and period is not SCAN_FOREVER, then start to count.
		if (mHandler != null && period != SCAN_FOREVER) {
			mHandler.postDelayed(mStopScanRunnable, period);
		}
	}

	public void stopScan() {

		// Check if it's stopped scan.
		if (mBluetoothAdapter == null || mLeScanCallback == null) {
			return;
		}

		// Remove the timer.
		if (mHandler != null && mStopScanRunnable != null) {
			mHandler.removeCallbacks(mStopScanRunnable);
		}

		// Stop scanning.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		sIsScanning = false;
	}

	/**
	 * If set connect to <b>TRUE</b>, you may probably wait for a while.
	 */
	public boolean connect(String devAddr) {
		return connect(devAddr, true);
	}

	/**
	 * If set connect to <b>TRUE</b>, you may probably wait for a while.
	 */
	public boolean connect(String devAddr, boolean autoConnect) {

		// Check if BLE is initialized.
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "[connect]" + "BluetoothAdapter not initialized.");
			return false;
		}
		if (devAddr == null) {
			Log.w(TAG, "[connect]" + "Address is null.");
			return false;
		}

		// Stays true when a new GATT connection is started; only a reconnect on the existing
		// handle reports the result of mBluetoothGatt.connect().
		boolean result = true;
		try {

			// Get BLE device.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(devAddr);
			if (device == null) {
				Log.w(TAG, "[connect]" + "Device not found.");
				return false;
			}

			// Connect GATT.
			if (mBluetoothGattCallback == null) {
				mBluetoothGattCallback = new MyBluetoothGattCallback();
			}
			// Reuses the open GATT handle when it belongs to the same address; for any other
			// device the current handle is closed first, so only one connection is held.
			if (mBluetoothGatt != null && devAddr.equals(mBluetoothGatt.getDevice().getAddress())) {
				result = mBluetoothGatt.connect();
			} else {
				closeBLE();
				mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
			}

			// Set connect timeout runnable.
			if (!autoConnect && mHandler != null) {
				if (mStopConnectRunnable != null) {
					mHandler.removeCallbacks(mStopConnectRunnable);
				}
				final BluetoothDevice finalDevice = device;
				mStopConnectRunnable = new Runnable() {

					@Override
					public void run() {
						if (mBLEListener != null) {
							mBLEListener.onConnectionTimeout(finalDevice);
						}
						closeBLE();
					}
				};
				mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
			}

			return result;

		} catch (Exception e) {
			// Exceptions from getRemoteDevice, such as a malformed address, or from connectGatt
			// end here and give false.
			Log.w(TAG, "[connect]" + "Failed to start to the device, error: " + e.toString());
			result = false;
		}

		return result;
	}

	/**
	 * If set connect to <b>TRUE</b>, you may probably wait for a while.
	 */
	public boolean connect(BluetoothDevice device) {
		return connect(device, true);
	}

	/**
	 * If set connect to <b>TRUE</b>, you may probably wait for a while.
	 */
	public boolean connect(final BluetoothDevice device, boolean autoConnect) {

		// Check if BLE is initialized.
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "[connect]" + "BluetoothAdapter not initialized.");
			return false;
		}
		if (device == null) {
			Log.w(TAG, "[connect]" + "Device is null.");
			return false;
		}

		boolean result = true;
		try {

			// Connect GATT.
			if (mBluetoothGattCallback == null) {
				mBluetoothGattCallback = new MyBluetoothGattCallback();
			}
			// Same logic as the address overload, but the device is matched with
			// BluetoothDevice.equals instead of by comparing address strings.
			if (mBluetoothGatt != null && mBluetoothGatt.getDevice().equals(device)) {
				result = mBluetoothGatt.connect();
			} else {
				closeBLE();
				mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
				result = true;
			}

			// Set connect timeout runnable.
			if (!autoConnect && mHandler != null) {
				if (mStopConnectRunnable != null) {
					mHandler.removeCallbacks(mStopConnectRunnable);
				}
				mStopConnectRunnable = new Runnable() {

					@Override
					public void run() {
						if (mBLEListener != null) {
							mBLEListener.onConnectionTimeout(device);
						}
						closeBLE();
					}
				};
				mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
			}

		} catch (Exception e) {
			Log.w(TAG, "[connect]" + "Failed to start to the device, error: " + e.toString());
			result = false;
		}

		return result;
	}

	/**
	 * Disconnects and releases the current GATT, reports onDisconnected for its device and cancels
	 * a pending connect timeout; it does nothing when no GATT is held.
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
	 * Returns a copy, so callers can iterate over it while the scan callback keeps adding to the
	 * live list.
	 */
	public ArrayList<BLEDevice> getScannedDevices() {
		return new ArrayList<BLEDevice>(mScannedDevices);
	}

	// ==============================
	// == Write command            ==
	// ==============================

	public boolean writeCommand(byte[] cmd, UUID characteristicID) {
		// Searches every discovered service for the characteristic and writes to the first one
		// that holds it; returns false when not connected or when no service has it, for example
		// before service discovery finishes.
		if (mBluetoothGatt != null) {
			for (BluetoothGattService service : mBluetoothGatt.getServices()) {
				if (service.getCharacteristic(characteristicID) != null) {
					return writeCharacteristic(cmd, service.getCharacteristic(characteristicID));
				}
			}
		}
		return false;
	}

	/**
	 * The value arrives later in onCharacteristicRead; nothing is read if the device information
	 * service or its software revision characteristic is absent.
	 */
	private void readFirmwareVersion() {
		if (mBluetoothGatt != null) {
			BluetoothGattService service = mBluetoothGatt.getService(mSoftwareRevisionServiceID);
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(mSoftwareRevisionCharacteristicID);
				if (characteristic != null) {
					mBluetoothGatt.readCharacteristic(characteristic);
				}
			}
		}
	}

	// ==============================
	// == Write characteristic     ==
	// ==============================

	private boolean writeCharacteristic(byte value[], BluetoothGattCharacteristic characteristic) {
		// The value is set on the characteristic object and the write is then queued; true only
		// means the write was started, and the outcome comes in onCharacteristicWrite.
		if (mBluetoothGatt != null && characteristic != null) {
			characteristic.setValue(value);
			return mBluetoothGatt.writeCharacteristic(characteristic);
		} else {
			return false;
		}
	}

	// ==============================
	// ========= Inner Class ========
	// ==============================

	/**
	 * To define the BLE callback listener.
	 * 
	 */
	private class MyBluetoothGattCallback extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery starts the setup chain, and the connect timeout is cancelled here, so a
			// device that connects in time never triggers onConnectionTimeout.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
				if (mHandler != null && mStopConnectRunnable != null) {
					mHandler.removeCallbacks(mStopConnectRunnable);
					mStopConnectRunnable = null;
				}
				if (mBLEListener != null) {
					mBLEListener.onConnected(gatt.getDevice());
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// mBluetoothGatt is kept on disconnect, so a later connect to the same device
				// reuses it through gatt.connect().
				if (mBLEListener != null) {
					mBLEListener.onDisconnected(gatt.getDevice());
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mTargetServiceID != null && mTargetCharacteristicID != null) {
					BluetoothGattService service = gatt.getService(mTargetServiceID);
					if (service != null) {
						BluetoothGattCharacteristic characteristic = service.getCharacteristic(mTargetCharacteristicID);
						if (characteristic != null) {
							// Enabling the notification locally is not enough; writing
							// ENABLE_NOTIFICATION_VALUE to the client configuration descriptor
							// asks the device to send them.
							gatt.setCharacteristicNotification(characteristic, true);
							BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(descriptor);
						}
					}
				}
			} else {
				Log.w(TAG, "[onServicesDiscovered]" + "Unsuccessful, status: " + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			// The firmware read waits until this descriptor write finishes, because Android runs
			// one GATT operation at a time; it fires for the FEC characteristic whatever the
			// status.
			if (descriptor.getCharacteristic().getUuid().equals(mTargetCharacteristicID)) {
				readFirmwareVersion();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getUuid().equals(mSoftwareRevisionCharacteristicID)) {
				if (mBLEListener != null) {
					// The revision bytes are decoded with the platform default charset.
					mBLEListener.onFirmwareVersionRead(new String(characteristic.getValue()));
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			// Matching uses a substring test on the lowercase UUID string; data that ANTHelper
			// cannot decode returns null and is dropped.
			if (characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_FEC)) {
				double[] ds = ANTHelper.getReadings(data);
				if (ds != null && mBLEListener != null) {
					mBLEListener.onValueChanged(gatt.getDevice(), CHARACTERISTIC_ID_FEC, ds);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		}
	}

	/**
	 * Keeps one entry per address among devices named TACX or Tacx and reports only the first
	 * sighting of each to the listener; devices with no name are skipped.
	 */
	private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			String name = device.getName();
			if (name != null && (name.startsWith("TACX") || name.startsWith("Tacx"))) {
				boolean isNew = true;
				for (BLEDevice item : mScannedDevices) {
					if (item.device.getAddress().equals(device.getAddress())) {
						isNew = false;
						break;
					}
				}
				if (isNew) {
					mScannedDevices.add(new BLEDevice(device, DEVICE_TYPE_TACX));
					if (mBLEListener != null) {
						mBLEListener.onDeviceDiscovered(device, rssi);
					}
				}
			}
		}
	}

	/**
	 * onValueChanged receives the FEC characteristic ID with the decoded readings, and
	 * onFirmwareVersionRead receives the revision text read after notifications are enabled.
	 */
	public interface BLEListener {

		public void onDeviceDiscovered(BluetoothDevice device, int rssi);

		public void onConnected(BluetoothDevice device);

		public void onConnectionTimeout(BluetoothDevice device);

		public void onDisconnected(BluetoothDevice device);

		public void onValueChanged(BluetoothDevice device, String characteristicID, double[] data);

		public void onFirmwareVersionRead(String version);
	}
}
