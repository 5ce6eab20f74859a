/*
 * Lists the downloaded screen collections stored through DataHelper in a three-column grid and
 * lets the user enable, open or delete each one. onResume rereads the rows and installs a fresh
 * adapter. Tapping a cell records its id in mId and opens an option dialog. That dialog's buttons
 * call enable, start ScreenDetailsActivity2, or open a delete confirmation that reads mId. The
 * shared preference EnableScreen is set true when a collection is enabled and false when a reload
 * finds no rows.
 */
package com.evdaro.trms.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.evdaro.trms.DownloadService;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.utils.Tools;
import com.evdaro.trms.widget.ConfirmDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownLoadActivity extends FragmentActivity implements OnClickListener,
		OnItemClickListener {
	/**
	 * 已下载列表
	 */
	private List<ScreenCollection> mDownloadList = new ArrayList<ScreenCollection>();
	private GridView mDowndLoads;
	private TextView mOption;
	private TextView mTitle;
	private TextView mGetMore;
	/**
	 * Screen id of the last tapped cell, as text. onItemClick sets it and the delete confirmation
	 * reads it, so a delete targets the most recently tapped item.
	 */
	private String mId;
	private DownLoadListAdapter mAdapter;
	private LayoutInflater mInflater;
	/**
	 * Screen size in pixels, read in onCreate. mScreenW sizes each grid cell in getView; mScreenH
	 * is only stored.
	 */
	private int mScreenW;
	private int mScreenH;
	private BitmapUtils mBitmapUtil;
	private DataHelper mHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_download);
		mBitmapUtil = new BitmapUtils(this);
		mHelper = DataHelper.getInstance(this);
		PushAgent.getInstance(this).onAppStart();
		// 设置ActionBar自定义布局
		setActionBarLayout(R.layout.item_actionbar_downloads);
		// 添加Activity进TrmsApplication中
		TrmsApplication.getInstance().addActivity(this);

		// The metrics are read here, before onResume sets the adapter, because getView needs
		// mScreenW for its first cell.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mScreenW = dm.widthPixels;
		mScreenH = dm.heightPixels;

		findView();
	}

	/**
	 * TODO: 初始化控件.
	 * 
	 * 
	 */
	private void findView() {
		mDowndLoads = (GridView) this.findViewById(R.id.gv_downloads);
		mOption = (TextView) this.findViewById(R.id.tv_option);
		mTitle = (TextView) this.findViewById(R.id.tv_download);
		mGetMore = (TextView) this.findViewById(R.id.tv_getMore);

		// 下划线
		mGetMore.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// 去除锯齿
		mGetMore.getPaint().setAntiAlias(true);
		
		mGetMore.setOnClickListener(this);
		mOption.setOnClickListener(this);
		mTitle.setOnClickListener(this);
		mDowndLoads.setOnItemClickListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 统计
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is reread and a new adapter built on every resume, so rows changed by other
		// screens, such as the delete screen, appear on return.
		getDownLoadList();
		mAdapter = new DownLoadListAdapter(mDownloadList);
		mDowndLoads.setAdapter(mAdapter);
		// 统计
		MobclickAgent.onResume(this);
	}

	/**
	 * 返回键事件
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * TODO: 自定义ActionBar布局.
	 * 
	 * @param layoutId
	 *            布局ID
	 * @return void
	 */
	public void setActionBarLayout(int layoutId) {
		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
		}
	}

	/**
	 * Replaces mDownloadList with all stored download rows and clears EnableScreen when there are
	 * none. A caller that already holds an adapter must hand it the new list itself.
	 */
	private void getDownLoadList() {
		mDownloadList = mHelper.GetDownloadInfoList(null);
		if (mDownloadList.size() == 0) {
			SharedPreferencesUtils.put(DownLoadActivity.this,
					"EnableScreen", false);
		}
	}

	/**
	 * Adapts a list of collections to grid cells. mList is package-visible so enable and the
	 * delete confirmation can swap it before calling notifyDataSetChanged.
	 */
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
			// The row id is screenId parsed as an int, and onItemClick turns it back into mId. A
			// screenId that is not numeric text makes Integer.valueOf throw.
			return Integer.valueOf(mList.get(position).screenId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			final ScreenCollection info = mList.get(position);
			// Views are looked up and sized only when a cell is first inflated. Recycled cells
			// keep their size and their ViewHolder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_download, null);
				holder = new ViewHolder();
				holder.mIvPaper = (ImageView) convertView
						.findViewById(R.id.iv_papers);
				// 根据屏幕宽度设置图片大小,每行三张
				int w = (mScreenW - Tools.px2dip(DownLoadActivity.this, 20)) / 3;
				int h = w * 3 / 2;
				android.view.ViewGroup.LayoutParams para = holder.mIvPaper
						.getLayoutParams();
				para.width = w;
				para.height = h;
				holder.mIvPaper.setLayoutParams(para);
				holder.mTvName = (TextView) convertView
						.findViewById(R.id.tv_papername);
				holder.mLoadingLayout = (RelativeLayout) convertView.findViewById(R.id.tv_downloading);
				// The loading overlay gets the same params object, so it covers exactly the image
				// area.
				holder.mLoadingLayout.setLayoutParams(para);
				holder.mOption = (ImageView) convertView
						.findViewById(R.id.iv_option);
				holder.mMulti = (ImageView)convertView.findViewById(R.id.iv_multi);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The multi badge marks collections with more than one picture.
			if (info.pic_num > 1) {
				holder.mMulti.setVisibility(View.VISIBLE);
			} else{
				holder.mMulti.setVisibility(View.GONE);
			}

			holder.mTvName.setText(info.name);
			// enable 2 shows the loading overlay, 1 hides it and shows the option icon, and 0
			// hides both.
			if(info.enable==2){
				holder.mLoadingLayout.setVisibility(View.VISIBLE);
			}else if(info.enable==1){
				holder.mLoadingLayout.setVisibility(View.GONE);
				holder.mOption.setVisibility(View.VISIBLE);
			}else if(info.enable==0){
				holder.mLoadingLayout.setVisibility(View.GONE);
				holder.mOption.setVisibility(View.GONE);			}
			// BitmapUtils fills the image view from the collection's cover value.
			mBitmapUtil.display(holder.mIvPaper, info.cover);

			return convertView;
		}

	}

	/**
	 * Caches a cell's child views in the cell's tag, so getView skips findViewById on recycled
	 * cells.
	 */
	static class ViewHolder {
		public ImageView mIvPaper;
		public TextView mTvName;
		public RelativeLayout mLoadingLayout;
		public ImageView mOption;
		public ImageView mMulti;
	}

	/**
	 * TODO: 切换启用状态.
	 * 
	 * @param id
	 */
	public void enable(String id) {
		// The row is looked up again by id rather than taken from the tapped object, so the toggle
		// starts from the stored state.
		List<ScreenCollection> list = mHelper.GetDownloadInfoListByScreenId(id);
		// An id with no stored row leaves the database and the grid untouched.
		if (list.size()!=0) {
			ScreenCollection info = list.get(0);
			// States 0 and 1 swap, and state 2 is written back unchanged. Only enabling sets
			// EnableScreen; disabling leaves it as it is.
			if (info.enable == 0) {
				info.enable = 1;
				SharedPreferencesUtils
						.put(DownLoadActivity.this, "EnableScreen", true);
			} else if (info.enable == 1) {
				info.enable = 0;
			} else if (info.enable == 2) {
			}

			mHelper.UpdateCollectionInfo(info,id);
			// The whole list is reread rather than one row being patched, then handed to the
			// existing adapter. Before the first onResume mAdapter is null, and only the database
			// changes.
			List<ScreenCollection> screenList = mHelper.GetDownloadInfoList(null);
			if (mAdapter != null) {
				mAdapter.mList = screenList;
				mAdapter.notifyDataSetChanged();
			}	
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// id here comes from getItemId, so mId becomes the tapped screenId as text.
		mId = String.valueOf(id);
		final ScreenCollection screenCollection = mAdapter.mList.get(position);
		showOptingDialog(screenCollection);
	}

	static class DialogItem {
		TextView mOption;
		TextView mOpen;
		TextView mDelete;
		TextView mCancle;
	}

	/**
	 * TODO: 显示操作弹窗.
	 * 
	 * @param screenCollection
	 * 
	 */
	private void showOptingDialog(final ScreenCollection screenCollection) {
		// The custom layout is set on the dialog window after show(), so it replaces the
		// AlertDialog's own content.
		final AlertDialog dlg = new AlertDialog.Builder(
				DownLoadActivity.this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,dialog_option.xml文件中定义view内容
		window.setContentView(R.layout.dialog_option);

		DialogItem item = new DialogItem();
		// 启用或停用功能
		item.mOption = (TextView) window.findViewById(R.id.tv_option);
		item.mOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enable(screenCollection.screenId);
				dlg.dismiss();
			}
		});
		// 打开功能
		item.mOpen = (TextView) window.findViewById(R.id.tv_open);
		item.mOpen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到预览活动
				Intent intent = new Intent(DownLoadActivity.this, ScreenDetailsActivity2.class);
				intent.putExtra("id", screenCollection.screenId);
				startActivity(intent);
				dlg.dismiss();
			}
		});
		// 删除功能
		item.mDelete = (TextView) window.findViewById(R.id.tv_delete);
		item.mDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The option dialog closes first. The confirmation that opens next acts on mId,
				// not on screenCollection.
				dlg.dismiss();
				showDeleteConfirmDialog();
			}
		});
		// 取消功能
		item.mCancle = (TextView) window.findViewById(R.id.tv_cancle);
		item.mCancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// The toggle label follows the current state. In state 2 both toggle and open are hidden,
		// leaving only delete and cancel.
		if(screenCollection.enable==1){
			item.mOption.setText("停用");
		}
		if(screenCollection.enable==0){
			item.mOption.setText("启用");
		}
		
		if(screenCollection.enable==2){
			item.mOption.setVisibility(View.GONE);			
			item.mOpen.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_getMore:
			startActivity(new Intent(this, MainActivity.class));
			break;
		// The option text in the action bar leads to the batch delete screen, and this activity
		// finishes, so it is rebuilt when reached again.
		case R.id.tv_option:
			startActivity(new Intent(this,DeleteDownLoadActivity.class));
			this.finish();
			break;
		case R.id.tv_download:
			// The title text works as a back button.
			this.onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * TODO: 显示删除确认把对话框.
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void showDeleteConfirmDialog(){
		final ConfirmDialog confirmDialog = new ConfirmDialog(this, R.style.MyDialog);
		confirmDialog.show();
		Window window = confirmDialog.getWindow();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = confirmDialog.getWindow().getAttributes();
	
        // Stretches the confirmation to the full display width and centres it.
        lp.width = display.getWidth(); //设置宽度
        window.setGravity(Gravity.CENTER);
        confirmDialog.getWindow().setAttributes(lp);
        
        TextView tv = (TextView)confirmDialog.findViewById(R.id.textView1);
        tv.setText("确认删除此图片？");
		// 确认删除
		Button btnConfirm = (Button) confirmDialog.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 删除图片
				mHelper.DelDownLoadInfo(mId);
				// The zip and its unpacked folder go with the row, as on the delete screen.
				new File(DownloadService.DOWNLOAD_PATH, mId + ".zip").delete();
				DeleteDownLoadActivity.deleteDir(new File(getFilesDir(), mId));
				// After the row, zip and folder are removed, a new instance of this screen is
				// started and this one finishes below. The grid the user sees is therefore the new
				// instance's, loaded in its onResume, while the refresh that follows updates only
				// this closing instance.
				DownLoadActivity.this.startActivity(new Intent(DownLoadActivity.this, DownLoadActivity.class));
				getDownLoadList();
				if(mDownloadList.size()==0){
					SharedPreferencesUtils.put(DownLoadActivity.this, "EnableScreen", false);
				}
				if(mAdapter!=null){
					mAdapter.mList = mDownloadList;
					mAdapter.notifyDataSetChanged();
				}else{
					mAdapter = new DownLoadListAdapter(mDownloadList);
					mDowndLoads.setAdapter(mAdapter);
				}
				
				confirmDialog.dismiss();
				DownLoadActivity.this.finish();
			}
		});
		
		// 取消删除
		Button btnCancle = (Button) confirmDialog.findViewById(R.id.btn_cancle);
		btnCancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}

	@Override
	public void setWallpaper(Bitmap bitmap) throws IOException {
		// Only delegates to the platform implementation.
		super.setWallpaper(bitmap);
		
	}
}
