/*
 * Starts a zip download for a ScreenInfo passed in a start intent. A worker thread asks the server
 * for the file length, creates the target file at that size under DOWNLOAD_PATH and records the
 * size in the info. It then posts the info to mHandler, which builds a DownloadTask and begins the
 * transfer.
 */
package com.evdaro.trms;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.evdaro.trms.entity.ScreenInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	/**
	 * Shared with DownloadTask, which writes, and later unzips, the same id.zip file here.
	 */
	public static final String DOWNLOAD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/TrmsDownloads/";

	public static final String ACTION_START = "ACTION_START";
	public static final String ACTION_STOP = "ACTION_STOP";
	public static final String ACTION_FINISH = "ACTION_FINISH";

	public static final int MSG_INIT = 0;
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	/**
	 * Holds only the last task started, so a second start replaces the reference.
	 */
	private DownloadTask mTask = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A null intent makes getAction throw, and the catch below swallows it.
			if (ACTION_START.equals(intent.getAction())) {
				ScreenInfo info = (ScreenInfo) intent
						.getSerializableExtra("screenInfo");
				if (info != null) {
					new InitThread(info).start();
					Log.i("start", info.toString());
				}
			} else if (ACTION_STOP.equals(intent.getAction())) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_INIT:
				ScreenInfo fileInfo = (ScreenInfo) msg.obj;
				mTask = new DownloadTask(fileInfo, DownloadService.this);
				mTask.download();
				break;
			}
		}
	};

	class InitThread extends Thread {
		private ScreenInfo mFileInfo;

		public InitThread(ScreenInfo fileInfo) {
			this.mFileInfo = fileInfo;
		}

		public void run() {
			super.run();
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			try {
				URL url = new URL(mFileInfo.zipfile);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(3000);
				conn.setRequestMethod("GET");
				int length = -1;
				// A reply other than 200 keeps length at -1, and an unknown length is also -1, so
				// both end the thread below without making a file.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

					length = conn.getContentLength();
				}
				if (length <= 0) {
					return;
				}

				File dir = new File(DOWNLOAD_PATH);
				if (!dir.exists()) {
					dir.mkdir();
				}

				File file = new File(dir, mFileInfo.id + ".zip");
				raf = new RandomAccessFile(file, "rwd");
				// Sizes the file to the full length up front, so each byte range can be written at
				// its own offset.
				raf.setLength(length);

				// DownloadTask later parses this string for its thread record and its percentages.
				mFileInfo.filesize = String.valueOf(length);
				mHandler.obtainMessage(MSG_INIT, mFileInfo).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (raf != null) {
						raf.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
