/*
 * Finds the newest firmware for the saved trainer on a server, then downloads and checks that
 * firmware file. getVersionInfoFromServer runs a VersionChecker, whose worker thread sends a GET,
 * parses the JSON reply and fills the static fields sVersion, sReleaseDate, sFirmwareUrl and sMD5;
 * the caller blocks until the thread ends. downloadFirmware reads sFirmwareUrl and sMD5, so it
 * only has something to fetch after a check has filled them. sChecker and sDownloader act as busy
 * markers, and each worker clears its own marker when it finishes, whether it succeeded or failed.
 */
package com.belleria.workoutplus.device;

import android.content.Context;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEDevice;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainerFirmwareHelper {
	/**
	 * Non-null while a version check is running; a second call during that time returns null at
	 * once.
	 */
	private static VersionChecker sChecker;
	private static FirmwareDownloader sDownloader;
	private static String sVersion;
	private static String sReleaseDate;
	private static String sFirmwareUrl;
	private static String sMD5;
	private static final String TAG = "Tool_"+TrainerFirmwareHelper.class.getSimpleName();
	private static final String SERVER_URL = "https://api.firmware.example/connectServer/api/deviceLatestVersion";
	/**
	 * Applied separately to connecting and to each read, so one request can take longer than ten
	 * seconds in total.
	 */
	private static final int TIMEOUT_MS = 10 * 1000;	//10sec
	/**
	 * Returns {version, releaseDate} after a blocking network check, or null if a check is already
	 * running or no version is stored.
	 */
	public static String[] getVersionInfoFromServer(Context context){
		if(sChecker!=null){
			Log.d(TAG, "[getVersionInfoFromServer]Another Checker is already running, skipping..");
			return null;
		}
		sChecker = new VersionChecker();
		sChecker.connect(context);
		// A failed check does not reset the fields, so values from an earlier successful check can
		// still be returned here.
		if((sVersion==null)||(sReleaseDate==null)){ return null; }
		return new String[]{sVersion, sReleaseDate};
	}
	
	/**
	 * Reads the cached result only and makes no network call.
	 */
	public static String[] getVersionInfo(){
		if((sVersion==null)||(sReleaseDate==null)){ return null; }
		return new String[]{sVersion, sReleaseDate};
	}
	
	/**
	 * After this, downloadFirmware logs "Nothing to download" and returns null until a new check
	 * succeeds.
	 */
	public static void clearVersionInfo(){
		sVersion = null;
		sReleaseDate = null;
		sFirmwareUrl = null;
		sMD5 = null;
	}
	
	private static class VersionChecker{
		private void connect(final Context context){
			Log.d(TAG, "[connect@VersionChecker]");
			Thread thr = new Thread(new Runnable() {	
				@Override
				public void run() {
					HttpURLConnection conn = null;
					BufferedReader br = null;
					try {
						Log.d(TAG, "[run@connect@VersionChecker]Sending request");
						conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
						conn.setDoInput(true);
						conn.setRequestMethod("GET");
						conn.setReadTimeout(TIMEOUT_MS);
						conn.setConnectTimeout(TIMEOUT_MS);
						conn.connect();
						Log.d(TAG, "[run@connect@VersionChecker]Request sent, receiving response");
						BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
						br = new BufferedReader(new InputStreamReader(bis));
						String line;
						StringBuilder sb = new StringBuilder();
						while((line=br.readLine())!=null){
							sb.append(line);
						}
						Log.d(TAG, "[run@connect@VersionChecker]Response: "+sb.toString());
						conn.disconnect();
						
						JSONObject json = new JSONObject(sb.toString());
						// When success is false, the reply is expected to carry errorCode; if it
						// is missing, getInt throws and the catch below logs it.
						if(json.getBoolean("success")==true){
							Log.i(TAG, "[run@connect@VersionChecker]Success!");
							JSONArray arr_soft = json.getJSONArray("SoftwareList");
							for(int i=0; i<arr_soft.length(); i++){
								JSONObject firmware = (JSONObject) arr_soft.get(i);
								BLEDevice.saved trainer = DeviceSharedPreferences.readTrainer(context);
								// Each trainer type code pairs with one DeviceType string, and the
								// break keeps only the first matching list entry.
								if((trainer.type==181016 && firmware.getString("DeviceType").equals("N1"))
										|| (trainer.type==190618 && firmware.getString("DeviceType").equals("S"))
										|| (trainer.type==210824 && firmware.getString("DeviceType").equals("ONE"))){
									sVersion = firmware.getString("Version");
									sReleaseDate = firmware.getString("ReleaseDate");
									sFirmwareUrl = firmware.getString("FirmwareUrl");
									// Stored upper-case because the download step compares it with
									// equals, which is case-sensitive.
									sMD5 = firmware.getString("MD5").toUpperCase();
									DeviceSharedPreferences.writeTrainerFirmwareLastCheck(context, System.currentTimeMillis());
									Log.d(TAG, "[run@connect@VersionChecker]Version: "+sVersion+", FirmwareUrl: "+sFirmwareUrl+", MD5: "+sMD5);
									break;
								}	//End if
							}	//End for
						}	//End if
						else{
							Log.w(TAG, "[run@connect@VersionChecker]Failed! Error code: "+json.getInt("errorCode"));
						}
					} catch (Exception e) {
						Log.e(TAG, "[run@connect@VersionChecker]Exception: "+e.toString());
					} finally {
						if(br!=null){ try { br.close(); } catch (Exception ex) { } }
						if(conn!=null){ conn.disconnect(); }
					}	//End try-catch
					// Cleared after the finally block, so a failed check still frees the next call
					// to run.
					sChecker = null;
				}
			});
			thr.start();
			try {
				// The join makes connect synchronous, so the fields are final by the time
				// getVersionInfoFromServer reads them.
				thr.join();
			} catch (Exception e) {
				Log.e(TAG, "[connect@VersionChecker]Exception while join(): "+e.toString());
			}
		}	//End connect()
	}	//End class
	
	/**
	 * Returns the verified zip path, or null when busy, when nothing is available, or when the
	 * download or MD5 check fails.
	 */
	public static String downloadFirmware(String toDir){
		if(sDownloader!=null){
			Log.d(TAG, "[downloadFirmware]Another Downloader is already running, skipping..");
			return null;
		}
		sDownloader = new FirmwareDownloader();
		return sDownloader.download(toDir);
	}
	
	private static class FirmwareDownloader{
		/**
		 * Download sFirmwareUrl into toDir
		 * @param toDir Target directory
		 * @return Full path of the downloaded zip file. Null if not success.
		 */
		private String download(String toDir){
			Log.d(TAG, "[download@FirmwareDownloader]toDir: "+toDir);
			String zipPath = null;
			try {
				if((sFirmwareUrl==null)||(sFirmwareUrl.isEmpty())){
					Log.w(TAG, "[download@FirmwareDownloader]Nothing to download!");
					sDownloader = null;
					return zipPath;
				}
				// The local name is the last URL segment; for example ".../fw/a.zip" gives "a.zip"
				// in toDir.
				String[] arrStr = sFirmwareUrl.split("/");
				String zipFileName = arrStr[arrStr.length-1];
				zipPath = toDir+File.separator+zipFileName;
				final File zipFile = new File(zipPath);
				Thread thr = new Thread(new Runnable() {	
					@Override
					public void run() {
						HttpURLConnection conn = null;
						BufferedInputStream bis = null;
						FileOutputStream fos = null;
						try {
							Log.d(TAG, "[run@download@FirmwareDownloader]Sending request");
							conn = (HttpURLConnection) new URL(sFirmwareUrl).openConnection();
							conn.setDoInput(true);
							conn.setRequestMethod("GET");
							conn.setReadTimeout(TIMEOUT_MS);
							conn.setConnectTimeout(TIMEOUT_MS);
							conn.connect();
							Log.d(TAG, "[run@download@FirmwareDownloader]Request sent, downloading file");
							bis = new BufferedInputStream(conn.getInputStream());
							byte bBuf[] = new byte[4096];
							fos = new FileOutputStream(zipFile);
							int read;
							// read returns -1 at end of stream, which ends the loop.
							while((read=bis.read(bBuf))>0){
								fos.write(bBuf, 0, read);
							}
							conn.disconnect();
						} catch (Exception e) {
							Log.e(TAG, "[run@download@FirmwareDownloader]Exception: "+e.toString());
						} finally {
							if(fos!=null){ try { fos.close(); } catch (Exception ex) { } }
							if(bis!=null){ try { bis.close(); } catch (Exception ex) { } }
							if(conn!=null){ conn.disconnect(); }
						}	//End try-catch
						// This is where the busy marker is cleared once the thread has run; the
						// paths that return before the thread starts clear it themselves.
						sDownloader = null;
					}
				});
				thr.start();
				thr.join();
				// The file is missing when the request failed before FileOutputStream was created;
				// a partial file still exists and is caught by the MD5 check below.
				if(!zipFile.exists()){
					Log.w(TAG, "[download@FirmwareDownloader]File does not exist: "+zipPath);
					zipPath = null;
					return zipPath;
				}
				String zipMD5 = DeviceUtility.getMD5(zipPath);
				Log.d(TAG, "[download@FirmwareDownloader]File downloaded. MD5: "+zipMD5);
				// A mismatch deletes the file, so a bad download is never left at the returned
				// path.
				if(!sMD5.equals(zipMD5)){
					boolean deleted = false;
					if(zipFile.exists()){ deleted = zipFile.delete(); }
					Log.w(TAG, "[download@FirmwareDownloader]MD5 mismatch! Corrupted file deleted: "+deleted);
					zipPath = null;
					return zipPath;
				}	//End MD5 check
				Log.d(TAG, "[download@FirmwareDownloader]Done! Zip path: "+zipPath);
			} catch (Exception e) {
				zipPath = null;
				Log.e(TAG, "[download@FirmwareDownloader]Exception: "+e.toString());
				sDownloader = null;
			}
			return zipPath;
		}	//End download()
	}	//End class
}
