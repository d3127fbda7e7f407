/*
 * Wraps SharedPreferences for string values. create resolves a named file through a static cache,
 * and each read, update and clear overload either calls create with a Context and name or acts on
 * a SharedPreferences the caller already holds. Writes use commit, so they complete before the
 * method returns. Clearing stores an empty string instead of removing the key, so a cleared key
 * reads the same as a missing one.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class PreferencesManager {

	/**
	 * Holds one SharedPreferences per non-empty name for the life of the process; the default
	 * preferences are never stored here.
	 */
	private static Map<String, SharedPreferences> preferencesFactory = new HashMap<String, SharedPreferences>();
	
	
	public static boolean clear( Context context, String prefsName, String key )
	{
		SharedPreferences pref = create( context, prefsName );
		if ( null != pref ) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString( key, "" );
			editor.commit(); 
			return true;
		}
		return false;
	}
	
	public static boolean clear( SharedPreferences pref, String key )
	{
		if ( null != pref ) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString( key, "" );
			editor.commit(); 
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for a null context. A name that Utility.isEmpty reports as empty selects the
	 * app's default preferences instead of a named file.
	 */
	public static SharedPreferences create( Context context, String prefsName ) {
		
		if ( null == context ) {
			return null;
		}
		
		if ( false == Utility.isEmpty( prefsName ) ) {
			if ( preferencesFactory.containsKey( prefsName ) == false ) {
				SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE );
				preferencesFactory.put( prefsName, pref );
				return pref;
			}
			return preferencesFactory.get( prefsName );
		}
		else {
			return PreferenceManager.getDefaultSharedPreferences( context ); 
		}
	}
	
	/**
	 * Returns "" for a missing or cleared key, and null only when no preferences could be
	 * obtained.
	 */
	public static String read( Context context, String prefsName, String key )
	{
		SharedPreferences pref = create( context, prefsName );
		if ( null != pref ) {
			return pref.getString( key, "" );
		}
		return null;
	}
	
	public static String read( SharedPreferences pref, String key )
	{
		if ( null != pref ) {
			return pref.getString( key, "" );
		} 
		return null;
	}
	
	public static boolean update( Context context, String prefsName, String key, String value )
	{
		SharedPreferences pref = create( context, prefsName );
		if ( null != pref ) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString( key, value );
			editor.commit(); 
			return true;
		}
		return false;
	}
	
	public static boolean update( SharedPreferences pref, String key, String value )
	{
		if ( null != pref ) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString( key, value );
			editor.commit(); 
			return true;
		}
		return false;
	}
}
