/*
 * Shows recommended messages in a pull-to-refresh list, with icons that open the settings and main
 * screens and rows that open a detail screen. The first page is loaded 200 ms after onViewCreated;
 * pull-down reloads page 1 into a new adapter, and pull-up asks for the next page and appends it
 * to the adapter's list. Each request names the screen ids of the collections returned by mHelper,
 * or the saved screenId when there are none, plus page and limit. The page counter, adapter and
 * list mode are shared by the refresh listener and every response callback.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.activity.MainActivity;
import com.evdaro.trms.activity.MessageDetailsActivity;
import com.evdaro.trms.activity.SettingActivity;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.MessageInfo;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class ScreenInfomationFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	@ViewInject(R.id.lv_messagelist)
	private PullToRefreshListView mMessageList;
	@ViewInject(R.id.iv_settings)
	private ImageView mSettings;
	@ViewInject(R.id.iv_app)
	private ImageView mApp;
	/**
	 * Null until the first load succeeds; pull-up uses that to choose between a first load and an
	 * append.
	 */
	private MessageViewAdapter mAdapter;
	/**
	 * Created in onCreateView and used by the adapter to load row thumbnails.
	 */
	private BitmapUtils bitmapUtils;
	/**
	 * Page sent as page=, starting at 1; raised before each append request, lowered on its
	 * failure, reset on pull-down and on a short page.
	 */
	private int RECOMMEND_CURRENT_PAGE = 1;
	/**
	 * Sent as limit= and compared with each reply's size to detect the last page.
	 */
	private int mPageSize = 10;
	private DataHelper mHelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_messagelist, null);
		// Fills the @ViewInject fields, which onViewCreated then uses.
		ViewUtils.inject(this, view);
		// Must be set before getData, which reads the collection list from it.
		mHelper = DataHelper.getInstance(getActivity());
		bitmapUtils = new BitmapUtils(getActivity());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSettings.setOnClickListener(this);
		mApp.setOnClickListener(this);
		// BOTH lets the list be pulled down to reload and pulled up for more.
		mMessageList.setMode(PullToRefreshBase.Mode.BOTH);
		// Final so the refresh and handler callbacks can share this one client.
		final HttpUtils http = new HttpUtils();
		mMessageList.setOnItemClickListener(this);
		mMessageList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Turns pull-up back on after a short page set PULL_FROM_START.
				mMessageList.setMode(PullToRefreshBase.Mode.BOTH);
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

		// The first page is loaded here, 200 ms after the view is set up, on the thread that
		// created the Handler.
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
	}

	private void getData(HttpUtils http) {
		String screenId = (String) SharedPreferencesUtils.get(getActivity(),
				"screenId", "0");
		List<ScreenCollection> info = mHelper.GetDownloadInfoList(1);
		Log.d("size", info.size() + "");
		StringBuilder sb = new StringBuilder();
		// Comma-joins the ids with no trailing comma: 5 and 9 give "5,9".
		for (int i = 0; i < info.size(); i++) {
			if (i + 1 != info.size()) {
				sb.append(info.get(i).screenId);
				sb.append(",");
			} else {
				sb.append(info.get(i).screenId);
			}

		}
		// With no collections, the saved screenId, or "0" by default, is sent on its own.
		if (TextUtils.isEmpty(sb)) {
			sb.append(screenId);
		}
		// Example: ids "5,9" on page 2 give ?type=recommend&collection_ids=5,9&page=2&limit=10
		// after messageHost.
		String url = Constant.messageHost + "?type=recommend&collection_ids="
				+ sb.toString() + "&page=" + RECOMMEND_CURRENT_PAGE + "&limit="
				+ mPageSize;
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The fragment may have left its activity before the answer came.
				if (getActivity() == null) {
					return;
				}
				mMessageList.onRefreshComplete();

				String json = responseInfo.result;
				ArrayList<MessageInfo> list = new ArrayList<MessageInfo>();
				Log.d("json", "" + json);
				if (!TextUtils.isEmpty(json)) {
					list = (ArrayList<MessageInfo>) JSON.parseArray(json,
							MessageInfo.class);
					Log.d("list.size", "" + list.size());
					// Fewer than 10 items marks the end. Pull-up is disabled until the next
					// pull-down.
					if (list.size() == 0 || list.size() < mPageSize) {
						RECOMMEND_CURRENT_PAGE = 1;
						mMessageList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// A new adapter drops any appended pages; with an empty reply body the old
					// adapter and list stay as they were.
					mAdapter = new MessageViewAdapter(getActivity(), list);
					mMessageList.setAdapter(mAdapter);
					mMessageList.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (getActivity() == null) {
					return;
				}
				if (mMessageList != null) {
					mMessageList.onRefreshComplete();
				}
				Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT)
						.show();

			}
		});
	}

	private void getMoreData(HttpUtils http) {
		String screenId = (String) SharedPreferencesUtils.get(getActivity(),
				"screenId", "0");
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
				+ sb.toString() + "&page=" + RECOMMEND_CURRENT_PAGE + "&limit="
				+ mPageSize;
		Log.d("url", "" + url);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				mMessageList.onRefreshComplete();

				String json = responseInfo.result;
				ArrayList<MessageInfo> list = new ArrayList<MessageInfo>();
				Log.d("json", "" + json);
				if (!TextUtils.isEmpty(json)) {
					list = (ArrayList<MessageInfo>) JSON.parseArray(json,
							MessageInfo.class);
					Log.d("list.size", "" + list.size());
					// A short final page is appended, then the counter returns to 1 and pull-up
					// is switched off.
					if (list.size() == 0 || list.size() < mPageSize) {
						RECOMMEND_CURRENT_PAGE = 1;
						mMessageList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// Appends to the list the adapter draws from; mAdapter is set because pull-up
					// only reaches getMoreData after a load. Example: 10 rows plus a reply of 3
					// gives 13 rows and the counter returns to 1.
					mAdapter.mList.addAll(list);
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
				mMessageList.onRefreshComplete();
				Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), MessageDetailsActivity.class);
		// The row's MessageInfo supplies the thumbnail; the id extra is the row id from getItemId,
		// taken from information_id.
		MessageInfo item = (MessageInfo) parent.getItemAtPosition(position);
		intent.putExtra("id", String.valueOf(id));
		intent.putExtra("thumb", item.thumb);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The settings and app icons each start their own activity; other views are ignored.
		switch (v.getId()) {
		case R.id.iv_settings:
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_app:
			Intent intent2 = new Intent(getActivity(), MainActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws rows from mList, which getMoreData also appends to directly before calling
	 * notifyDataSetChanged.
	 */
	private class MessageViewAdapter extends BaseAdapter {

		private ArrayList<MessageInfo> mList;
		private Context mContext;

		public MessageViewAdapter(Context context, ArrayList<MessageInfo> list) {
			this.mList = list;
			mContext = context;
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
			// The row id comes from information_id and reaches onItemClick as its id argument.
			return Long.valueOf(mList.get(position).information_id);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			// A new row is inflated and bound to a ViewHolder once; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_messagelistview,
						null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MessageInfo info = mList.get(position);
			// Rows without a thumbnail URL hide the image, so a recycled row does not keep showing
			// the previous row's picture.
			if (!TextUtils.isEmpty(info.thumb)) {
				holder.mThumb.setVisibility(View.VISIBLE);
				bitmapUtils.display(holder.mThumb, info.thumb);
			} else {
				holder.mThumb.setVisibility(View.GONE);
			}

			holder.mTitle.setText(info.name);
			holder.mContent.setText(info.summary);
			holder.mPraiseNum.setText(info.praise_num);
			holder.mCommentNum.setText(info.comment_num);
			return convertView;
		}
	}

	/**
	 * Holds one row's views, filled by ViewUtils.inject from the inflated item layout.
	 */
	private class ViewHolder {
		@ViewInject(R.id.iv_thumb)
		private ImageView mThumb;
		@ViewInject(R.id.tv_title)
		private TextView mTitle;
		@ViewInject(R.id.tv_content)
		private TextView mContent;
		@ViewInject(R.id.tv_commentnum)
		private TextView mCommentNum;
		@ViewInject(R.id.tv_praisenum)
		private TextView mPraiseNum;
	}
}
