/*
 * Reads and writes string and boolean values in one private SharedPreferences file named at
 * construction; a missing boolean reads as false.
 */
package cn.xiaoneng.utils;

import android.content.Context;
import android.content.SharedPreferences;

//SharedPreferences读写
public class XNSPHelper {

	private SharedPreferences _sp;

	public XNSPHelper(Context context, String spname) {
		_sp = context.getSharedPreferences(spname, Context.MODE_PRIVATE);
	}

	public String getValue(String key, String defaultvalue) {
		return _sp.getString(key, defaultvalue);
	}

	public void putValue(String key, String value) {
		// commit writes synchronously, so a value put here is on disk when the call returns.
		_sp.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return _sp.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		_sp.edit().putBoolean(key, value).commit();
	}
}
