/*
 * Builds a query string from alternating keys and values.
 */
package cn.xiaoneng.utils;

import java.net.URLEncoder;

//拼接请求参数 k1=v1&k2=v2，值按UTF-8编码，null视为空串
public class XNHttpPostParam {

	public static String getPostParams(String[] keysAndValues) {
		StringBuilder sb = new StringBuilder();
		try {
			// Only complete pairs are read, so a trailing key without a value is skipped; keys are
			// not encoded, values are, with a space becoming "+". For example ["a","x y","b",null]
			// gives "a=x+y&b=".
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				if (sb.length() > 0)
					sb.append('&');
				String value = keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1];
				sb.append(keysAndValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (Exception e) {
			XNLOG.e("Exception getPostParams:", e.toString());
		}
		return sb.toString();
	}
}
