/*
 * Three static entry points send info, error and warning lines to the Android log under one fixed
 * tag, so all SDK output can be filtered by that tag.
 */
package cn.xiaoneng.utils;

import android.util.Log;

//日志输出，多段内容以空格连接
public class XNLOG {

	private static final String TAG = "XNSDK";

	public static void i(String... msgs) {
		Log.i(TAG, join(msgs));
	}

	public static void e(String... msgs) {
		Log.e(TAG, join(msgs));
	}

	public static void w(String... msgs) {
		Log.w(TAG, join(msgs));
	}

	private static String join(String[] msgs) {
		StringBuilder sb = new StringBuilder();
		if (msgs == null)
			return "";
		for (String msg : msgs) {
			// A space goes only between pieces, so i("a", "b") logs "a b" with no leading blank; a
			// null array logs an empty line.
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(msg);
		}
		return sb.toString();
	}
}
