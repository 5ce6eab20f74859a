/*
 * Shows a grid of items fetched page by page as JSON from a server. Pull-down reloads page one,
 * and pull-up appends the next page. onCreateView injects the views, wires the refresh listener
 * and schedules the first getData. onViewCreated prepares the image loader, screen width and
 * inflater that the adapter's getView later relies on. getData swaps in a fresh adapter, while
 * getMoreData appends to the existing adapter's list. A page with fewer than mPageSize rows is
 * treated as the last: the page counter goes back to 1 and pull-up is turned off until a pull-down
 * restores both modes.
 */
package com.evdaro.trms.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.activity.ScreenDetailsActivity;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.PapersInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 全站明星 class:StarsFragment
 *
 */
public class StarsFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Filled in by ViewUtils.inject in onCreateView, so it is null before that call.
	 */
	@ViewInject(R.id.grid_papers)
	private PullToRefreshGridView mPullToRefreshGridView;
	/**
	 * Inner GridView of the pull-to-refresh wrapper; the adapter and the item click listener are
	 * set on it, not on the wrapper.
	 */
	private GridView mPapers;

	@ViewInject(R.id.progress_bar)
	private ProgressBar mProgressBar;

	private LayoutInflater mInflater;
	private BitmapUtils mBitmapUtils;
	private int mScreenW;
	private int mScreenH;
	/**
	 * Page number sent in the query, starting at 1. It is raised before a pull-up request, lowered
	 * again if that request fails, and reset to 1 on pull-down or when a short page arrives.
	 */
	private int RECOMMEND_CURRENT_PAGE = 1;
	/**
	 * Rows in a full page; it is never sent to the server, only compared with the size of each
	 * response to detect the last page.
	 */
	private int mPageSize = 12;

	private PapersAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recommend, null);
		ViewUtils.inject(this, view);

		// BOTH allows pull-down and pull-up; after the last page the callbacks narrow it to
		// PULL_FROM_START.
		mPullToRefreshGridView.setMode(Mode.BOTH);
		mPullToRefreshGridView.setScrollingWhileRefreshingEnabled(true);
		mPapers = mPullToRefreshGridView.getRefreshableView();

		// A single HttpUtils is shared by the first load and every later pull.
		final HttpUtils http = new HttpUtils();

		mPullToRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Restores pull-up, which an earlier short page may have switched off.
						mPullToRefreshGridView.setMode(Mode.BOTH);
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
						// Advanced before the request so getMoreData's URL names the next page;
						// after page 1 it asks for page=2.
						RECOMMEND_CURRENT_PAGE++;
						getMoreData(http);
					}
				});

		// Sends the first load as a delayed message with what 0, so it runs on the main thread
		// about 200 ms after onCreateView returns. By then onViewCreated has set up the inflater
		// and bitmap loader that the cells need.
		Handler handler = new Handler(new Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					getData(http);
				}
				return true;
			}
		});
		handler.sendEmptyMessageDelayed(0, 200);
		return view;
	}

	/**
	 * 下拉时加载数据
	 * 
	 * @param http
	 */
	private void getData(final HttpUtils http) {
		// Built the same way in getMoreData, so both requests differ only in the current page
		// value.
		String url = Constant.papersHost + "?type=star&&page="
				+ RECOMMEND_CURRENT_PAGE;
		Log.d("url", url + "");
		http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Ends the refresh spinner even when the body turns out to be empty.
				mPullToRefreshGridView.onRefreshComplete();
				String json = responseInfo.result;
				List<PapersInfo> list = new ArrayList<PapersInfo>();
				Log.d("json", json + "");
				// An empty body keeps the current grid and progress bar as they are.
				if (!TextUtils.isEmpty(json)) {
					list = JSON.parseArray(json, PapersInfo.class);
					// With mPageSize 12, a response of 12 rows keeps both modes, while 7 or 0 rows
					// marks the last page.
					if (list.size() == 0 || list.size() < mPageSize) {
						RECOMMEND_CURRENT_PAGE = 1;
						mPullToRefreshGridView.setMode(Mode.PULL_FROM_START);
					}
					// A new adapter replaces whatever was shown, so a pull-down drops any appended
					// pages; it also makes mAdapter non-null, which onPullUpToRefresh checks.
					mAdapter = new PapersAdapter(list);
					mPapers.setAdapter(mAdapter);
					// The progress bar gives way to the grid only after the first non-empty
					// response.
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
				Toast.makeText(getActivity(),"加载数据失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 上拉时添加数据
	 * 
	 * @param http
	 */
	private void getMoreData(final HttpUtils http) {
		String url = Constant.papersHost + "?type=star&&page="
				+ RECOMMEND_CURRENT_PAGE;
		Log.d("url", url + "");
		http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				mPullToRefreshGridView.onRefreshComplete();
				String json = responseInfo.result;
				List<PapersInfo> list = new ArrayList<PapersInfo>();
				Log.d("json", json + "");
				if (!TextUtils.isEmpty(json)) {
					// Same last-page rule as getData, applied to the appended page.
					list = JSON.parseArray(json, PapersInfo.class);
					if (list.size() == 0 || list.size() < mPageSize) {
						RECOMMEND_CURRENT_PAGE = 1;
						mPullToRefreshGridView.setMode(Mode.PULL_FROM_START);
					}
					// Old row count plus one: with 12 rows shown, it scrolls to position 13, the
					// second of the new rows.
					int scrooToNumber = mAdapter.mList.size() + 1;
					// Appends to the adapter's own list in place, so the adapter must already
					// exist; notifyDataSetChanged then redraws the grid.
					mAdapter.mList.addAll(list);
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
				Toast.makeText(getActivity(),"加载数据失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Screen width read here is later split across three columns in getView.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Images are cached in a trmsCache folder at the root of external storage.
		mBitmapUtils = new BitmapUtils(getActivity(), Environment
				.getExternalStorageDirectory().getPath() + "/trmsCache");
		BitmapDisplayConfig mBitmapDisplayConfig = new BitmapDisplayConfig();
		// The same default drawable shows while an image loads and when it fails.
		mBitmapDisplayConfig.setLoadFailedDrawable(getResources().getDrawable(
				R.drawable.img_default));
		mBitmapDisplayConfig.setLoadingDrawable(getResources().getDrawable(
				R.drawable.img_default));
		// The configure calls return the loader itself, which is stored back into the field.
		mBitmapUtils = mBitmapUtils.configDefaultDisplayConfig(
				mBitmapDisplayConfig).configDiskCacheEnabled(true);

		mScreenW = dm.widthPixels;
		mScreenH = dm.heightPixels;
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Set on the inner GridView so click positions index straight into the adapter's list.
		mPapers.setOnItemClickListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(),
				ScreenDetailsActivity.class);
		// getItemId parses the item's id into a number; it goes back into a string for the "id"
		// extra.
		intent.putExtra("id", String.valueOf(mAdapter.getItemId(position)));
		startActivity(intent);
	}

	/**
	 * Holds the list by reference; getMoreData appends to mList directly and then notifies.
	 */
	class PapersAdapter extends BaseAdapter {
		private List<PapersInfo> mList;

		public PapersAdapter(List<PapersInfo> list2) {
			mList = list2;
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
			// Integer.valueOf throws NumberFormatException for a non-numeric id string.
			return Integer.valueOf(mList.get(position).id);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A recycled convertView carries its ViewHolder in its tag, so child lookups and
			// sizing happen only when a cell is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_recommend, null);
				holder = new ViewHolder();

				holder.mIv_papers = (ImageView) convertView
						.findViewById(R.id.iv_papers);
				holder.mIv_multi = (ImageView) convertView
						.findViewById(R.id.iv_multi);
				
				// Cell image is a third of the screen width less 20 px, and 1.5 times as tall: on
				// a 1080 px screen, w = 353 and h = 529.
				int w = (mScreenW - 20) / 3;
				int h = w * 15 / 10;
				ViewGroup.LayoutParams para = holder.mIv_papers
						.getLayoutParams();
				para.width = w;
				para.height = h;
				holder.mIv_papers.setLayoutParams(para);
				holder.mTv_papername = (TextView) convertView
						.findViewById(R.id.tv_papername);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PapersInfo info = mList.get(position);
			// A null field skips its update, so a recycled cell keeps the image or text it showed
			// before.
			if (info.thumb != null) {
				mBitmapUtils.display(holder.mIv_papers, info.thumb);
			}
			if (info.name != null) {
				holder.mTv_papername.setText(info.name);
			}
			if (info.pic_num != null) {
				// A count of 1 hides the multi-image marker while keeping its space; any other
				// count shows it, and a non-numeric value throws.
				if (Integer.valueOf(info.pic_num) == 1) {
					holder.mIv_multi.setVisibility(View.INVISIBLE);
				} else {
					holder.mIv_multi.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches the three child views of one cell.
	 */
	public static class ViewHolder {
		ImageView mIv_papers;
		ImageView mIv_multi;
		TextView mTv_papername;
	}
}
