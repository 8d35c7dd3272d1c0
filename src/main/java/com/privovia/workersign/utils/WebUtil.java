/*
 * Sends HTTP requests to paths under GlobalContants.HTTP_SERVER_ROOT and returns the response body
 * as a UTF-8 string. open builds the connection with both timeouts, encode builds URL-encoded form
 * data, read turns a 200 reply into text and anything else into null, and readAll drains and
 * closes a stream. doGet, doPost and doPostWithImage differ only in how they send parameters and
 * in doGet throwing where the others return null.
 */
package com.privovia.workersign.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.privovia.workersign.global.GlobalContants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 访问服务器: 接口路径都在 GlobalContants.HTTP_SERVER_ROOT 之下, 返回响应体
 */
public class WebUtil {
	/**
	 * In milliseconds, and used for both connecting and reading, so an unresponsive server fails
	 * each phase after 15 seconds with an IOException.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * GET 请求, 响应码不是200时抛出 NetworkErrorException
	 */
	public static String doGet(String path, Map<String, String> params) throws IOException, NetworkErrorException {
		// Parameters go in the query string; with an empty map the URL ends in a bare question
		// mark.
		String result = read(open(path + "?" + encode(params)));
		if (result == null) {
			throw new NetworkErrorException(path);
		}
		return result;
	}

	/**
	 * 表单 POST 请求, 响应码不是200时返回null
	 */
	public static String doPost(String path, Map<String, String> params) throws IOException {
		HttpURLConnection conn = open(path);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The body is written before read because getResponseCode sends the request.
		conn.getOutputStream().write(encode(params).getBytes("UTF-8"));
		return read(conn);
	}

	/**
	 * multipart/form-data POST 请求, files 的每项是字段名和文件路径; 响应码不是200时返回null
	 */
	public static String doPostWithImage(Context context, String path, Map<String, String> params,
			Map<String, String> files) throws IOException {
		// The boundary uses the current time so it differs per request; no field or file content
		// may contain it.
		String boundary = "----workersign" + System.currentTimeMillis();
		HttpURLConnection conn = open(path);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		// Text fields come first, in HashMap iteration order, each as its own part ending in CRLF.
		for (Map.Entry<String, String> e : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
					+ e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, String> e : files.entrySet()) {
			File file = new File(e.getValue());
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is read into memory; a missing file throws FileNotFoundException
			// before any reply is read.
			out.write(readAll(new FileInputStream(file)));
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary carries two trailing dashes, which ends the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return read(conn);
	}

	private static HttpURLConnection open(String path) throws IOException {
		// The path is joined with a slash, so for example a/b becomes HTTP_SERVER_ROOT/a/b.
		HttpURLConnection conn = (HttpURLConnection) new URL(GlobalContants.HTTP_SERVER_ROOT + "/" + path).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Keys are appended raw and only values are encoded; for example {name: "a b"} gives
			// name=a+b, and each later entry is preceded by &.
			sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			// Any code but 200, including 204 and redirects, yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			// disconnect runs on every path, including the null return and exceptions.
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies 8192-byte chunks until read returns -1, then closes the stream in finally.
			for (int n; (n = in.read(buf)) != -1; ) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}
}
