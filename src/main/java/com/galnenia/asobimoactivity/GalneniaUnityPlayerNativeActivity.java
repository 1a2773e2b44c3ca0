package com.galnenia.asobimoactivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;

public class GalneniaUnityPlayerNativeActivity extends UnityPlayerActivity {
	private static String DEBUG_LOG_TAG = "GalneniaUnityPlayerNativeActivity";

	//コンテキスト
	private static Context			context = null;
	//UnityActivity
	private static GalneniaUnityPlayerNativeActivity	activity			= null;
	//リスナー
	private static GalneniaListenerManager			listener = null;
	
	private static String advertisingId = null;

	private void SendRequestResultToUnity(String result) {
		UnityPlayer.UnitySendMessage("UniAndroidPermission", result, "");
	}
	
	public static String arrayToHexString(byte[] bytes) {
	    final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	    char[] hexChars = new char[2 * bytes.length];
	    for (int i = 0; i < bytes.length; i++) {
	        int b = bytes[i] & 0xff;
	        hexChars[2 * i + 0] = HEX_DIGITS[b >>> 4];
	        hexChars[2 * i + 1] = HEX_DIGITS[b & 0x0f];
	    }
	    return new String(hexChars);
	}

	public static String getAdvertisingId() {
		return advertisingId;
	}
	
	public static String getIntentData() {
		Intent intent = activity.getIntent();
		String uri = null;
        if (intent != null) {
        	Uri uriObj = intent.getData();
            if (uriObj != null) {
            	uri = uriObj.toString();
            	
            	// 取得後にクリア
            	activity.setIntent(null);
            }
        }
		return uri;
	}

	public static String getWidevineId() {
		UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL); // widevine id
		MediaDrm mediaDrm = null;
		try 
		{
			mediaDrm = new MediaDrm(WIDEVINE_UUID);
			byte[] widevineId = mediaDrm.getPropertyByteArray("deviceUniqueId");
			return arrayToHexString(widevineId);
		} catch (Exception e) {
			// NOP
		} finally {
			if (mediaDrm != null) {
				mediaDrm.release();
			}
		}
		
		return null;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(DEBUG_LOG_TAG, "Metria OnActivityResult begin.");
		listener.onActivityResult(requestCode, resultCode, data);
		Log.d(DEBUG_LOG_TAG, "Metria OnActivityResult end.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		com.platinmods.PMLauncher.init(this);
		Log.d(DEBUG_LOG_TAG, "Metria OnCreate begin.");
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		View decorView = window.getDecorView();


		//コンテキスト取得
		activity = this;
		context = getApplicationContext();
		
		listener = GalneniaListenerManager.getInstance();

		//広告ID
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
		Log.d(DEBUG_LOG_TAG, "Metria OnCreate end.");
	}

	@Override
	protected void onDestroy() {
		Log.d(DEBUG_LOG_TAG, "Metria OnDestroy begin.");
		listener.onDestroy();
		super.onDestroy();
		Log.d(DEBUG_LOG_TAG, "Metria OnDestroy end.");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(DEBUG_LOG_TAG, "Metria OnNewIntent begin.");
		super.onNewIntent(intent);
    	
        // 受け取ったIntentに置き換える
        setIntent(intent);
        Uri uri = intent.getData();
        if (uri != null) {
        	Log.d(DEBUG_LOG_TAG, "Metria onNewIntent uri = " + uri.toString());
        	UnityPlayer.UnitySendMessage("NativeWebview", "URLSchemaHandle", uri.toString());
        }
        Log.d(DEBUG_LOG_TAG, "Metria OnNewIntent end.");
	}

	@Override
	protected void onPause() {
		Log.d(DEBUG_LOG_TAG, "Metria OnPause begin.");
		listener.onPause();
		super.onPause();
		Log.d(DEBUG_LOG_TAG, "Metria OnPause end.");
	}

	@SuppressLint("NewApi")
	@Override
	public void onRestart() {
		Log.d(DEBUG_LOG_TAG, "Metria OnRestart begin.");
		listener.onRestart();
		super.onRestart();
		Log.d(DEBUG_LOG_TAG, "Metria OnRestart end.");
	}

	@Override
	protected void onResume() {
		Log.d(DEBUG_LOG_TAG, "Metria OnResume begin.");
		listener.onResume();
		super.onResume();
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
        	Uri uri = intent.getData();
        	if (uri != null) {
        		Log.d(DEBUG_LOG_TAG, "Metria OnResume uri = " + uri.toString());
        	}
        }
		Log.d(DEBUG_LOG_TAG, "Metria OnResume end.");
	}

	@Override
	public void onStart() {
		Log.d(DEBUG_LOG_TAG, "Metria OnStart begin.");
		listener.onStart();
		super.onStart();
		Log.d(DEBUG_LOG_TAG, "Metria OnStart end.");
	}

	@Override
	protected void onStop() {
		Log.d(DEBUG_LOG_TAG, "Metria OnStop begin.");
		listener.onStop();
		super.onStop();
		Log.d(DEBUG_LOG_TAG, "Metria OnStop end.");
	}
}
