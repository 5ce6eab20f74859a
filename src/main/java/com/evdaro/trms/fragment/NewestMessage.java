/*
 * Shows a paged list of newest messages, fetched as JSON by HTTP GET, in a list that can be pulled
 * at both ends. The page counter field is shared by the refresh listener, getData, getMoreData and
 * onResume. Pull-down sets it to 1 and getData replaces the adapter. Pull-up raises it and
 * getMoreData appends to the current adapter's list. In both fetch methods, a page shorter than
 * mPageSize sets the counter back to 1 and allows only pull-down until the next pull-down restores
 * both ends. Tapping a row opens MessageDetailsActivity with that row's id, thumbnail and name.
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

public class NewestMessage extends Fragment implements OnItemClickListener{
	private List<MessageInfo> list;
	//当前页码
	private int RECOMMEND_CURRENT_PAGE = 1;
	/**
	 * Expected page length: a response with fewer items than this is treated as the last page.
	 */
	private int mPageSize = 10;
	// 网络请求工具
	HttpUtils http = new HttpUtils();
	/**
	 * Filled by ViewUtils.inject in onCreateView from the inflated layout, so these views are null
	 * before that call.
	 */
	@ViewInject(R.id.lv_message)
	private PullToRefreshListView mMessageList;
	@ViewInject(R.id.pb_loading)
	private ProgressBar mLoading;
	private LayoutInflater mInflater;
	/**
	 * Null until the first page arrives; pull-up checks it to choose between loading the first
	 * page and the next one.
	 */
	private ListAdapter mAdapter;

	
	@Override
	/**初始化Fragment*/
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, null);
		ViewUtils.inject(this, view);
		http.configDefaultHttpCacheExpiry(2);
		// BOTH enables pull-down and pull-up; a short page later narrows this to PULL_FROM_START.
		mMessageList.setMode(Mode.BOTH);
		mMessageList
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase refreshView) {
						mMessageList.setMode(Mode.BOTH);
						// Example: after pages 1 to 3 are shown, a pull-down sets the counter to 1
						// and getData replaces all rows with page 1.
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
						// The counter is raised before the request is sent; getMoreData lowers it
						// again on failure, so with page 2 shown a failed request for page 3
						// leaves it at 2.
						RECOMMEND_CURRENT_PAGE++;
						getMoreData(http);
					}
				});

		// The first page is requested 200 ms after the view is returned, and onResume also
		// requests it, so two requests for it can be in flight.
		new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Zero is the only message this handler is sent, by the delayed send below.
				if (msg.what == 0) {
					getData(http);
				}
				return true;
			}
		}).sendEmptyMessageDelayed(0, 200);

		return view;
	};

	/**从服务器上获得数据*/
	private void getData(HttpUtils http) {
		// The URL reads the counter when the request is sent, so callers must set the counter
		// first.
		String url = Constant.messageHost + "?type=new&&page="
				+ RECOMMEND_CURRENT_PAGE;
		// 发送请求
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The fragment may have left its activity before the answer came.
						if (getActivity() == null) {
							return;
						}
						// Stops the pull indicator before parsing, so it also stops when the body
						// is empty.
						mMessageList.onRefreshComplete();
						String json = responseInfo.result;
						list = new ArrayList<MessageInfo>();
						Log.d("json", "" + json);
						if (!TextUtils.isEmpty(json)) {
							try {
								// 解析json字符串
								list = JSON.parseArray(json,
										MessageInfo.class);
								// Example with mPageSize 10: a page of 7 items resets the counter
								// to 1 and turns pull-up off; a full page of 10 keeps both ends.
								if (list.size() == 0 || list.size() < mPageSize) {
									RECOMMEND_CURRENT_PAGE = 1;
									mMessageList.setMode(Mode.PULL_FROM_START);
								}
								//关联数据到界面
								mAdapter = new ListAdapter(
										getActivity(), list);
								// A new adapter replaces the list contents rather than adding to
								// them.
								mMessageList.setAdapter(mAdapter);
								//隐藏进度条
								mLoading.setVisibility(View.GONE);
								//显示列表
								mMessageList.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								// A parse failure is logged and shown as a failed load.
								e.printStackTrace();
								Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null) {
							return;
						}
						// Completing the refresh here keeps the indicator from spinning after a
						// failed request.
						mMessageList.onRefreshComplete();
						Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**加载更多消息*/
	private void getMoreData(HttpUtils http) {
		String url = Constant.messageHost + "?type=new&&page="
				+ RECOMMEND_CURRENT_PAGE;
		// Only reached from pull-up once mAdapter exists, so the append below has an adapter to
		// write into.
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mMessageList.onRefreshComplete();
						String json = responseInfo.result;
						List<MessageInfo> morelist = new ArrayList<MessageInfo>();
						Log.d("json", "" + json);
						if (!TextUtils.isEmpty(json)) {
							morelist = JSON.parseArray(json, MessageInfo.class);
							if (morelist.size() == 0
									|| morelist.size() < mPageSize) {
								RECOMMEND_CURRENT_PAGE = 1;
								mMessageList.setMode(Mode.PULL_FROM_START);
							}
							//每加载一页，自动滑动到新加载的数据处
							int scroollNumber = mAdapter.mList.size() + 1;
							// The scroll target is the old row count plus one, taken before the
							// append; for example, with 10 rows shown it scrolls to position 11.
							mAdapter.mList.addAll(morelist);
							mAdapter.notifyDataSetChanged();
							mMessageList.getRefreshableView()
									.smoothScrollToPosition(scroollNumber);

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
						Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
					}
				});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Coming back shows the first page again, and pull-up goes on from there.
		RECOMMEND_CURRENT_PAGE = 1;
		// A separate page 1 request with its own callback: unlike getData, it leaves the pull mode
		// as it is, does not hide the progress bar, and builds an adapter even from an empty body,
		// which shows an empty list.
		String url = Constant.messageHost + "?type=new&&page="
				+ RECOMMEND_CURRENT_PAGE;
		Log.e("url", ""+url);
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null) {
							return;
						}
						mMessageList.onRefreshComplete();
						String json = responseInfo.result;
						list = new ArrayList<MessageInfo>();
						Log.e("json", "" + json);
						if (!TextUtils.isEmpty(json)) {
							// 解析json字符串
							list = JSON.parseArray(json, MessageInfo.class);			
						}
						mAdapter = new ListAdapter(
								getActivity(), list);
						mMessageList.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Registered here because mMessageList is injected in onCreateView, which runs before this
		// method.
		mMessageList.setOnItemClickListener(this);
	}
	/**点击事件*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), MessageDetailsActivity.class);
		// The item comes from the parent at the tapped position; the id extra is the row id the
		// list passes to this listener, sent as a string.
		MessageInfo item = (MessageInfo) parent.getItemAtPosition(position);
		intent.putExtra("id", String.valueOf(id));
		intent.putExtra("thumb", item.thumb);
		intent.putExtra("messname", item.name);
		startActivity(intent);
	}
}
