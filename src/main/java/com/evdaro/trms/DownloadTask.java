/*
 * Downloads one screen collection's zip, unpacks it and records it in the database. download reads
 * any saved thread records for the url, or makes one for the whole file, and runs a DownloadThread
 * for each on the application's executor. Each thread first saves the collection with enable 2 and
 * then streams its byte range into the file while broadcasting progress. After a full read it
 * unzips, saves a child row per picture, sets cover, config and enable 1, broadcasts finish and
 * deletes its thread record.
 */
package com.evdaro.trms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.DownloadChildInfo;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.entity.ScreenInfo;
import com.evdaro.trms.entity.ThreadInfo;
import com.evdaro.trms.utils.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadTask {

	private Context mContext = null;
	private ScreenInfo mFileInfo = null;


	/**
	 * Shared database helper used by the task and by each of its threads.
	 */
	public DataHelper mHelper = null;
	public boolean isPause = false;

	public long mSaveid;
	

	public DownloadTask(ScreenInfo fileInfo, Context context) {
		this.mFileInfo = fileInfo;
		this.mContext = context;
		mHelper = DataHelper.getInstance(context);
	}

	public void download() {
		// Saved records let an interrupted download resume from where each one stopped.
		List<ThreadInfo> threads = mHelper.getThreads(mFileInfo.zipfile);
		if (threads == null || threads.size() == 0) {
			// A single record for the whole file, numbered by the screen id and sized by the
			// length the service stored.
			ThreadInfo mThreadInfo = new ThreadInfo(
					Integer.parseInt(mFileInfo.id), mFileInfo.zipfile, 0,
					Integer.parseInt(mFileInfo.filesize), 0);
			DownloadThread thread = new DownloadThread(mThreadInfo);
			// Runs on the application's shared executor, not as a started Thread.
			TrmsApplication.getInstance().mExecutorService.execute(thread);
		} else {
			for (ThreadInfo info : threads) {
				DownloadThread thread = new DownloadThread(info);
				TrmsApplication.getInstance().mExecutorService.execute(thread);
			}
		}
	}

	class DownloadThread extends Thread {
		private ThreadInfo mThreadInfo;
		/**
		 * Row id from saving the collection; downloadFinish stores it as each picture's pageid.
		 */
		private long mSaveid;

		public DownloadThread(ThreadInfo threadInfo) {
			this.mThreadInfo = threadInfo;
		}

		@Override
		public void run() {
			startDownload();
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			InputStream is = null;
			int finished = 0;
			System.out.println(Thread.currentThread().getName() + "正在执行。。。");
			// Inserted only once, so a resumed record keeps its saved progress.
			if (!mHelper
					.isExists(mThreadInfo.getUrl(), mThreadInfo.getId())) {
				mHelper.insertThread(mThreadInfo);
			}
			try {
				URL url = new URL(mThreadInfo.getUrl());
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				// Resumes after the bytes already done: a record with start 0 and 4096 finished
				// sends bytes=4096- up to its end.
				int start = mThreadInfo.getStart() + mThreadInfo.getFinished();
				conn.setRequestProperty(
						"Range",
						"bytes=" + start + "-"
								+ mThreadInfo.getEnd());
				
				File file = new File(DownloadService.DOWNLOAD_PATH,
						mFileInfo.id+".zip");
				raf = new RandomAccessFile(file, "rwd");
				// Seeks to the offset the range asks for, so the bytes land in their place in the
				// presized file.
				raf.seek(start);

				// finished counts every byte of this record, earlier ones included, so the
				// percentages cover the whole file.
				finished += mThreadInfo.getFinished();
				
				// Only a 206 reply is read; a 200 or an error skips writing and leaves the thread
				// row for another try.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					
					// One intent is reused for every progress broadcast, and its extras are
					// overwritten each time.
					Intent intent = new Intent(DownloadService.ACTION_UPDATE);
					is = conn.getInputStream();
					byte[] buffer = new byte[1024];
					int lenght = -1;
					long time = System.currentTimeMillis();
					while ((lenght = is.read(buffer)) != -1) {
						raf.write(buffer, 0, lenght);
						finished += lenght;
						// Progress goes out at most about twice a second, not after every 1 KB
						// read.
						if (System.currentTimeMillis() - time > 500) {
							time = System.currentTimeMillis();
							// Percent example: 512000 of 1024000 gives 50. It is worked out in long,
							// so files over 21 MB do not overflow.
							intent.putExtra("finished", (int) (finished * 100L
									/ Integer.parseInt(mFileInfo.filesize)));
							intent.putExtra("id", mFileInfo.id);
							Log.d("finished", mFileInfo.name+":"+finished + "");
							mContext.sendBroadcast(intent);
						}
					}
					
					// Finish is told only once the pictures are unpacked and recorded.
					downloadFinish();
					
					Intent intentFinish = new Intent(DownloadService.ACTION_FINISH);
					intentFinish.putExtra("id", mFileInfo.id);
					mContext.sendBroadcast(intentFinish);
					
					
					// The thread row goes only after a full read; an exception leaves it in place.
					mHelper.deleteThread(mThreadInfo.getUrl(),
							 mThreadInfo.getId());
					
					
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A failed transfer or unpack leaves no collection stuck at enable 2, so the
				// download can be started again.
				mHelper.DelDownLoadInfo(mFileInfo.id);
			} finally {
				try {
					conn.disconnect();
					raf.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * Saves the collection before any bytes arrive, marked enable 2 while downloading, with
		 * zipfile set to the full path of id.zip.
		 */
		private void startDownload() {	
			String zipfile = mFileInfo.id + ".zip";
			String path = DownloadService.DOWNLOAD_PATH + zipfile;

			ScreenCollection mCollection = new ScreenCollection();
			mCollection.name = mFileInfo.name;
			mCollection.enable = 2;
			// Seconds since 1970, which fit the int column.
			mCollection.date = (int) (System.currentTimeMillis() / 1000);
			mCollection.id = mFileInfo.id;
			mCollection.download_num = Integer.valueOf(mFileInfo.download_num);
			mCollection.filesize = Integer.valueOf(mFileInfo.filesize);
			mCollection.zipfile = path;
			mCollection.pic_num = Integer.valueOf(mFileInfo.pic_num);
			

			mSaveid = mHelper.SaveSuperInfo(mCollection);
		}

		//********** 下载完成 **********
		private void downloadFinish() {
			// Unzips into the app's files directory, and the code then reads pictures from a
			// folder named after the id there.
			String name = mFileInfo.id;		
			String how_path = mContext.getFilesDir().getAbsolutePath()
					+ File.separator;	
			//解压
			ZipUtils.Unzip(DownloadService.DOWNLOAD_PATH+"/" + name + ".zip", how_path);			
			// One object is refilled and saved again for each picture.
			DownloadChildInfo mChildInfo = new DownloadChildInfo();
			String imgPath = how_path + name + "/";	

			// Pictures pair with the list by position: the i-th jpg found gets list entry i's
			// screen_id.
			List<DownloadChildInfo> list = JSON.parseArray(
					mFileInfo.list, DownloadChildInfo.class);
			if (list.size() > 0) {
				File file = new File(imgPath);
				File[] picList = file.listFiles(new FileFilter() {
					@Override
					public boolean accept(File arg0) {
						return arg0.getName().endsWith(".jpg");
					}
				});
				if (picList.length != 0) {
					for (int i = 0; i < picList.length; i++) {
						mChildInfo.pic = picList[i].getAbsolutePath();
						mChildInfo.pageid = String.valueOf(mSaveid);
						mChildInfo.name = mFileInfo.name;
						mChildInfo.screen_id = list.get(i).screen_id;
						mHelper.SaveChildInfo(mChildInfo);
					}
				}

				// The first list entry's picture becomes the cover, so screen id 7 gives
				// files/<id>/7.jpg.
				String mCoverId = list.get(0).screen_id;
				ScreenCollection mCollection = new ScreenCollection();
				String configDir = mContext.getFilesDir() + File.separator
						+ mFileInfo.id + File.separator;
				String coverImagePath = mContext.getFilesDir()
						+ File.separator + mFileInfo.id + File.separator
						+ mCoverId + ".jpg";		
				File dir = new File(configDir);
				// Config is the extracted folder's first entry that is not a jpg picture.
				String mConfigLocation = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File arg0) {
						return !arg0.getName().endsWith(".jpg");
					}
				})[0].getAbsolutePath();
				mCollection.config = mConfigLocation;
				mCollection.cover = coverImagePath;
				// enable 1 marks the collection complete; only config, cover and enable are set on
				// this object before the update.
				mCollection.enable = 1;
				mHelper.UpdateCollectionInfo(mCollection, mFileInfo.id);
			}
		}
	}
}
