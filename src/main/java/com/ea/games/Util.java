/*
 * Static helpers that read shared static state from the game's activity class: a content-ready
 * flag, the data folder path, the package name, a memory reading, the app's version name, and a
 * way to ask the activity's dialog handler to show its dialog.
 */
package com.ea.games;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Message;
import android.util.Log;

import com.ea.games.meinfiltrator_na.MassEffectActivity;

import java.util.List;

public class Util {
	
	private static final String TAG = "Util";
	private static long totalMemory;
	/**
	 * Process-wide flag shared by all callers; it reads false until some caller passes true to
	 * setContentReady.
	 */
	private static boolean contentReady = false; 
	
	public static void setContentReady(boolean b) {
		contentReady = b;
	}
	
	public static boolean isContentReady() {
		return contentReady;
	}
	
	public static String getContentPath() {
		return MassEffectActivity.SDCARD_DATA_FOLDER;
	}
	
	public static String getPackage() {
		return MassEffectActivity.activity.getPackageName();
	}
	
	/**
	 * Queries the system-wide memory state, logs it, and returns available memory in kilobytes
	 * rather than a total; the process loop below only logs.
	 */
	public static long getTotalMemory() {
		ActivityManager activityManager = (ActivityManager) MassEffectActivity.activity.getSystemService(Context.ACTIVITY_SERVICE); 
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo( memoryInfo );
		Log.i(TAG,"Available memory: " + memoryInfo.availMem/1024/1024 + "");
		Log.i(TAG,"Low memory: " + memoryInfo.lowMemory + "\n");
		
		Log.i(TAG,"Threshold: " + memoryInfo.threshold/1024/1024 + "");
		
		List<ActivityManager.RunningAppProcessInfo> procListMem = activityManager.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo arai : procListMem){
			// Any process whose name contains the substring is logged; getTotalPss reports
			// kilobytes, so dividing by 1024 logs megabytes.
			if(arai.processName.indexOf("infiltrator") != -1){
				int[] mempid = new int[]{arai.pid};
				Debug.MemoryInfo[] memArray = activityManager.getProcessMemoryInfo(mempid);
				Debug.MemoryInfo memoryInfos = memArray[0];
				Log.i(TAG,"Total memory: " + memoryInfos.getTotalPss()/1024 + "");		
			}
		}
		// availMem is in bytes, so 536870912 bytes (512 MiB) available returns 524288.
		return (memoryInfo.availMem/1024);
	}
	
	public static String getVersion() {
		// Fallback returned when the package lookup throws NameNotFoundException.
		String vername = "1.0.1";
        try {
        	PackageInfo pInfo = MassEffectActivity.activity.getPackageManager().getPackageInfo(Util.getPackage(), 0);
        	vername = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return vername;
	}
	
	public static boolean installWallpaper() {
		// Sends a message whose obj is "show" to the activity's dialogHandler and returns true
		// whether or not the handler acts on it.
		Message m = new Message();
		m.obj = "show";
		MassEffectActivity.meactivity.dialogHandler.sendMessage(m);
		return true;
	}
	
}
