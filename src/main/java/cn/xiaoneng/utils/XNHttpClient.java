/*
 * Runs each XNRunnable on a shared pool of four worker threads; the result comes back through that
 * runnable's Handler.
 */
package cn.xiaoneng.utils;

import android.os.Handler;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//HTTP请求在后台线程执行，结果由XNRunnable的Handler返回
public class XNHttpClient {

	private static XNHttpClient _instance = null;
	/**
	 * Four threads, so a fifth request waits until one of them is free.
	 */
	private ExecutorService _executor = Executors.newFixedThreadPool(4);

	public static synchronized XNHttpClient getInstance() {
		if (_instance == null)
			_instance = new XNHttpClient();
		return _instance;
	}

	public void addTask(XNRunnable runnable, String url, Handler handler) {
		// The runnable's fields are set before execute, so the worker thread sees them when it
		// starts.
		runnable.url = url;
		_executor.execute(runnable);
	}

	//返回结果后附 "@"+chatSessionId
	public void addTask(XNRunnable runnable, String url, String chatSessionId, Handler handler) {
		// The request is otherwise a plain GET with the session id added to its result.
		runnable.suffix = chatSessionId;
		addTask(runnable, url, handler);
	}

	public void addTaskpost(XNRunnable runnable, String url, Handler handler, Map<String, String> params) {
		// Marks the request as POST, keeping any fields set earlier, as addTaskimage relies on.
		runnable.method = "POST";
		runnable.params = params;
		addTask(runnable, url, handler);
	}

	//multipart/form-data 上传文件
	public void addTaskimage(XNRunnable runnable, String url, Handler handler, Map<String, String> params, Map<String, File> files) {
		// The files are set first, then the call goes through addTaskpost to addTask.
		runnable.files = files;
		addTaskpost(runnable, url, handler, params);
	}
}
