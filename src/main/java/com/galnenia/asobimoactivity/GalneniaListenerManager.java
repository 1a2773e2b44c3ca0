package com.galnenia.asobimoactivity;

import android.content.Intent;

public class GalneniaListenerManager {
	private static GalneniaListenerManager _instance = null;
	private GalneniaActivityListener activityListener = null;
	
	private GalneniaListenerManager() {
	}
	
	public static GalneniaListenerManager getInstance(){
		if ( _instance == null ) {
			_instance = new GalneniaListenerManager();
		}
        return(_instance);
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( activityListener != null ) {
			activityListener.onActivityResult(requestCode, resultCode, data);
		}
	}
	public void onDestroy() {
		if ( activityListener != null ) {
			activityListener.onDestroy();
		}
	}
	public void onPause() {
		if ( activityListener != null ) {
			activityListener.onPause();
		}
	}
	public void onRestart() {
		if ( activityListener != null ) {
			activityListener.onRestart();
		}
	}
	public void onResume() {
		if ( activityListener != null ) {
			activityListener.onResume();
		}
	}
	public void onStart() {
		if ( activityListener != null ) {
			activityListener.onStart();
		}
	}
	public void onStop() {
		if ( activityListener != null ) {
			activityListener.onStop();
		}
	}
	
	public void setActivityListener(GalneniaActivityListener listener) {
		activityListener =listener;
	}
}
