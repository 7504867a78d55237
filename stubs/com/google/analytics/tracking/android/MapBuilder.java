/*
 * Stand-in for the analytics library's MapBuilder, which no package registry serves.
 * It builds the event's fields as a plain map for the EasyTracker stand-in to log.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder
{
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		MapBuilder builder = new MapBuilder();
		// Plain keys here; the library uses "&ec", "&ea", "&el" and "&ev".
		builder.map.put("category", category);
		builder.map.put("action", action);
		builder.map.put("label", label);
		builder.map.put("value", String.valueOf(value));
		return builder;
	}

	public Map<String, String> build()
	{
		return map;
	}
}
