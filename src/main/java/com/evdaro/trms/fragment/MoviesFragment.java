/*
 * Shows film entries in a three-column grid, paging through a JSON list fetched from
 * Constant.papersHost. onCreateView wires the pull-to-refresh grid and schedules the first load
 * 200 ms later. onViewCreated runs before that load is handled and sets the screen width, inflater
 * and image loader that getView reads. Pull-down calls getData to replace the list with page 1,
 * and pull-up calls getMoreData to append the next page; both share RECOMMEND_CURRENT_PAGE,
 * mAdapter and one HttpUtils. A page shorter than mPageSize turns pull-up off until the next
 * pull-down, and tapping a cell opens ScreenDetailsActivity with the entry's id.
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

/**
 * 电影Fragment，采用PullToRefresh进行下拉刷新，上拉加载更多
 */
public class MoviesFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	/**
	 * Holds a cell's child views in its tag, so a recycled cell skips findViewById.
	 */
	public static class ViewHolder{
		ImageView mIv_papers;
		ImageView mIv_multi;
		TextView mTv_papername;
	}
	/**
	 * Maps PapersInfo entries to grid cells; getMoreData appends straight into mList and then
	 * notifies, so the list passed in must accept addAll.
	 */
	class PapersAdapter extends BaseAdapter{
		private List<PapersInfo> mList;
		public PapersAdapter(List<PapersInfo> list){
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
			// The entry id is a string parsed as a decimal int here; a non-numeric id throws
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
				// Three columns share the screen width less 20 px, and each poster is 1.5 times as
				// tall as it is wide; e.g. mScreenW 1080 gives w = 1060/3 = 353 and h = 5295/10 =
				// 529. This runs only on inflation, because recycled cells keep their layout
				// params.
				int w=(mScreenW-20)/3;
				int h=15*w/10;
				ViewGroup.LayoutParams para;
				para=holder.mIv_papers.getLayoutParams();
				para.width=w;
				para.height=h;
				holder.mIv_papers.setLayoutParams(para);
				holder.mTv_papername=(TextView) convertView.findViewById(R.id.tv_papername);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			PapersInfo info=mList.get(position);
			// A missing thumbnail or name clears what a recycled row showed before.
			if(info.thumb!=null){
				mBitmapUtils.display(holder.mIv_papers,info.thumb);
			}else{
				holder.mIv_papers.setImageResource(R.drawable.img_default);
			}
			if(info.name!=null){
				holder.mTv_papername.setText(info.name);
			}else{
				holder.mTv_papername.setText("");
			}
			// A null pic_num leaves the badge as the recycled cell had it; 1 hides it but keeps
			// its space, any other number shows it, and a non-numeric value throws.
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
	 * Set in onViewCreated and read by getView to size each poster.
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
	 * Next page to request, shared by both loaders: it is reset to 1 on pull-down and after a
	 * short page, raised before getMoreData, and lowered again if that request fails.
	 */
	private int RECOMMEND_CURRENT_PAGE=1;
	private BitmapUtils mBitmapUtils;
	/**
	 * Any response with fewer entries than this is treated as the last page.
	 */
	private int mPageSize=12;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_recommend, null);
		ViewUtils.inject(this, view);//只有初始化View后才能进行注解的使用
		//设置为上拉下拉均可刷新
		mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
		// Lets the grid keep scrolling while a load is in flight.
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
				// Starting again at page 1 makes getData replace the whole list, and mode BOTH
				// above re-enables pull-up after a short page had disabled it.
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
		// The Handler is bound to the thread running onCreateView, so the first getData runs there
		// 200 ms later, after onViewCreated has set the fields getView needs.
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
	 * 获取数据，并填充进去
	 */
	private void getData(HttpUtils http){
		// The query carries type=film and the current page; e.g. after two pull-ups it asks for
		// page 3.
		String url=Constant.papersHost+"?type=film"+"&&page="+RECOMMEND_CURRENT_PAGE;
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
					List<PapersInfo> list = JSON.parseArray(json, PapersInfo.class);
					// E.g. a 7-entry response is the last page: the counter returns to 1 and the
					// grid allows only pull-down.
					if(list.size()==0|list.size()<mPageSize){
						RECOMMEND_CURRENT_PAGE=1;
						//设置已经全部刷新完啦，不能再刷新啦
						mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// A fresh adapter replaces any earlier one, so this path shows only the newest
					// result; an empty body skips all of this and leaves the progress bar showing.
					mAdapter=new PapersAdapter(list);
					mPapers.setAdapter(mAdapter);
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
				//先停止下拉刷新
				mPullToRefreshGridView.onRefreshComplete();
				Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	private void getMoreData(HttpUtils http){
		String url=Constant.papersHost+"?type=film"+"&&page="+RECOMMEND_CURRENT_PAGE;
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
						List<PapersInfo> list = JSON.parseArray(json, PapersInfo.class);
						if(list.size()==0|list.size()<mPageSize){
							RECOMMEND_CURRENT_PAGE=1;
							//设置已经全部刷新完啦，不能再刷新啦
							mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						// The scroll target is one past the old count; with 12 entries shown it
						// scrolls toward position 13, inside the appended page.
						int scrooToNumber=mAdapter.mList.size()+1;
					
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
				//先停止下拉刷新
				mPullToRefreshGridView.onRefreshComplete();
				Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DisplayMetrics dm=new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		//创建BitmapUtils并配置
		mBitmapUtils=new BitmapUtils(getActivity(),Environment.getExternalStorageDirectory().getPath()+"/trmsCache");
		BitmapDisplayConfig config=new BitmapDisplayConfig();
		config.setLoadFailedDrawable(getResources().getDrawable(R.drawable.img_default));
		config.setLoadingDrawable(getResources().getDrawable(R.drawable.img_default));
		mBitmapUtils=mBitmapUtils.configDefaultDisplayConfig(config).configDiskCacheEnabled(true);
		mScreenW=dm.widthPixels;//获得屏幕真实分辨率的宽度
		mScreenH=dm.heightPixels;//获得屏幕真实分辨率的高度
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
