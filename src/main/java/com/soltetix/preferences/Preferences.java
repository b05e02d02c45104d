/*
 * Wraps the app's default SharedPreferences so typed values can be stored and read by string key,
 * or by a string resource id that each int overload turns into its key before delegating. Every
 * setter writes through the one editor made in the constructor and commits at once, so the value
 * is persisted when the call returns. Getters return a fixed default for an unset key: false, 0,
 * an empty string, or Color.BLACK for colours. setColor and setInt both store a plain int, so
 * either getter can read a value written by the other.
 */
package com.soltetix.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class Preferences {
	private SharedPreferences SendPref;
    private SharedPreferences.Editor editor;
	private Context context;
	public Preferences(Context context){
		this.context = context;
        SendPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A single editor is kept for the object's whole life; since each put is followed straight
        // away by commit, no edit stays pending between calls.
        editor = SendPref.edit();
		}
	/**
	 * установка логич. значения для ключа - resId преобразуется в строку
	 * */
	public void setBoolean(int resId, boolean data){
		setBoolean(context.getResources().getString(resId), data);
	}
	
	public void setBoolean(String key, boolean data){
        editor.putBoolean(key, data);
        editor.commit();
        }
	
	public boolean getBoolean(String key){
        // An unset key reads as false, so a stored false and a missing key cannot be told apart
        // here.
        return SendPref.getBoolean(key, false);
        }
	
	public boolean getBoolean(int resId){
		return getBoolean(context.getResources().getString(resId));
	}
	
	public void setString(String key, String data){
        editor.putString(key, data);
        editor.commit();
        }

	public void setInt(int resId, int data){
		setInt(context.getResources().getString(resId), data);
	}
	
	/**
	 * Stores a long, which must be read back with getLong and not
	 * getInt.
	 */
	public void setLong(String key, long data){
        editor.putLong(key, data);
        editor.commit();
        }
	
	public void setInt(String key, int data){
        editor.putInt(key, data);
        editor.commit();
        }
	
	public void setFloat(int resId, float data){
		setFloat(context.getResources().getString(resId), data);
	}
	
	public void setFloat(String key, float data){
        editor.putFloat(key, data);
        editor.commit();
        }
	
	public void setColor(int resId, int color){
		setColor(context.getResources().getString(resId), color);
	}
	
	public void setColor(String key, int color){
        editor.putInt(key, color);
        editor.commit();
        }
	
	public int getColor(int resId){
		return getColor(context.getResources().getString(resId));
	}
	
	public int getColor(String key){
        // The preferences handle is fetched again into the shared field before the read; a colour
        // key that was never set comes back as Color.BLACK, not 0.
        SendPref = PreferenceManager.getDefaultSharedPreferences(context);
        return SendPref.getInt(key, Color.BLACK);
        }

	public int getInt(int resId){
		return getInt(context.getResources().getString(resId));
	}
	
	public int getInt(String key){
        SendPref = PreferenceManager.getDefaultSharedPreferences(context);
        return SendPref.getInt(key,0);
        }
	
	public long getLong(String key){
        SendPref = PreferenceManager.getDefaultSharedPreferences(context);
        return SendPref.getLong(key, 0);
        }
	
	public float getFloat(int resId){
		return getFloat(context.getResources().getString(resId));
	}
	
	public float getFloat(String key){
        SendPref = PreferenceManager.getDefaultSharedPreferences(context);
        return SendPref.getFloat(key,0);
        }

	public String getString(int resId){
		return getString(context.getResources().getString(resId));
	}
	
	public String getString(String key){
        SendPref = PreferenceManager.getDefaultSharedPreferences(context);
        return SendPref.getString(key, "");
        }
}
