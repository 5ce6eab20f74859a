/*
 * Shows TV wallpapers in a three-column pull-to-refresh grid, fetched page by page from the papers
 * endpoint and parsed by fastjson into PapersInfo items. A delayed first load and each pull-down
 * call getData, which replaces the adapter. Pull-up advances the shared page counter and calls
 * getMoreData, which appends to the adapter's list and stops paging on a short page. onViewCreated
 * prepares the cached image loader, the screen width and the inflater that PapersAdapter needs to
 * draw cells. A tap opens the detail screen with the item's id.
 */
package com.evdaro.trms.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.activity.ScreenDetailsActivity;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.PapersInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 电视壁纸列表
 */
public class HotTvFragment extends Fragment implements OnItemClickListener {
	@ViewInject(R.id.grid_papers)
	private PullToRefreshGridView mPullToRefreshGridView;
	@ViewInject(R.id.progress_bar)
	private ProgressBar mProgressBar;

	/**
	 * Created in onViewCreated with a disk cache and one default picture for loading and for
	 * failure; every cell image goes through it.
	 */
	BitmapUtils mBitmapUtils;

	private GridView mPapers;

	/**
	 * Null until a first page loads, and pull-up checks it to choose between a first load and
	 * appending.
	 */
	private PapersAdapter mAdapter;

	private LayoutInflater mInflater;

	/**
	 * Screen width in pixels, from which each cell's size is computed.
	 */
	private int mScreenW;

	private int mScreenH;

	/**
	 * Next page to request, starting at 1. Pull-down resets it, pull-up raises it, a failed
	 * pull-up lowers it and a short page returns it to 1.
	 */
	private int RECOMMEND_CURRENT_PAGE = 1;
	/**
	 * A getMoreData page with fewer items than this is treated as the last.
	 */
	private int mPageSize = 12;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recommend, null);
		ViewUtils.inject(this, view);
		mPullToRefreshGridView.setMode(Mode.BOTH);
		mPullToRefreshGridView.setScrollingWhileRefreshingEnabled(true);
		mPapers = mPullToRefreshGridView.getRefreshableView();
		final HttpUtils http = new HttpUtils();

		mPullToRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Turns pull-up back on in case a short page turned it off.
						mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
						RECOMMEND_CURRENT_PAGE = 1;
						getData(http);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Before any page is shown, pull-up loads the first one.
						if (mAdapter == null) {
							getData(http);
							return;
						}
						RECOMMEND_CURRENT_PAGE++;
						getMoreData(http);
					}
				});
		// The first page is requested 200 ms after the view is built, through a handler on the
		// calling thread, rather than at once.
		new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					getData(http);
				}
				return true;
			}
		}).sendEmptyMessageDelayed(0, 200);
		return view;
	}

	private void getData(HttpUtils http) {
		String url = Constant.papersHost + "?type=tv&&page="
				+ RECOMMEND_CURRENT_PAGE;
		Log.d("url", "" + url);
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mPullToRefreshGridView.onRefreshComplete();
						String json = responseInfo.result;
						List<PapersInfo> data = new ArrayList<PapersInfo>();
						Log.d("json", "" + json);
						// Unlike getMoreData, this path keeps pull-up on after a short first page,
						// so the next pull-up asks for page 2.
						if (!TextUtils.isEmpty(json)) {
							data = JSON.parseArray(json, PapersInfo.class);
							// The new adapter holds the freshly parsed list, so pull-down discards
							// everything appended before.
							mAdapter = new PapersAdapter(data);
							mPapers.setAdapter(mAdapter);
							// The spinner is hidden and the grid shown only after a non-empty
							// body; an empty or null body leaves the spinner up.
							mProgressBar.setVisibility(View.GONE);
							mPullToRefreshGridView.setVisibility(View.VISIBLE);

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The fragment may have left its activity before the answer came.
						if (getActivity() == null) {
							return;
						}
						mPullToRefreshGridView.onRefreshComplete();
						Toast.makeText(getActivity(), "加载数据失败",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void getMoreData(HttpUtils http) {
		String url = Constant.papersHost + "?type=tv&&page="
				+ RECOMMEND_CURRENT_PAGE;
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mPullToRefreshGridView.onRefreshComplete();
						String json = responseInfo.result;
						List<PapersInfo> data = new ArrayList<PapersInfo>();
						Log.d("json", "" + json);
						if (!TextUtils.isEmpty(json)) {
							data = JSON.parseArray(json, PapersInfo.class);
							// For example, 5 items against 12 puts the counter back to 1 and
							// leaves only pull-down enabled.
							if (data.size() == 0 || data.size() < mPageSize) {
								RECOMMEND_CURRENT_PAGE = 1;
								mPullToRefreshGridView.setMode(Mode.PULL_FROM_START);
							}
							// One past the old count: with 12 cells shown, the grid scrolls toward
							// position 13, the second new item.
							int scrooToNumber = mAdapter.mList.size() + 1;
							// Appends to the very list the adapter draws from; the outer class
							// reaches this private field of the inner class directly.
							mAdapter.mList.addAll(data);
							mAdapter.notifyDataSetChanged();
							mPapers.smoothScrollToPosition(scrooToNumber);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null) {
							return;
						}
						// The failed page is asked for again on the next pull-up.
						RECOMMEND_CURRENT_PAGE--;
						mPullToRefreshGridView.onRefreshComplete();
						Toast.makeText(getActivity(), "加载数据失败",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Images are cached under trmsCache on external storage, and the config below becomes the
		// default for display calls.
		mBitmapUtils = new BitmapUtils(getActivity(), Environment
				.getExternalStorageDirectory().getPath() + "/trmsCache");
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadFailedDrawable(getResources().getDrawable(
				R.drawable.img_default));
		config.setLoadingDrawable(getResources().getDrawable(
				R.drawable.img_default));
		mBitmapUtils = mBitmapUtils.configDefaultDisplayConfig(config)
				.configDiskCacheEnabled(true);
		mScreenW = dm.widthPixels;
		mScreenH = dm.heightPixels;
		// Used by PapersAdapter.getView; it is set here, before the delayed first load can create
		// an adapter.
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mPapers.setOnItemClickListener(this);
	}

	class PapersAdapter extends BaseAdapter {
		/**
		 * Replaced by the constructor argument, so the adapter reads and grows the caller's list
		 * itself.
		 */
		private List<PapersInfo> mList = new ArrayList<PapersInfo>();

		public PapersAdapter(List<PapersInfo> list) {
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
			// The item id must be a decimal integer string; a null or non-numeric id makes
			// Integer.valueOf throw NumberFormatException.
			return Integer.valueOf(mList.get(position).id);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Fresh cells are inflated and sized once, and recycled cells keep the size and holder
			// set here.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_recommend, null);
				holder = new ViewHolder();
				holder.mIv_papers = (ImageView) convertView
						.findViewById(R.id.iv_papers);
				// 每行三列，宽高比 2:3
				int w = (mScreenW - 20) / 3;
				int h = w * 15 / 10;
				ViewGroup.LayoutParams para = holder.mIv_papers
						.getLayoutParams();
				para.width = w;
				para.height = h;
				holder.mIv_papers.setLayoutParams(para);

				holder.mTv_papername = (TextView) convertView
						.findViewById(R.id.tv_papername);
				holder.mIv_multi = (ImageView) convertView
						.findViewById(R.id.iv_multi);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			PapersInfo info = mList.get(position);
			// A null thumb or name skips the update, so a recycled cell keeps the previous item's
			// image or title.
			if (info.thumb != null)
				mBitmapUtils.display(holder.mIv_papers, info.thumb);
			if (info.name != null)
				holder.mTv_papername.setText(info.name);
			if (info.pic_num != null) {
				// A count of exactly 1 hides mIv_multi but keeps its space; any other count shows
				// it. A non-numeric count throws NumberFormatException.
				if (Integer.valueOf(info.pic_num) == 1)
					holder.mIv_multi.setVisibility(View.INVISIBLE);
				else
					holder.mIv_multi.setVisibility(View.VISIBLE);

			}
			return convertView;
		}
	}

	/**
	 * Keeps a cell's three views in its tag so that reuse skips findViewById.
	 */
	public static class ViewHolder {
		ImageView mIv_papers;
		TextView mTv_papername;
		ImageView mIv_multi;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), ScreenDetailsActivity.class);
		// Grid positions index mList directly, so the adapter's numeric id for this position is
		// the tapped item's id.
		intent.putExtra("id", String.valueOf(mAdapter.getItemId(position)));
		startActivity(intent);
	}

}
