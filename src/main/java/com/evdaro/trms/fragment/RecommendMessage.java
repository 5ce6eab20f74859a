/*
 * Shows recommended messages in a pull-to-refresh list, paged from an HTTP endpoint, and opens a
 * detail screen when a row is tapped. Every request joins the screen ids of the collections
 * returned by mHelper into one comma-separated parameter, falling back to the saved screenId
 * preference, and adds the current page number. getData and onResume replace the adapter with a
 * fresh list, while getMoreData appends to the adapter an earlier load left behind. The page
 * counter and the list mode are shared by the refresh listener, the delayed load and all response
 * callbacks.
 */
package com.evdaro.trms.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.activity.MessageDetailsActivity;
import com.evdaro.trms.adapter.ListAdapter;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.MessageInfo;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class RecommendMessage extends Fragment implements AdapterView.OnItemClickListener {

	private LayoutInflater mInflater;
	@ViewInject(R.id.pb_loading)
	private ProgressBar mLoading;
	@ViewInject(R.id.lv_message)
	private PullToRefreshListView mMessages;
	/**
	 * Set by the first successful load; pull-up checks it for null to choose between a first load
	 * and appending a page.
	 */
	private ListAdapter mAdapter;

	/**
	 * Page number sent as page=, counted from 1. Pull-up raises it before the request, a failed
	 * append lowers it back, and pull-down, a short page and onResume return it to 1.
	 */
	private int RECOMMEND_CURRENT_PAGE = 1;
	/**
	 * Only compared with the size of each reply to detect the last page; these URLs do not send
	 * it.
	 */
	private int mPageSize = 10;
	/**
	 * One client serves every request this fragment makes.
	 */
	HttpUtils http = new HttpUtils();
	private DataHelper mHelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, null);
		// Fills the @ViewInject fields from the inflated view, so mLoading and mMessages are null
		// until this runs.
		ViewUtils.inject(this, view);

		// Must be set before getData, which reads the collection list from it.
		mHelper = DataHelper.getInstance(getActivity());
		// Starts a load at once; the handler below calls getData again 200 ms later for the same
		// page counter.
		getData(http); // 加载数据

		mMessages.setMode(PullToRefreshBase.Mode.BOTH); // 可以上拉加载，下拉刷新
		mMessages.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// A short page may have switched the list to PULL_FROM_START, so pulling down
				// turns pull-up back on.
				mMessages.setMode(PullToRefreshBase.Mode.BOTH);
				RECOMMEND_CURRENT_PAGE = 1;
				getData(http);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Before any page is shown, pull-up loads the first one.
				if (mAdapter == null) {
					getData(http);
					return;
				}
				RECOMMEND_CURRENT_PAGE++;
				getMoreData(http);
			}
		});

		// The Handler is built on the thread running onCreateView, so its callback runs on that
		// thread after the delay.
		new Handler(new android.os.Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Not once the fragment has left its activity, whose settings getData reads.
				if (msg.what == 0 && getActivity() != null) {
					getData(http);
				}
				return true;
			}
		}).sendEmptyMessageDelayed(0, 200);

		return view;
	}

	private void getData(HttpUtils http) {
		// The stored id is used only when mHelper returns no collections; "0" is the default when
		// nothing was saved.
		String screenId = (String) SharedPreferencesUtils.get(getActivity(),
				"screenId", "0");
		
		if (screenId != null) {
			List<ScreenCollection> info = mHelper.GetDownloadInfoList(1);
			Log.d("size", info.size() + "");
			StringBuilder sb = new StringBuilder();
			// Joins ids with commas and none after the last: ids 3, 8 and 12 give "3,8,12".
			for (int i = 0; i < info.size(); i++) {
				if (i + 1 != info.size()) {
					sb.append(info.get(i).screenId);
					sb.append(",");
				} else {
					sb.append(info.get(i).screenId);
				}

			}
			// With no collections the request carries the saved screenId alone, e.g.
			// collection_ids=0&page=1.
			if (TextUtils.isEmpty(sb)) {
				sb.append(screenId);
			}
			String url = Constant.messageHost + "?type=recommend&collection_ids="
					+ sb.toString() + "&page=" + RECOMMEND_CURRENT_PAGE;
			Log.d("url", url+"");
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The fragment may have left its activity before the answer came.
					if (getActivity() == null) {
						return;
					}

					// Ends the pull indicator before the list is rebuilt.
					mMessages.onRefreshComplete();

					String json = responseInfo.result;
					List<MessageInfo> list = new ArrayList<MessageInfo>();

					Log.d("json", json+"");
					if (!TextUtils.isEmpty(json)) {
						list = JSON.parseArray(json, MessageInfo.class);

						// A page shorter than mPageSize (10) is treated as the last one. Pull-up
						// is switched off until the next pull-down.
						if (list.size() == 0 || list.size() < mPageSize) {
							RECOMMEND_CURRENT_PAGE = 1;
							mMessages.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}
					// A new adapter replaces whatever was shown, so a reload discards appended
					// pages; an empty reply body shows an empty list.
					mAdapter = new ListAdapter(getActivity(), list);
					mMessages.setAdapter(mAdapter);
					// The progress bar is hidden only here, so it stays visible until a getData
					// request succeeds.
					mLoading.setVisibility(View.GONE);
					mMessages.setVisibility(View.VISIBLE);

				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (getActivity() == null) {
						return;
					}

					mMessages.onRefreshComplete();
					Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	private void getMoreData(HttpUtils http) {
		String screenId = (String) SharedPreferencesUtils.get(getActivity(),
				"screenId", "0");
		if (screenId != null) {
			List<ScreenCollection> info = mHelper.GetDownloadInfoList(1);
			Log.d("size", info.size() + "");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < info.size(); i++) {
				if (i + 1 != info.size()) {
					sb.append(info.get(i).screenId);
					sb.append(",");
				} else {
					sb.append(info.get(i).screenId);
				}

			}
			if (TextUtils.isEmpty(sb)) {
				sb.append(screenId);
			}

			String url = Constant.messageHost + "?type=recommend&collection_ids="
					+ sb.toString() + "&page=" + RECOMMEND_CURRENT_PAGE;
			Log.d("url", url+"");
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					mMessages.onRefreshComplete();

					String json = responseInfo.result;
					List<MessageInfo> list = new ArrayList<MessageInfo>();
					Log.d("json", json+"");

					if (!TextUtils.isEmpty(json)) {
						list = JSON.parseArray(json, MessageInfo.class);

						// A short final page is still appended. The page counter resets and
						// pull-up is disabled.
						if (list.size() == 0 || list.size() < mPageSize) {
							RECOMMEND_CURRENT_PAGE = 1;
							mMessages.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						int nextIndex = mAdapter.mList.size() + 1;
						for (MessageInfo info : list) {
							// Rows go into the adapter's own list and notifyDataSetChanged redraws
							// them. Example: 10 rows shown, page 2 returns 4, the list grows to 14
							// and the counter goes back to 1.
							mAdapter.mList.add(info);
						}
						mAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (getActivity() == null) {
						return;
					}
					// The failed page is asked for again on the next pull-up.
					RECOMMEND_CURRENT_PAGE--;
					mMessages.onRefreshComplete();
					Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Rows open MessageDetailsActivity through onItemClick.
		mMessages.setOnItemClickListener(this);
	}

	/**
	 * On every resume, this request sends the collections' screenId values as screen_id, as
	 * getData sends them as collection_ids.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Coming back shows the first page again, and pull-up goes on from there.
		RECOMMEND_CURRENT_PAGE = 1;
		String screenId = (String) SharedPreferencesUtils.get(getActivity(),
				"screenId", "0");
		// Builds the same comma-separated id list as getData, with the saved screenId as fallback.
		List<ScreenCollection> info = mHelper.GetDownloadInfoList(1);
		Log.d("size", info.size() + "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < info.size(); i++) {
			if (i + 1 != info.size()) {
				sb.append(info.get(i).screenId);
				sb.append(",");
			} else {
				sb.append(info.get(i).screenId);
			}
		}
		if (TextUtils.isEmpty(sb)) {
			sb.append(screenId);

		}

		String url = Constant.messageHost + "?type=recommend&&screen_id="
				+ sb.toString() + "&&page=" + RECOMMEND_CURRENT_PAGE;
		Log.d("url", url+"");
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (getActivity() == null) {
					return;
				}
				String json = responseInfo.result;
				List<MessageInfo> list = new ArrayList<MessageInfo>();
				Log.d("json", json+"");
				if (!TextUtils.isEmpty(json)) {
					list = JSON.parseArray(json, MessageInfo.class);
				}
				// Replaces the adapter with the first page but, unlike getData, neither ends a
				// refresh, hides the progress bar nor changes the pull mode.
				mAdapter = new ListAdapter(getActivity(), list);
				mMessages.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT)
						.show();
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), MessageDetailsActivity.class);
		// The tapped row's MessageInfo supplies the thumbnail and name; the id extra is the
		// adapter's row id as a string.
		MessageInfo item = (MessageInfo) parent.getItemAtPosition(position);
		intent.putExtra("id", String.valueOf(id));
		intent.putExtra("thumb", item.thumb);
		intent.putExtra("messname", item.name);
		startActivity(intent);
	}
}
