/*
 * Stand-in for the analytics library's EasyTracker, which no package registry serves.
 * It sends nothing anywhere: each event is written to the log under the tag "EasyTracker".
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker
{
	public static EasyTracker getInstance(Context context)
	{
		// New on each call; the library shares one instance.
		return new EasyTracker();
	}

	public void send(Map<String, String> params)
	{
		Log.i("EasyTracker", params.toString());
	}
}
