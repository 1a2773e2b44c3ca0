package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer: holds the current activity and records and prints
 * each message sent to a GameObject.
 */
public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Unlike Unity, no GameObject receives the call; it is only recorded.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + "(" + message + ")";
		messages.add(line);
		System.out.println("UnitySendMessage " + line);
	}
}
