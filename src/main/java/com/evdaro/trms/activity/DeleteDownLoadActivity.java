/*
 * Shows downloaded items from the local database in a grid in delete mode, where tapping a tile
 * removes it at once. The tile's item id is its screenId, and that same string names the database
 * row, the zip file in TrmsDownloads on external storage and the unpacked folder in the app's
 * files directory. After each delete, the list is reloaded from DataHelper and passed to the
 * existing adapter. When no downloads remain, the "EnableScreen" preference is set to false. The
 * "完成" option returns to DownLoadActivity.
 */
package com.evdaro.trms.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.utils.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteDownLoadActivity extends FragmentActivity implements OnClickListener, OnItemClickListener {

	private GridView mDowndLoads;
	private DownLoadListAdapter mAdapter;
	private LayoutInflater mInflater;
	/**
	 * Screen size is captured once in onCreate; getView uses the width to size each tile.
	 */
	private int mScreenW, mScreenH;
	private BitmapUtils mBitmapUtil;
	private TextView mOption;
	/**
	 * getDownLoadList replaces this reference rather than filling the list, so the adapter's own
	 * mList must be pointed at the new list afterwards.
	 */
	private List<ScreenCollection> mDownloadList = new ArrayList<ScreenCollection>();
	private DataHelper mHelper = null;
	private TextView mTitle;
	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deletedownload);
		mBitmapUtil = new BitmapUtils(this);
		mHelper = DataHelper.getInstance(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		setActionBarLayout(R.layout.item_actionbar_downloads);
		TrmsApplication.getInstance().addActivity(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mScreenW = dm.widthPixels;
		mScreenH = dm.heightPixels;
		findView();
		mDowndLoads.setOnItemClickListener(this);
	}

	/**
	 * Rebuilds the list and adapter on every resume, so returning to this screen shows the current
	 * database contents.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getDownLoadList();
		mAdapter = new DownLoadListAdapter(mDownloadList);
		mDowndLoads.setAdapter(mAdapter);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void setActionBarLayout(int layoutId) {
		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
		}
	}

	private void findView() {
		mDowndLoads = (GridView) findViewById(R.id.gv_downloads);
		mOption = (TextView) findViewById(R.id.tv_option);
		mOption.setText("完成");
		mTitle = (TextView) findViewById(R.id.tv_download);
		mOption.setOnClickListener(this);
		mTitle.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void getDownLoadList() {
		// The null argument is passed straight to DataHelper; the returned list replaces the
		// field.
		mDownloadList = mHelper.GetDownloadInfoList(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_option:
			startActivity(new Intent(DeleteDownLoadActivity.this, DownLoadActivity.class));
			finish();
			break;
		case R.id.tv_download:
			onBackPressed();
			finish();
			break;
		}
	}

	private static void doDeleteEmptyDir(String dir) {
		boolean success = (new File(dir)).delete();
		if (success) {
			System.out.println("Successfully deleted empty directory: " + dir);
		} else {
			System.out.println("Failed to delete empty directory: " + dir);
		}
	}

	/**
	 * Deletes depth-first because File.delete removes only empty directories; it stops at the
	 * first child that fails and returns false, leaving the rest in place.
	 */
	static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id comes from getItemId, i.e. screenId; for "105" the row, TrmsDownloads/105.zip and
		// files/105 are removed.
		mId = String.valueOf(id);
		// The database row is deleted before the files; file errors are only printed, so the
		// record is gone even if files remain.
		mHelper.DelDownLoadInfo(mId);
		try {
			File file =new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TrmsDownloads/" + mId + ".zip");
			if (file.exists()) {
				file.delete();
			}
			File file2 = new File(getFilesDir(), mId);
			if(file2.exists() && file2.isDirectory()){
				deleteDir(file2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		getDownLoadList();

		// An empty list after deletion turns the "EnableScreen" setting off.
		if (mDownloadList.size() == 0) {
			SharedPreferencesUtils.put(DeleteDownLoadActivity.this, "EnableScreen", false);
		}
		// The adapter normally exists from onResume; it gets the new list and a refresh instead of
		// being rebuilt.
		if (mAdapter != null) {
			mAdapter.mList = mDownloadList;
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter = new DownLoadListAdapter(mDownloadList);
			mDowndLoads.setAdapter(mAdapter);
		}
	}

	static class ViewHolder {
		public ImageView mIvPaper;
		public TextView mTvName;
		public RelativeLayout mLoadingLayout;
		public ImageView mOption;
		public ImageView mMulti;
	}

	class DownLoadListAdapter extends BaseAdapter {
		private List<ScreenCollection> mList;

		public DownLoadListAdapter(List<ScreenCollection> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// screenId is stored as a string and parsed here; a non-numeric value throws
			// NumberFormatException.
			int id = Integer.valueOf(mList.get(position).screenId);
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ScreenCollection info = mList.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_download, null);
				holder = new ViewHolder();
				holder.mIvPaper = (ImageView) convertView.findViewById(R.id.iv_papers);
				// Three tiles share the width left after subtracting the Tools.px2dip result, with
				// a height of 1.5 times the width; if that leaves 1050 px, each tile is 350 by
				// 525.
				int width = (mScreenW - Tools.px2dip(DeleteDownLoadActivity.this, 20)) / 3;
				int height = width * 3 / 2;
				ViewGroup.LayoutParams para = holder.mIvPaper.getLayoutParams();
				para.width = width;
				para.height = height;
				holder.mIvPaper.setLayoutParams(para);
				holder.mTvName = (TextView) convertView.findViewById(R.id.tv_papername);
				holder.mLoadingLayout = (RelativeLayout) convertView.findViewById(R.id.tv_downloading);
				// The loading overlay reuses the same LayoutParams object, so it covers exactly
				// the cover image area.
				holder.mLoadingLayout.setLayoutParams(para);
				holder.mOption = (ImageView) convertView.findViewById(R.id.iv_option);
				holder.mMulti = (ImageView) convertView.findViewById(R.id.iv_multi);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			// A pic_num above 1 marks the item as holding several pictures and shows the multi
			// badge.
			if (info.pic_num > 1) {
				holder.mMulti.setVisibility(View.VISIBLE);
			} else {
				holder.mMulti.setVisibility(View.GONE);
			}

			holder.mTvName.setText(info.name);
			// enable 2 shows the loading overlay and any other value hides it.
			if (info.enable == 2) {
				holder.mLoadingLayout.setVisibility(View.VISIBLE);
			} else {
				holder.mLoadingLayout.setVisibility(View.GONE);
			}
			// In this screen every tile always shows the delete icon, because a tap on any tile
			// deletes it.
			holder.mOption.setVisibility(View.VISIBLE);
			holder.mOption.setImageResource(R.drawable.ic_bendi_delete);

			mBitmapUtil.display(holder.mIvPaper, info.cover);
			return convertView;
		}
	}
}
