/*
 * Sets up the app's Bluetooth LE device handling: init registers connection and event listeners on
 * BLEGateway, pushes the stored wheel size and power filter settings, asks the user to enable
 * Bluetooth if it is off, starts a background auto-connect and triggers a usage upload. Saved
 * devices are read from DeviceSharedPreferences each time, and the trainer's numeric type code
 * selects which BLEGateway helper connects or disconnects it. Connection callbacks show toasts
 * only while the app is in the foreground and record daily usage through DeviceUsage for three
 * trainer types. The remaining methods are helpers: an MD5 file hash, timestamp formatting and a
 * numeric version comparison used for firmware update checks.
 */
package com.belleria.workoutplus.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.BLEScanner;
import com.belleria.workoutplus.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceUtility {

    private static final String TAG = "Tool_DeviceUtility";

    /** 初始化裝置模組
     * @param context Context
     */
    public static void init(final Context context) {
        // 註冊 BLEGateway 的 trainer 連接狀況監聽器
        BLEGateway.registerTrainerConnectionStateListener(new BLEGateway.ConnectionStateListener() {
            @Override
            public void onConnected() {
                // Toasts are skipped while the app is in the background, but the usage recording
                // below still runs.
                if (!AppStateMonitor.isAppInBackground()) {
                    // 顯示已連線的 toast
                    String trainerName = DeviceSharedPreferences.readTrainer(context).name;
                    if (null != trainerName) {
                        final String s = trainerName + '：' + context.getResources().getString(R.string.MyDevice_Status_Connected);
                        // Posting to the main looper makes the toast on the UI thread, whatever
                        // thread delivers the callback.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // Read again here so the usage block runs even when the toast branch was skipped.
                BLEDevice.saved trainer = DeviceSharedPreferences.readTrainer(context);
                if(trainer.type == 181016){
                    //紀錄Noza 使用頻率
                    String sn = "NOZA-N1-" + DeviceSharedPreferences.readTrainerSN(context);
                    DeviceUsage.AddUsage(context, sn);
                }
                else if(trainer.type == 190618){
                    //紀錄Noza 使用頻率
                    String sn = trainer.name.replace(" ", "-");
                    if (!sn.startsWith("NOZA-S-"))
                        sn = "NOZA-S-" + sn;
                    DeviceUsage.AddUsage(context, sn);
                }
                else if(trainer.type == 210824)
                {
                    // This type uses the device name directly with spaces replaced by dashes; any
                    // other type records no usage.
                    String sn = trainer.name.replace(" ", "-");
                    DeviceUsage.AddUsage(context, sn);
                }
            }

            @Override
            public void onDisconnected() {
                // Mirrors the foreground check in onConnected; a disconnect records no usage.
                if (!AppStateMonitor.isAppInBackground()) {
                    // 顯示已斷線的 toast
                    String trainerName = DeviceSharedPreferences.readTrainer(context).name;
                    if (null != trainerName) {
                        final String s = trainerName + '：' + context.getResources().getString(R.string.MyDevice_Status_Not_Connected);
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });

        // check ble & auto-connect
        checkBLEAndWarn(context);
        // Runs after the connection listener above is registered; autoConnect returns at once and
        // does its waiting on its own thread, so the settings below are applied without delay.
        autoConnect(context);

        // 設定 BLEGateway 車輪胎徑
        BLEGateway.setTrainerWheelSize(DeviceSharedPreferences.readTrainerWheelSize(context));

        // 設定 BLEGateway 捲軸功率濾波旗標
        BLEGateway.setPowerFilterEnabled(DeviceSharedPreferences.readPowerFilterEnabled(context));

        // 設定 BLEGateway 事件監聽器
        BLEGateway.setEventListener(new BLEGateway.EventListener() {
            @Override
            public void onFirmwareVersionRead(final String trainerVer) {
                //檢查是否儲存
                if (null != trainerVer && !trainerVer.equals(DeviceSharedPreferences.readTrainerFirmwareVersion(context))) {
                    DeviceSharedPreferences.writeTrainerFirmwareVersion(context, trainerVer);
                }
                //判斷是否有新韌體
                //在新執行緒向伺服器查詢
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The server lookup runs on this new thread; a null result or a null
                        // reported version ends the check with no dialog.
                        String[] firmwareInfo = TrainerFirmwareHelper.getVersionInfoFromServer(context);
                        if(null != firmwareInfo && null != trainerVer){
                            //firmwareInfo[0]:最新韌體版本
                            if(compareVersion(firmwareInfo[0], trainerVer) > 0) {
                                BLEDevice.saved trainer = DeviceSharedPreferences.readTrainer(context);
                                // For this type, a name not starting with NOZA-S ends the check
                                // without a dialog.
                                if(trainer.type == 190618){
                                    if(!trainer.name.startsWith("NOZA-S")){ //只提供NOZA-S韌體升級，不提供老款Magene S3韌體升級
                                        return;
                                    }
                                }
                                //開啟DialogActivity顯示提示
                                Intent intent = new Intent(context, DialogActivity.class);
                                //以新task啟動
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(DialogActivity.INTENT_KEY_TYPE, DialogActivity.DIALOG_TYPE_TRAINER_FIRMWARE_UPDATE);
                                context.startActivity(intent);
                            }
                        }
                    }
                }).start();
                // The broadcast is sent right away, before the server check on the thread above
                // finishes, and carries the version even when it is null.
                Intent intent = new Intent("com.belleria.workoutplus.broadcast");
                intent.putExtra("Firmware.Version", trainerVer);
                context.sendBroadcast(intent);
            }

            @Override
            public void onDataSmoothRead(boolean isSmooth) {
                // 送出 broadcast 供各 activity 監聽
                Intent intent = new Intent("com.belleria.workoutplus.broadcast");
                // The flag is wrapped in a one-element array, so receivers read it as a boolean
                // array extra.
                intent.putExtra("Data.Smooth", new boolean[]{isSmooth});
                context.sendBroadcast(intent);
            }

            @Override
            public void onFitnessMachineFeatureRead(boolean[] isSupported, boolean[] isTargetSettingFeaturesSupported) {
                // 送出 broadcast 供各 activity 監聽
                Intent intent = new Intent("com.belleria.workoutplus.broadcast");
                // Both arrays are forwarded as they are to receivers of the same broadcast action.
                intent.putExtra("Fitness.Machine.Supported", isSupported);
                intent.putExtra("Fitness.Machine.Controls", isTargetSettingFeaturesSupported);
                context.sendBroadcast(intent);
            }
        });

        //上傳器材使用頻率資料
        DeviceUsage.uploadUsage(context);
    }

    /** 檢查 BLE 狀態，未啟用時要求開啟
     * @param context Context */
    public static void checkBLEAndWarn(Context context) {
        if (!checkBLE(context)) {
            // FLAG_ACTIVITY_NEW_TASK lets the system enable-Bluetooth prompt start from a
            // non-Activity context; it only asks, and autoConnect keeps polling for the user's
            // answer.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** 檢查 BLE 狀態
     * @param context Context */
    public static boolean checkBLE(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;
        if (null != bluetoothManager) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // A missing manager, a missing adapter or a disabled adapter all count as not enabled.
        boolean enabled = null != bluetoothAdapter && bluetoothAdapter.isEnabled();
        Log.d(TAG, "[checkBLE]BLE enabled: " + enabled);
        return enabled;
    }

    //自動重試連線相關參數
    private final static int AutoConnectRetryWaitForBLE = 240; //240 * 5000 = 1200000ms = 20min
    /**
     * With 240 retries this bounds the wait for Bluetooth at 240 × 5000 ms = 20 minutes.
     */
    private final static int AutoConnectRetryDelayMS = 5000; //每次重試的間隔

    /** 啟動後初次使用時自動連線 */
    public static void autoConnect(final Context context) {
        //建立新執行緒處理等待與連線
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //檢查BLE是否啟用(使用者可能關閉BLE，自動等待BLE開啟後連線)
                int count = 0;
                //跳出迴圈：BLE啟用或達到等待次數上限
                while (!checkBLE(context) && count < AutoConnectRetryWaitForBLE) {
                    count++;
                    Log.d(TAG, "[autoConnect]BLE not enabled, waiting & retry#" + count);
                    SystemClock.sleep(AutoConnectRetryDelayMS);
                }

                //Android 9.0 (API 28) 以上
                if (Build.VERSION.SDK_INT >= 28) {
                    //判斷是否需要掃描BLE
                    if (shouldScanBLE(context)) {
                        // 開始掃描藍芽裝置
                        BLEScanner bleScanner = new BLEScanner(context, null, null);
                        bleScanner.startScan(6000);
                    }

                    //等待掃描完成
                    SystemClock.sleep(6500);
                }

                // 連線 trainer、HRM、cadence
                connectTrainer(context);
                connectHRM(context);
                connectCSC(context);
            }
        });
        thread.start();
    }

    /** 是否需要預先BLE scan(以便後續connect) */
    private static boolean shouldScanBLE(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getRemoteDevice returns a device object for any valid address; a null name means the
        // adapter has no cached name for it, which is taken as needing a scan before connecting.
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        //讀取固定裝置mac address
        BLEDevice.saved trainer = DeviceSharedPreferences.readTrainer(context);
        boolean trainerNeedScan = false;
        // Only devices with a saved address are checked; the trainer, HRM and cadence sensor are
        // checked in that order, and the first one needing a scan returns true.
        if (null != trainer.address) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(trainer.address);
            if (null == device.getName()) {
                trainerNeedScan = true;
            }
        }
        if (trainerNeedScan) {
            return true;
        }

        BLEDevice.saved hrmDevice = DeviceSharedPreferences.readHRM(context);
        boolean hrmNeedScan = false;
        if (null != hrmDevice.address) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(hrmDevice.address);
            if (null == device.getName()) {
                hrmNeedScan = true;
            }
        }
        if (hrmNeedScan) {
            return true;
        }

        BLEDevice.saved cscDevice = DeviceSharedPreferences.readCSC(context);
        boolean cscNeedScan = false;
        if (null != cscDevice.address) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(cscDevice.address);
            if (null == device.getName()) {
                cscNeedScan = true;
            }
        }
        if (cscNeedScan) {
            return true;
        }

        // 無需預先BLE scan(以便後續connect)
        return false;
    }

    /** 連線 trainer */
    private static void connectTrainer(Context context) {
        BLEDevice.saved trainer = DeviceSharedPreferences.readTrainer(context);
        Log.d(TAG, "[connectTrainer]Trainer name: " + trainer.name + ", address: " + trainer.address + ", type: " + trainer.type);
        //根據儲存型號連線
        if (trainer.type == 181016) {
            //noza
            BLEGateway.getNozaHelper(context).connect(trainer.address);
        } else if (trainer.type == 190618) {
            //magene
            BLEGateway.getMageneHelper(context).connect(trainer.address);
        } else if (trainer.type == 200212) {
            //wahoo
            BLEGateway.getWahooHelper(context).connect(trainer.address);
        } else if (trainer.type == 200420) {
            //Tacx
            BLEGateway.getTacxHelper(context).connect(trainer.address);
        } else if (trainer.type == 200602) {
            BLEGateway.getFitnessMachineHelper(context).connect(trainer.address);
        } else if (trainer.type == 210824) {
            BLEGateway.getNozaOneHelper(context).connect(trainer.address);
        }
    }

    /** 中斷 trainer */
    public static void disconnectTrainer(Context context) {
        BLEDevice.saved trainer = DeviceSharedPreferences.readTrainer(context);
        Log.d(TAG, "[disconnectTrainer]Trainer name: " + trainer.name + ", address: " + trainer.address + ", type: " + trainer.type);
        //根據儲存型號中斷
        if (trainer.type == 181016) {
            //noza
            BLEGateway.getNozaHelper(context).closeBLE();
        } else if (trainer.type == 190618) {
            //magene
            BLEGateway.getMageneHelper(context).closeBLE();
        } else if (trainer.type == 200212) {
            //wahoo
            BLEGateway.getWahooHelper(context).closeBLE();
        } else if (trainer.type == 200420) {
            //Tacx
            BLEGateway.getTacxHelper(context).closeBLE();
        } else if (trainer.type == 200602) {
            BLEGateway.getFitnessMachineHelper(context).closeBLE();
        } else if (trainer.type == 210824) {
            BLEGateway.getNozaOneHelper(context).closeBLE();
        }
    }

    /** 連線心跳 */
    private static void connectHRM(Context context) {
        BLEDevice.saved hrmDevice = DeviceSharedPreferences.readHRM(context);
        Log.d(TAG, "[connectHRM]HRM name: " + hrmDevice.name + ", address: " + hrmDevice.address);
        // The address is passed as read, which may be null when no HRM is saved.
        BLEGateway.getHrmHelper(context).connect(hrmDevice.address);
    }

    /** 連線踩頻器 */
    private static void connectCSC(Context context) {
        BLEDevice.saved cscDevice = DeviceSharedPreferences.readCSC(context);
        Log.d(TAG, "[connectCSC]CSC name: " + cscDevice.name + ", address: " + cscDevice.address);
        BLEGateway.getCscHelper(context).connect(cscDevice.address);
    }

    /** 獲取檔案的MD5值 */
    public static String getMD5(String file_path) {
        String value = "";
        try {
            // Reads in 4 KB chunks until read returns -1, feeding only the bytes actually read to
            // the digest.
            InputStream fis = new FileInputStream(file_path);
            byte[] buffer = new byte[4096];
            int length = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while (length != -1) {
                length = fis.read(buffer);
                if (length > 0) {
                    md5.update(buffer, 0, length);
                }
            }
            fis.close();

            byte[] b = md5.digest();
            // Each byte becomes two hex digits: adding 0x100 forces a third digit that
            // substring(1) drops, so byte 0x0A gives 0x10A, "10a", then "0a".
            for (byte aB : b)
                value += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);

        } catch (Throwable e) {
            // On any failure the partly built or empty string is returned, uppercased like a full
            // result.
            e.printStackTrace();
        }
        return value.toUpperCase();
    }

    /** convert long (in sec) to time string
     * @param l timestamp in sec, also can be millis
     * @return date string */
    public static String LongToDateString(long l) {
        long t = l;
        // Values below 100,000,000,000 are treated as seconds and scaled to milliseconds, e.g.
        // 1,600,000,000 becomes 1,600,000,000,000; larger values are used as milliseconds.
        if (l < 100000000000L) {
            t *= 1000L;
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date(t));
    }

    /** 取得目前訓練器能力 */
    public static DeviceCapability getCurrentTrainerCapability(Context context) {
        // Delegates unchanged to DeviceCapability.
        return DeviceCapability.getCurrentTrainerCapability(context);
    }

    /** 依數字段比較版本字串 */
    static int compareVersion(String a, String b) {
        // Splitting on runs of non-digits keeps only the numeric parts: "1.10" gives [1, 10],
        // while "v2" gives ["", "2"].
        String[] pa = a.split("\\D+");
        String[] pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Leading zeros are dropped and a missing part counts as empty, so "1.02" equals "1.2"
            // and "1.0" equals "1", since "0" is stripped to "".
            String x = i < pa.length ? pa[i].replaceFirst("^0+", "") : "";
            String y = i < pb.length ? pb[i].replaceFirst("^0+", "") : "";
            // A longer digit string is the larger number, so "10" beats "9" without parsing; only
            // equal lengths fall back to string comparison, which then matches numeric order. Only
            // the sign of the result matters.
            if (x.length() != y.length()) return x.length() - y.length();
            int c = x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }
}
