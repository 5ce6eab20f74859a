/*
 * Shows the hot news list in a pull-to-refresh list, fetched page by page from the message
 * endpoint and parsed by fastjson into MessageInfo rows. getData loads a page and replaces the
 * adapter, getMoreData appends the next page to it, and onResume reloads page 1 whenever the
 * fragment returns. All three share one HttpUtils and the page counter. Pull-down resets the
 * counter, pull-up advances it, a short page resets it and a failed pull-up steps it back. Tapping
 * a row opens the detail screen with that row's id, thumbnail and name.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.MessageInfo;

import java.util.ArrayList;
import java.util.List;

public class HotMessage extends Fragment implements OnItemClickListener {
	/**
	 * Null until a page arrives, and pull-up uses that to choose between a first load and
	 * appending. getData and onResume replace it, and getMoreData appends to its list.
	 */
	private ListAdapter mAdapter;

	private LayoutInflater mInflater;

	@ViewInject(R.id.lv_message)
	private PullToRefreshListView mMessageList;

	@ViewInject(R.id.pb_loading)
	private ProgressBar mLoading;

	/**
	 * Page the next request asks for, starting at 1, shared by getData, getMoreData and onResume.
	 */
	private int RECOMMEND_CURRENT_PAGE = 1;
	/**
	 * A page with fewer rows than this is taken as the last one.
	 */
	private int mPageSize = 10;
	HttpUtils http = new HttpUtils();
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, null);
		ViewUtils.inject(this, view);
		getData(http);//刚初始化fragment，但是如果不是onscreen这个方法也会被调用
		mMessageList.setMode(Mode.BOTH);
		mMessageList.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase refreshView) {
				// Restore pull-up, which an earlier short page may have turned off.
				mMessageList.setMode(Mode.BOTH);
				// Only the counter is reset here; getData then replaces the adapter, so rows
				// appended earlier vanish on reload.
				RECOMMEND_CURRENT_PAGE = 1;
				getData(http);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase refreshView) {
				// Before any page is shown, pull-up loads the first one.
				if (mAdapter == null) {
					getData(http);
					return;
				}
				// Raised before the request so getMoreData builds its query from the new page; its
				// failure path lowers it again.
				RECOMMEND_CURRENT_PAGE++;
				getMoreData(http);
			}
		});
		// The handler runs on the thread that called onCreateView and repeats the page-1 load 200
		// ms later. With the direct call above and onResume, page 1 is requested three times, and
		// the last answer to arrive sets the list.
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

		String url = Constant.messageHost + "?type=hot&&page="
				+ RECOMMEND_CURRENT_PAGE;
		Log.d("url", "" + url);
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The fragment may have left its activity before the answer came.
						if (getActivity() == null) {
							return;
						}
						// Ends the pull animation before looking at the body, so an empty answer
						// still releases the refresh header.
						mMessageList.onRefreshComplete();
						String json = responseInfo.result;
						List<MessageInfo> data = new ArrayList<MessageInfo>();
						Log.d("json", "" + json);
						// An empty or null body leaves the adapter, spinner and list visibility as
						// they were.
						if (!TextUtils.isEmpty(json)) {
							data = JSON.parseArray(json, MessageInfo.class);
							// A short page is the last: for example, 7 rows against 10 puts the
							// counter back to 1 and leaves only pull-down enabled.
							if (data.size() == 0 || data.size() < mPageSize) {
								RECOMMEND_CURRENT_PAGE = 1;
								mMessageList.setMode(Mode.PULL_FROM_START);//加载无更多数据
							}
							// Replaces rather than appends, so the list then holds only this page.
							mAdapter = new ListAdapter(getActivity(), data);
							mMessageList.setAdapter(mAdapter);
							mLoading.setVisibility(View.GONE);
							mMessageList.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null) {
							return;
						}
						mMessageList.onRefreshComplete();
						Toast.makeText(getActivity(), "加载数据失败",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void getMoreData(HttpUtils http) {

		String url = Constant.messageHost + "?type=hot&&page="
				+ RECOMMEND_CURRENT_PAGE;
		Log.d("url", "" + url);
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mMessageList.onRefreshComplete();
						String json = responseInfo.result;
						List<MessageInfo> data = new ArrayList<MessageInfo>();
						Log.d("json", "" + json);
						if (!TextUtils.isEmpty(json)) {
							data = JSON.parseArray(json, MessageInfo.class);
							// Same last-page rule as getData, but the short page's rows are still
							// appended below.
							if (data.size() == 0 || data.size() < mPageSize) {
								RECOMMEND_CURRENT_PAGE = 1;
								mMessageList.setMode(Mode.PULL_FROM_START);//加载无更多数据
								
							}
							// One past the old row count: with 10 rows shown, the list scrolls
							// toward position 11 to bring the new rows into view.
							int scroollNumber = mAdapter.mList.size() + 1;
							// Grows the adapter's own list in place and notifies it, so the new
							// rows appear without replacing the adapter.
							mAdapter.mList.addAll(data);
							mAdapter.notifyDataSetChanged();
							mMessageList.getRefreshableView().smoothScrollToPosition(scroollNumber);
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null) {
							return;
						}
						// The failed page is asked for again on the next pull-up.
						RECOMMEND_CURRENT_PAGE--;
						mMessageList.onRefreshComplete();
						Toast.makeText(getActivity(), "加载数据失败",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mMessageList.setOnItemClickListener(this);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Coming back shows the first page again, and pull-up goes on from there.
		RECOMMEND_CURRENT_PAGE = 1;
		String url = Constant.messageHost + "?type=hot&&page="
				+ RECOMMEND_CURRENT_PAGE;
		Log.d("url", "" + url);
		// Unlike getData, this load ends no pull animation, hides no spinner and leaves the pull
		// mode as it was.
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null) {
							return;
						}
						String json = responseInfo.result;
						List<MessageInfo> data = new ArrayList<MessageInfo>();
						Log.d("json", "" + json);
						if (!TextUtils.isEmpty(json)) {
							data = JSON.parseArray(json, MessageInfo.class);
						}
						// The adapter is rebuilt even from an empty or null body, so a blank
						// answer clears the list to zero rows.
						mAdapter = new ListAdapter(getActivity(), data);
						mMessageList.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(), "加载数据失败",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), MessageDetailsActivity.class);
		MessageInfo info = (MessageInfo) parent.getItemAtPosition(position);
		
		// The id extra is the row id the list reports for this position, sent as text; the
		// thumbnail and name come from the tapped item.
		intent.putExtra("id", String.valueOf(id));
		intent.putExtra("thumb", info.thumb);
		intent.putExtra("messname", info.name);
		startActivity(intent);
	}

	
}
