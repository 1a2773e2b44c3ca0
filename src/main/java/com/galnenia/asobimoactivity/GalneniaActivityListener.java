/*
 * Receives the activity's lifecycle steps and activity results once set on
 * GalneniaListenerManager.
 */
package com.galnenia.asobimoactivity;

import android.content.Intent;

public interface GalneniaActivityListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onDestroy();
	void onPause();
	void onRestart();
	void onResume();
	void onStart();
	void onStop();
}
