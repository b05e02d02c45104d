/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Each one takes either
 * a string key or a string-resource ID, whose resolved text is then used as the key. One instance
 * is normally shared through initInstance or getInstance. Every setter writes through the single
 * Editor made in the constructor and commits at once, so the value is stored before the setter
 * returns.
 */
package com.selsato.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class Preferences {
	
	private SharedPreferences SendPref;
	private SharedPreferences.Editor editor;
	private static Preferences instance;
	public static void initInstance(Context cont) {
		if (instance == null) {
			instance = new Preferences(cont);
		}
	};
	private Context context;
	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static Preferences getInstance(Context context) {
		if (instance == null) {
			instance = new Preferences(context);
		}
		return instance;
	}

	public Preferences(Context contx) {
		context = contx;
		SendPref = PreferenceManager.getDefaultSharedPreferences(contx);
		editor = SendPref.edit();
	}

	public void setBoolean(int id, boolean value) {
		setBoolean(context.getResources().getString(id), value);
	}

	public void setBoolean(String id, boolean value) {
		editor.putBoolean(id, value);
		editor.commit();
	}

	/**
	 * A missing key reads as false; the other getters default to Color.BLACK, 0, 0.0f and an empty
	 * string.
	 */
	public boolean getBoolean(String tag) {
		return SendPref.getBoolean(tag, false);
	}

	public boolean getBoolean(int id) {
		return getBoolean(context.getResources().getString(id));
	}

	public void setString(String id, String value) {
		editor.putString(id, value);
		editor.commit();
	}

	public void setInt(int id, int value) {
		setInt(context.getResources().getString(id), value);
	}
	
	public void setInt(String id, int value) {
		editor.putInt(id, value);
		editor.commit();
	}

	public void setFloat(int id, float value) {
		setFloat(context.getResources().getString(id), value);
	}
	
	public void setFloat(String id, float value) {
		editor.putFloat(id, value);
		editor.commit();
	}
	
	public void setColor(int id, int color) {
		setColor(context.getResources().getString(id), color);
	}
	
	public void setColor(String id, int color){
		editor.putInt(id, color);
		editor.commit();
	}
	
	public int getColor(int id){
		return getColor(context.getResources().getString(id));
	}
	
	public int getColor(String name){
		// Fetches the default SharedPreferences again before reading; the int, float and string
		// getters do the same, while getBoolean uses the instance held since construction.
		SendPref = PreferenceManager.getDefaultSharedPreferences(context);
		return SendPref.getInt(name, Color.BLACK);
	}
	
	public int getInt(int id) {
		return getInt(context.getResources().getString(id));
	}
	
	public int getInt(String name) {
		SendPref = PreferenceManager.getDefaultSharedPreferences(context);
		return SendPref.getInt(name, 0);
	}
	
	public float getFloat(int id) {
		return getFloat(context.getResources().getString(id));
	}
	
	public float getFloat(String name) {
		SendPref = PreferenceManager.getDefaultSharedPreferences(context);
		return SendPref.getFloat(name, 0.0f);
	}

	public String getString(int id) {
		return getString(context.getResources().getString(id));
	}
	
	public String getString(String name) {
		SendPref = PreferenceManager.getDefaultSharedPreferences(context);
		return SendPref.getString(name, "");
	}
	
}
