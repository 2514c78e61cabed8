/*
 * Loads typefaces from the app's assets by path and caches them in a static synchronized table, so
 * each asset is read once per process; a failed load returns null and caches nothing.
 */
package de.mibelix.mec.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();  
	  
	public static Typeface get(String name, Context context) {  
	    Typeface tf = fontCache.get(name);  
	    if(tf == null) {  
	        try {             
	            tf = Typeface.createFromAsset(context.getAssets(), name);  
	            }   
	        catch (Exception e) {  
	            return null;  
	        }  
	        fontCache.put(name, tf);  
	    }  
	    return tf;  
	}  
}
