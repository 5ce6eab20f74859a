/*
 * Shows a three-column grid of hot paper sets fetched page by page as JSON, with pull-down
 * reloading page 1 and pull-up appending the next page. The page counter, the short-page rule and
 * the adapter checks follow the same scheme as the message list, with pages of twelve.
 * PapersAdapter, an inner class, reads mInflater, mBitmapUtils and mScreenW. These are set in
 * onViewCreated, and adapters are built only in request callbacks that start 200 ms after
 * onCreateView. Tapping a cell opens ScreenDetailsActivity with the set's numeric id and its
 * thumbnail.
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
import android.view.ViewGroup.LayoutParams;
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

/**推荐*/
public class RecommendFragment extends Fragment implements OnItemClickListener {
	/**
	 * Page to request next; pull-down sets it to 1, pull-up raises it, and a failed pull-up lowers
	 * it again.
	 */
	private int RECOMMEND_CURRENT_PAGE = 1;
	/**
	 * Page length; a response with fewer items ends paging and turns pull-up off.
	 */
	private int mPageSize = 12;
	/**
	 * Holds the last page parsed by getMoreData; getData parses into its own local list instead.
	 */
	List<PapersInfo> list = new ArrayList<PapersInfo>();

	
	@ViewInject(R.id.grid_papers)
	private PullToRefreshGridView mPullToRefreshGridView;
	/**
	 * The GridView inside the pull-to-refresh wrapper, set in onCreateView; it receives the
	 * adapter and item clicks.
	 */
	private GridView mPapers;
	@ViewInject(R.id.progress_bar)
	private ProgressBar mProgressBar;
	private LayoutInflater mInflater;
	private PapersAdapter mAdapter;
	/**
	 * Created in onViewCreated with a disk cache; getView uses it to load thumbnails into grid
	 * cells.
	 */
	private BitmapUtils mBitmapUtils;
	/**
	 * Screen width in pixels, read in onViewCreated and used by getView to size each cell.
	 */
	private int mScreenW;
	private int mScreenH;
	
	@Override
	/**初始化Fragment*/
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recommend, null);
		ViewUtils.inject(this, view);
		// 默认加载模式
		mPullToRefreshGridView.setMode(Mode.BOTH);
		// 刷新时禁止滚动
		mPullToRefreshGridView.setScrollingWhileRefreshingEnabled(false);
		mPapers = mPullToRefreshGridView.getRefreshableView();
		// One client shared by the refresh listener and the delayed first request through these
		// closures.
		final HttpUtils http = new HttpUtils();
		mPullToRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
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
						// Example: with page 1 shown, pull-up asks for page 2; the first pull-up
						// before any adapter exists loads page 1 instead.
						RECOMMEND_CURRENT_PAGE++;
						getMoreData(http);
					}
				});

		// Requests the first page 200 ms after the view is returned; message zero is the only one
		// sent.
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

	/**从服务器上获得数据*/
	private void getData(HttpUtils http) {
		// The URL reads the counter when the request is sent, so callers set the counter before
		// calling.
		String url = Constant.papersHost + "?type=hot&&page="
				+ RECOMMEND_CURRENT_PAGE;
		// 发送请求
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mPullToRefreshGridView.onRefreshComplete();
						String json = responseInfo.result;
						// This local list shadows the field, so each getData result becomes a
						// fresh adapter of its own.
						List<PapersInfo> list = new ArrayList<PapersInfo>();
						if (!TextUtils.isEmpty(json)) {
							// 解析json字符串
							list = JSON.parseArray(json, PapersInfo.class);
							// Example with mPageSize 12: a page of 5 items resets the counter to 1
							// and leaves only pull-down.
							if (list.size() == 0 || list.size() < mPageSize) {
								RECOMMEND_CURRENT_PAGE = 1;
								mPullToRefreshGridView
										.setMode(Mode.PULL_FROM_START);
							}
							
							// 关联数据到界面
							mAdapter = new PapersAdapter(list);
							// The adapter goes on the inner GridView, which replaces any rows
							// shown before.
							mPapers.setAdapter(mAdapter);
							// 隐藏进度条
							mProgressBar.setVisibility(View.GONE);
							// 显示图组
							mPullToRefreshGridView.setVisibility(View.VISIBLE);
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						// Any exception while finishing the refresh or showing the toast is
						// printed rather than thrown.
						try{
							mPullToRefreshGridView.onRefreshComplete();
							Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
							}catch(Exception e){
								e.printStackTrace();
							}
					}
				});
	}

	/**加载更多图组*/
	private void getMoreData(HttpUtils http) {
		String url = Constant.papersHost + "?type=hot&&page="
				+ RECOMMEND_CURRENT_PAGE;
		Log.d("url",""+url);
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mPullToRefreshGridView.onRefreshComplete();
						String json = responseInfo.result;
						Log.d("json", ""+json);
						if (!TextUtils.isEmpty(json)) {
							// Each extra page overwrites the field; addAll below copies its items
							// into the adapter's own list.
							list = JSON.parseArray(json, PapersInfo.class);
							if (list.size() == 0 || list.size() < mPageSize) {
								RECOMMEND_CURRENT_PAGE = 1;
								mPullToRefreshGridView.setMode(Mode.PULL_FROM_START);
							}
							int i=mAdapter.mList.size() +1;
							mAdapter.mList.addAll(list);
							mAdapter.notifyDataSetChanged();
							// Scrolls the grid 140 pixels over 100 ms so that the newly added
							// cells come into view.
							mPapers.smoothScrollBy(140,100);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The fragment may have left its activity before the answer came.
						if (getActivity() == null) {
							return;
						}
						// The failed page is asked for again on the next pull-up.
						RECOMMEND_CURRENT_PAGE--;
						mPullToRefreshGridView.onRefreshComplete();
						Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	/**初始化图片加载工具和屏幕尺寸*/
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Thumbnails are cached under a trmsCache folder on external storage.
		mBitmapUtils = new BitmapUtils(getActivity(), Environment
				.getExternalStorageDirectory().getPath() + "/trmsCache");
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadFailedDrawable(getResources().getDrawable(
				R.drawable.img_default));
		config.setLoadingDrawable(getResources().getDrawable(
				R.drawable.img_default));
		// Both the loading image and the failure image are img_default for every display call that
		// uses the defaults.
		mBitmapUtils = mBitmapUtils.configDefaultDisplayConfig(config)
				.configDiskCacheEnabled(true);
		DisplayMetrics dm = new DisplayMetrics(); 
		// The default display's metrics give the pixel size that getView divides into three
		// columns.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenW = dm.widthPixels;
		mScreenH = dm.heightPixels;
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Clicks are set on the inner GridView, so positions match the adapter's positions.
		mPapers.setOnItemClickListener(this);
	}

	@Override
	/**点击事件*/
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), ScreenDetailsActivity.class);
		PapersInfo item = (PapersInfo) parent.getItemAtPosition(position);
		// The id is taken from the adapter, which parses the set's id string as an integer.
		intent.putExtra("id", String.valueOf(mAdapter.getItemId(position)));
		Log.d("thumb", "" + item.thumb);
		intent.putExtra("thumb", item.thumb);
		startActivity(intent);
	}

	/**viewholder*/
	public static class ViewHolder {
		/**
		 * Kept in each cell's tag so a recycled cell skips the findViewById lookups.
		 */
		ImageView mIv_papers;
		ImageView mIv_multi;
		TextView mTv_papername; 
	}

	/**图组适配器*/
	class PapersAdapter extends BaseAdapter {

		/**
		 * The list passed in, used as given: getMoreData appends to it and getView reads from it.
		 */
		private List<PapersInfo> mList;
		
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
			// The id field is a string; Integer.valueOf throws NumberFormatException if it is not
			// a whole number.
			return Integer.valueOf(mList.get(position).id);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// A new cell is inflated only when there is no recycled view to reuse.
				convertView = mInflater.inflate(R.layout.item_recommend, null);
				holder = new ViewHolder();
				holder.mIv_papers = (ImageView) convertView
						.findViewById(R.id.iv_papers);
				holder.mIv_multi = (ImageView) convertView
						.findViewById(R.id.iv_multi);
				// Three cells share the width less 20 pixels, and each is 1.5 times as tall as it
				// is wide: on a 1080-pixel screen w is 1060/3 = 353 and h is 353*15/10 = 529.
				int w=(mScreenW-20)/3;
				int h = w*15/10;
				LayoutParams para;
				para = holder.mIv_papers.getLayoutParams();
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
			// A missing thumbnail or name clears what a recycled cell showed before.
			if (info.thumb != null) {
				
				mBitmapUtils.display(holder.mIv_papers, info.thumb);
			} else {
				holder.mIv_papers.setImageResource(R.drawable.img_default);
			}

			if (info.name != null) {
				holder.mTv_papername.setText(info.name);
			} else {
				holder.mTv_papername.setText("");
			}

			if (info.pic_num != null) {
				// A count of exactly 1 hides the multi-picture marker and any other count shows
				// it; a non-numeric count throws NumberFormatException.
				if (Integer.valueOf(info.pic_num) == 1) {
					holder.mIv_multi.setVisibility(View.INVISIBLE);
				} else {
					holder.mIv_multi.setVisibility(View.VISIBLE);
				}
			}
			// The same view object is returned whether it was inflated here or reused.
			return convertView;
		}
	}
}
