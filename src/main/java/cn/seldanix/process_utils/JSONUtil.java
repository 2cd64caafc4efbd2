/*
 * Converts between JSON array text and lists of objects that implement the nested JSONClassBase,
 * through which each element reads and writes its own fields. It also escapes JSON text for a
 * single-quoted JavaScript call.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
	private static String TAG = "JSONUtil";
	
	public interface JSONClassBase {
		void unpackJson(JSONObject json);
		JSONObject packJson();
	}

	/**
	 * Returns null for null or empty text, a type without a public no-argument constructor, or
	 * unparsable JSON. One failing element discards the whole list, while "[]" gives an empty
	 * list.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> List<T> parseArray (String json, Class<T> type) {
		if (json == null || json.length() <= 0)
			return null;

		List<T> result = new ArrayList<T>();
		
		Constructor<T> constructor = null;		
		
		try {
			constructor = type.getConstructor();
		} catch (Exception e) {
			Log.e(TAG, "parseArray error");
			return null;
		}
		
	    JSONArray array;
		try {
			array = new JSONArray(json);
		} catch (org.json.JSONException e) {
			Log.e(TAG, "parseArray error");
			return null;
		}
	    
	    for (int i = 0; i < array.length(); i++) {
	    	T item;
			try {
				// An element that is not a JSON object, or a type that does not implement
				// JSONClassBase, throws ClassCastException here and so ends in null.
				item = constructor.newInstance();
				((JSONClassBase)item).unpackJson((JSONObject) array.get(i));
				result.add(item);
			} catch (Exception e) {
				Log.e(TAG, "parseArray error");
				return null;
			}
	    }
	    
	    return result;
	}

	public static final <T> String compileArray(List<T> list) {
		JSONArray array = new JSONArray();
		for (int i=0; i<list.size(); ++i) {
			List<String> config_addrs = new ArrayList<String>();
			// Every element must implement JSONClassBase or a ClassCastException escapes; the
			// output keeps list order.
			array.put(((JSONClassBase)list.get(i)).packJson());
		}
		return array.toString();
	}	
	
	/*
	 * Escapes backslashes and single quotes so that the JSON string can be
	 * placed inside a single-quoted JavaScript string literal, e.g.
	 * 
	 * <javascript> evalFunc('test1', '{"a":"b", "c":"d"}')
	 * 
	 * A null input gives "{}".
	 */
	public static String encodeEvalFuncParams(String p) {
		if (p == null) {
			return "{}";
		} else {
			if (p.indexOf("\\") >= 0) {
				p = p.replaceAll("\\\\", "@56#");
				p = p.replaceAll("@56#", "\\\\\\\\");
			}
			
			// Quotes are escaped after backslashes so that the backslash added before a quote is
			// not doubled: it's\ becomes it\'s\\.
			if (p.indexOf("'") >= 0) {
				p = p.replaceAll("'", "\\\\'");
			}
		}
		return p;
	}
}
