/*
 * Runs one HTTP request on whatever thread runs it and reports the outcome to the handler given at
 * construction. The request fields (url, method, suffix, params, files) are package-private and
 * must be set before run. The body is chosen in order: any files make a multipart body, otherwise
 * a POST sends the params form-encoded, and any other method sends no body. Only an HTTP 200 whose
 * body is read replaces the failure defaults.
 */
package cn.xiaoneng.utils;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/**
 * 执行XNHttpClient设置的一次HTTP请求，结果发给构造时传入的Handler：
 * what=10 obj=返回内容(HTTP 200)，what=20 obj="网络异常"
 */
public class XNRunnable implements Runnable {

	private static final String BOUNDARY = "----XNSDKFormBoundary";

	private Handler _handler;
	String url;
	String method = "GET";
	String suffix;//附加在结果后的 "@"+会话ID
	Map<String, String> params;
	Map<String, File> files;

	public XNRunnable(Handler handler) {
		_handler = handler;
	}

	@Override
	public void run() {
		// These failure defaults stand for every other outcome: a non-200 status and any exception
		// both send what=20 with the same text.
		int what = 20;
		String result = "网络异常";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			// Files take precedence over the method, so a multipart body is written even when
			// method is still GET; the params then travel as form-data parts.
			if (files != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				writeMultipart(conn.getOutputStream());
			} else if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				if (params != null) {
					// Flattens the map into alternating key and value entries for getPostParams:
					// {a=1, b=2} becomes [a, 1, b, 2] in the map's iteration order.
					String[] kv = new String[params.size() * 2];
					int i = 0;
					for (Map.Entry<String, String> entry : params.entrySet()) {
						kv[i++] = entry.getKey();
						kv[i++] = entry.getValue();
					}
					out.write(XNHttpPostParam.getPostParams(kv).getBytes("UTF-8"));
				}
				// The stream is closed even when params is null, so such a POST goes out with an
				// empty body.
				out.close();
			}
			if (conn.getResponseCode() == 200) {
				result = read(conn.getInputStream());
				what = 10;
			}
		} catch (Exception e) {
			XNLOG.w("Exception XNRunnable:", String.valueOf(url), e.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		if (_handler == null)
			return;
		// When a suffix is set it is joined with "@": result "ok" and suffix "s1" give "ok@s1",
		// whether the request succeeded or failed.
		Message msg = _handler.obtainMessage(what, suffix == null ? result : result + "@" + suffix);
		_handler.sendMessage(msg);
	}

	private void writeMultipart(OutputStream os) throws Exception {
		DataOutputStream out = new DataOutputStream(os);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each text part is a boundary line, a disposition header naming the field, a
				// blank line, the value and a CRLF.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		for (Map.Entry<String, File> entry : files.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + entry.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is read into memory before it is written.
			out.write(Files.readAllBytes(entry.getValue().toPath()));
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The boundary followed by "--" ends the body; closing the wrapper also closes the
		// connection's stream.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			bytes.write(buf, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}
}
