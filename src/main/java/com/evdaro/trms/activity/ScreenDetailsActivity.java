/*
 * Shows one wallpaper collection and starts its download. The details GET fills mScreenInfo, which
 * the download button needs, so a tap does nothing until the reply arrives. A tap starts
 * DownloadService with the whole ScreenInfo, unless DataHelper already holds that collection. The
 * receiver is registered in onCreate and removed in onDestroy, and it shows the broadcast progress
 * whose id matches this screen.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.DownloadService;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.DownloadChildInfo;
import com.evdaro.trms.entity.ScreenInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.List;

/**
 * A wallpaper's details (extra "id", and "thumb" from a push): name, picture, size and download
 * count. Its button downloads the collection through DownloadService and shows the progress.
 */
public class ScreenDetailsActivity extends Activity implements View.OnClickListener {
	@ViewInject(R.id.tv_name)
	private TextView mName;
	@ViewInject(R.id.iv_pic)
	private ImageView mPicture;
	@ViewInject(R.id.tv_size)
	private TextView mSize;
	@ViewInject(R.id.tv_downloadnum)
	private TextView mDownloadNum;
	@ViewInject(R.id.btn_download)
	private Button mBtnDownload;
	@ViewInject(R.id.tv_progress)
	private TextView mProgress;

	/**
	 * The id from the "id" extra. It is used for the details request and to pick this wallpaper's
	 * broadcasts out of all the downloads.
	 */
	private String mId;
	/**
	 * Null until the details reply is parsed, and onClick returns early while it is null.
	 */
	private ScreenInfo mScreenInfo;
	private BitmapUtils mBitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screendetails);
		ViewUtils.inject(this);
		TrmsApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		mBitmapUtils = new BitmapUtils(this);
		mId = getIntent().getStringExtra("id");
		String thumb = getIntent().getStringExtra("thumb");
		if (thumb != null) {
			mBitmapUtils.display(mPicture, thumb);
		}
		mBtnDownload.setOnClickListener(this);

		// The receiver is registered here and unregistered in onDestroy, so progress is shown for
		// the screen's whole life, even while it is paused. The receiver field is already set at
		// this point, because field initialisers run before onCreate.
		IntentFilter filter = new IntentFilter(DownloadService.ACTION_UPDATE);
		filter.addAction(DownloadService.ACTION_FINISH);
		registerReceiver(mDownloadReceiver, filter);

		new HttpUtils().send(HttpRequest.HttpMethod.GET, Constant.screenDetailsHost + "?id=" + mId,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (TextUtils.isEmpty(responseInfo.result)) {
							return;
						}
						mScreenInfo = JSON.parseObject(responseInfo.result, ScreenInfo.class);
						mName.setText(mScreenInfo.name);
						mSize.setText("大小：" + mScreenInfo.filesize);
						mDownloadNum.setText("下载：" + mScreenInfo.download_num + "次");
						// list is JSON text inside the reply and is parsed separately. Its first
						// picture, when there is one, replaces the pushed thumbnail.
						List<DownloadChildInfo> pictures = JSON.parseArray(mScreenInfo.list, DownloadChildInfo.class);
						if (pictures != null && pictures.size() > 0) {
							mBitmapUtils.display(mPicture, pictures.get(0).pic);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(ScreenDetailsActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mDownloadReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (mScreenInfo == null) {
			return;
		}
		// A collection that is already downloaded is refused with a toast instead of being
		// downloaded a second time.
		if (DataHelper.getInstance(this).checkExists(mScreenInfo.id)) {
			Toast.makeText(this, "该壁纸已下载", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, DownloadService.class);
		intent.setAction(DownloadService.ACTION_START);
		// putExtra with an object compiles only when ScreenInfo is Serializable or Parcelable.
		intent.putExtra("screenInfo", mScreenInfo);
		startService(intent);
		// Disabling the button keeps a second tap from starting the same download. Nothing on this
		// screen enables it again, not even the finish broadcast.
		mBtnDownload.setEnabled(false);
		mProgress.setText("开始下载");
	}

	/**
	 * DownloadTask's progress and end, for this wallpaper only.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other wallpapers are ignored. TextUtils.equals also accepts a null id
			// on either side.
			if (!TextUtils.equals(mId, intent.getStringExtra("id"))) {
				return;
			}
			if (DownloadService.ACTION_UPDATE.equals(intent.getAction())) {
				// finished is read as a percentage and defaults to 0. For example, 45 is shown as
				// 已下载45%.
				mProgress.setText("已下载" + intent.getIntExtra("finished", 0) + "%");
			} else {
				// Any other action that gets this far can only be ACTION_FINISH, the one other
				// action in the filter.
				mProgress.setText("下载完成");
			}
		}
	};
}
