/*
 * Shows entries of type new in a three-column pull-to-refresh grid fed by JSON pages from
 * Constant.papersHost. onCreateView wires the grid and posts the first getData 200 ms later, and
 * onViewCreated sets up the image loader, screen width and inflater used by getView before that
 * message is handled. Pull-down reloads page 1 into a new adapter, while pull-up raises
 * RECOMMEND_CURRENT_PAGE and getMoreData appends that page to the existing adapter's list. Both
 * loaders catch JSON parse errors, and a page shorter than mPageSize disables pull-up until the
 * next pull-down. Tapping a cell opens ScreenDetailsActivity with the entry's id.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class NewestFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	/**
	 * Holds a cell's child views in its tag, so a recycled cell skips findViewById.
	 */
	public static class ViewHolder{
		ImageView mIv_papers;
		ImageView mIv_multi;
		TextView mTv_papername;
	}
	/**
	 * Maps PapersInfo entries to grid cells; getMoreData adds to mList directly and then notifies,
	 * so the list given here must accept addAll.
	 */
	class PapersAdapter extends BaseAdapter{
		private List<PapersInfo> mList;
		public PapersAdapter(List<PapersInfo>list){
			this.mList=list;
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
			// The string id is parsed as a decimal int; a non-numeric id throws
			// NumberFormatException.
			return Integer.valueOf(mList.get(position).id);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.item_recommend,null);//获得布局
				holder=new ViewHolder();
				holder.mIv_papers=(ImageView) convertView.findViewById(R.id.iv_papers);
				holder.mIv_multi=(ImageView) convertView.findViewById(R.id.iv_multi);
				// Three columns share the screen width less 20 px, with posters 1.5 times taller
				// than wide; e.g. mScreenW 720 gives w = 700/3 = 233 and h = 3495/10 = 349. This
				// runs only on inflation, because recycled cells keep their layout params.
				int w=(mScreenW-20)/3;
				int h=15*w/10;
				ViewGroup.LayoutParams para;
				para = holder.mIv_papers.getLayoutParams();
				para.width = w;
				para.height = h;
				holder.mIv_papers.setLayoutParams(para);
				holder.mTv_papername=(TextView) convertView.findViewById(R.id.tv_papername);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			PapersInfo info=mList.get(position);
			// A null thumbnail or name leaves the image or text the recycled cell already held;
			// while a thumbnail loads or after it fails, the image loader shows img_default.
			if(info.thumb!=null){
				mBitmapUtils.display(holder.mIv_papers,info.thumb);
			}
			if(info.name!=null){
				holder.mTv_papername.setText(info.name);
			}
			// A null pic_num leaves the badge unchanged; 1 hides it but keeps its space, other
			// numbers show it, and non-numeric text throws.
			if(info.pic_num!=null){
				if(Integer.valueOf(info.pic_num)==1){
					holder.mIv_multi.setVisibility(View.INVISIBLE);
				}else{
					holder.mIv_multi.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Filled in onViewCreated and read by getView to size posters.
	 */
	private int mScreenW;
	private int mScreenH;
	@ViewInject(R.id.grid_papers)
	private PullToRefreshGridView mPullToRefreshGridView;
	private GridView mPapers;
	private PapersAdapter mAdapter;
	private LayoutInflater mInflater;
	@ViewInject(R.id.progress_bar)
	private ProgressBar mProgressBar;
	/**
	 * Page counter shared by both loaders: set to 1 on pull-down and after a short page, raised
	 * before getMoreData, and lowered when that load fails.
	 */
	private int RECOMMEND_CURRENT_PAGE=1;
	BitmapUtils mBitmapUtils;
	/**
	 * A response shorter than this ends paging.
	 */
	private int mPageSize=12;//每页的长度，假设为12个
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_recommend, null);
		ViewUtils.inject(this, view);//只有初始化View后才能进行注解的使用
		//设置为上拉下拉均可刷新
		mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
		// Lets the grid keep scrolling while a load runs.
		mPullToRefreshGridView.setScrollingWhileRefreshingEnabled(true);
		mPapers =mPullToRefreshGridView.getRefreshableView();
		// One HttpUtils serves the first load and every later pull.
		final HttpUtils http=new HttpUtils();
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				//更新逻辑，这里统一调用getData即可
				mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
				// Page 1 makes getData replace the whole list, and mode BOTH above re-enables
				// pull-up after a short page had turned it off.
				RECOMMEND_CURRENT_PAGE=1;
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
		// Bound to the thread running onCreateView, this delays the first load by 200 ms, after
		// onViewCreated has prepared what getView reads.
		Handler handler=new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what==0){
					getData(http);
				}
				return true;
			}
		});
		handler.sendEmptyMessageDelayed(0, 200);
		return view;
	}

/**
 * 获取数据并填充进去
 */
private void getData(HttpUtils http){
	// The query carries type=new and the current page; e.g. after one pull-up it asks for page 2.
	String url=Constant.papersHost+"?type=new"+"&&page="+RECOMMEND_CURRENT_PAGE;
	Log.d("url", url+"");
	http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// The fragment may have left its activity before the answer came.
			if (getActivity() == null) {
				return;
			}
			//先停止下拉刷新
			mPullToRefreshGridView.onRefreshComplete();
			String json=responseInfo.result;
			List<PapersInfo> infos=new ArrayList<PapersInfo>();
			Log.d("json", json+"");
			if(!TextUtils.isEmpty(json)){
				// A parse failure is printed and shown as a failed load. The grid keeps its
				// previous content, and the refresh indicator has already been stopped above.
				try {
					List<PapersInfo> list = JSON.parseArray(json, PapersInfo.class);
					// E.g. 12 entries keep paging open, while 11 or none end it: the counter
					// returns to 1 and only pull-down stays enabled.
					if(list.size()==0||list.size()<mPageSize){
						RECOMMEND_CURRENT_PAGE=1;
						//设置已经全部刷新完啦，不能再刷新啦
						mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// A new adapter replaces the old one, so the grid shows only this page; an
					// empty body skips this and leaves the progress bar showing.
					mAdapter=new PapersAdapter(list);
					mPapers.setAdapter(mAdapter);
					mProgressBar.setVisibility(View.GONE);
					mPullToRefreshGridView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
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
			//先停止下拉刷新
			mPullToRefreshGridView.onRefreshComplete();
			Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
		}
	});
	
}

/**
 * Appends the page that onPullUpToRefresh has already selected by raising RECOMMEND_CURRENT_PAGE,
 * so it relies on mAdapter being set.
 */
private void getMoreData(HttpUtils http){
	String url=Constant.papersHost+"?type=new"+"&&page="+RECOMMEND_CURRENT_PAGE;
	Log.d("url", url+"");
	http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			//先停止下拉刷新
			mPullToRefreshGridView.onRefreshComplete();
			String json = responseInfo.result;
			List<PapersInfo> infos=new ArrayList<PapersInfo>();
			Log.d("json", json+"");
			if(!TextUtils.isEmpty(json)){
				try {
					List<PapersInfo> list = JSON.parseArray(json, PapersInfo.class);
					if(list.size()==0||list.size()<mPageSize){
						RECOMMEND_CURRENT_PAGE=1;
						//设置已经全部刷新完啦，不能再刷新啦
						mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// The scroll target is one past the old count; e.g. 24 shown entries scroll
					// toward position 25, inside the new page.
					int scrooToNumber=mAdapter.mList.size()+1;
					mAdapter.mList.addAll(list);
					mAdapter.notifyDataSetChanged();
					mPapers.smoothScrollToPosition(scrooToNumber);
				} catch (Exception e) {
					e.printStackTrace();
					// The unreadable page is asked for again on the next pull-up.
					RECOMMEND_CURRENT_PAGE--;
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			if (getActivity() == null) {
				return;
			}
			// The failed page is asked for again on the next pull-up.
			RECOMMEND_CURRENT_PAGE--;
			//先停止下拉刷新
			mPullToRefreshGridView.onRefreshComplete();
			Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
		}
	});
	
}
/**
 * 初始化参数信息
 */
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	DisplayMetrics dm=new DisplayMetrics();
	// Cached bitmaps go to a trmsCache folder on external storage, with img_default shown while
	// loading and on failure.
	mBitmapUtils=new BitmapUtils(getActivity(),Environment.getExternalStorageDirectory().getPath()+"/trmsCache");
	BitmapDisplayConfig config=new BitmapDisplayConfig();
	config.setLoadFailedDrawable(getResources().getDrawable(R.drawable.img_default));
	config.setLoadingDrawable(getResources().getDrawable(R.drawable.img_default));
	mBitmapUtils=mBitmapUtils.configDefaultDisplayConfig(config).configDiskCacheEnabled(true);
	// The display width read here is what getView divides into three columns.
	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	mScreenW=dm.widthPixels;//获得屏幕真实分辨率的宽度
	mScreenH=dm.heightPixels;//获取屏幕真实分辨率的高度
	mInflater=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	mPapers.setOnItemClickListener(this);
}
@Override
public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	Intent intent=new Intent(getActivity(),ScreenDetailsActivity.class);
	// The numeric id from getItemId travels back as a string extra named id.
	intent.putExtra("id", String.valueOf(mAdapter.getItemId(position)));
	startActivity(intent);
}
}
