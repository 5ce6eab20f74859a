package com.evdaro.trms.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GET for background tasks. Characters a URL may not hold (spaces, Chinese text) and "+"
 * are percent-encoded so the values arrive intact.
 */
public class Httputils {

	/**
	 * Returns the body of host + params as text, or "" when the request fails.
	 */
	public static String doGet(String host, String params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder url = new StringBuilder();
			for (byte b : (host + params).getBytes("UTF-8")) {
				url.append(b > ' ' && b < 127 && "\"<>\\^`{|}+".indexOf(b) < 0 ? String.valueOf((char) b)
						: String.format("%%%02X", b & 0xff));
			}
			conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() / 100 != 2) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("Httputils", "GET failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
