/*
 * Shows the signed-in user's received comments as a message box. onCreate checks the stored token
 * and name, sends the user to login or profile setup when either is empty, and finishes; otherwise
 * it fetches page 1 of received comments on an AsyncTask and installs a CommentListAdaper on the
 * ListView. The adapter's getView reuses row views through ViewHolder: initView finds the widgets
 * once per inflated row and initData fills them from the JSON strings each CommentInfoList
 * carries. A row's reply option opens a bottom dialog through showCommentDailog whose send button
 * posts the reply, and it also refetches the list, replacing the adapter.
 */
package com.evdaro.trms.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.BitmapUtils;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.entity.CommentInfo;
import com.evdaro.trms.entity.CommentInfoList;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.MessageBoxInfo;
import com.evdaro.trms.utils.Httputils;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListReceiveActivity extends Activity implements OnClickListener {
	private ListView mCommentList;
	private TextView seting,mSendComment;
	private String mToken;
	private LayoutInflater mInflater;
	/**
	 * Replaced with a new instance on every successful fetch; the row click listener reads this
	 * field rather than its own adapter, so it always asks the latest adapter for item ids.
	 */
	private CommentListAdaper adapter;
	private BitmapUtils mBitmapUtils;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentlist);
		setActionBarLayout(R.layout.send_title);
		TrmsApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		// Must be set before any row is built, because getView inflates rows with it; it is
		// assigned before the fetch starts, so onPostExecute always finds it.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findView();
		// Created before the fetch so initData can load thumbnails as soon as the first rows bind.
		mBitmapUtils = new BitmapUtils(this);
		// An empty default means a missing token is treated like a signed-out user; in that branch
		// and the missing-name branch no fetch starts, so no callback touches the finishing
		// activity.
		String token = (String) SharedPreferencesUtils.get(this, "token", "");
		if(TextUtils.isEmpty(token)){
			startActivity(new Intent(this,LoginActivity.class));
			finish();
		}else{
			String name = (String) SharedPreferencesUtils.get(this, "name", "");
			if(TextUtils.isEmpty(name)){
				startActivity(new Intent(this,SettingUserInfoActivity.class));
				finish();
			}else{
				/** 
				 * 消息箱,收到评论
				 */
				new AsyncTask<String, Void, List<CommentInfoList>>(){
					@Override
					protected List<CommentInfoList> doInBackground(String... params) {
						// Only page 1 is requested, so comments beyond the first page never reach
						// this screen.
						String json = Httputils.doGet(Constant.commentListHost, "?token="+params[0]+"&&type=receive&&page=1");
						// The logged URL masks the token with asterisks instead of printing
						// params[0].
						Log.e("json", Constant.commentListHost+"?token=***&&type=receive&&page=1");
						List<CommentInfoList> list = null;
						if(!TextUtils.isEmpty(json)){
							list = JSON.parseArray(json, CommentInfoList.class);
						}
						return list;
					}
					@Override
					protected void onPostExecute(List<CommentInfoList> result) {
						if(result != null){
							adapter = new CommentListAdaper(result,"receive");
							mCommentList.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}
				}.execute(token);
			}
		}
	}
	public void setActionBarLayout(int layoutId) {
		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(layoutId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText("消息箱");
			findViewById(R.id.send_back).setOnClickListener(this);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only warns with a toast; it does not stop the fetch started in onCreate.
		boolean netWorkState = TrmsApplication.isNetworkConnected(this);
		if(!netWorkState){
			Toast.makeText(this, "网络连接异常，请先设置网络", Toast.LENGTH_LONG).show();
		}
		MobclickAgent.onResume(this);
	}
	private void findView() {
		seting = (TextView) findViewById(R.id.system_seting);
		seting.setOnClickListener(this);
		mSendComment = (TextView) findViewById(R.id.sendComments);
		mSendComment.setOnClickListener(this);
		mCommentList = (ListView) findViewById(R.id.lv_commentlist);
	}

	@Override
	public void onClick(View v) {
		// Re-read on every click before dispatching on the view id.
		mToken = (String) SharedPreferencesUtils.get(this, "token", "");
		switch (v.getId()) {
		case R.id.sendComments:
			startActivity(new Intent(this,CommentListSendActivity.class));
			break;
		case R.id.send_back:
			finish();
			break;
		case R.id.system_seting:
			startActivity(new Intent(this,SettingActivity.class));
			break;
		default:
			break;
		}
	}
	/** 
	 * 每个子条目布局
	 */
	public static class ViewHolder{
		public ImageView mIvHead;//头像
		public LinearLayout mImageLayout;
		public TextView mTvName,mTvOption,mMessageTime,mMessageName,
						mMessageContent,mTvReplyContext,mReplyLayout;
		public ImageView mMessageThub;//正文图片
	}
	/**
	 * Runs once per newly inflated row; the found views are cached in the holder so recycled rows
	 * skip the lookups.
	 */
	public void initView(ViewHolder holder,View convertView){
		holder.mIvHead = (ImageView) convertView.findViewById(R.id.tv_head);
		holder.mTvName = (TextView) convertView.findViewById(R.id.tv_pname);
		holder.mTvOption = (TextView) convertView.findViewById(R.id.tv_reply);
		holder.mMessageTime = (TextView) convertView.findViewById(R.id.tv_preplytime);
		holder.mMessageName = (TextView) convertView.findViewById(R.id.iv_messagenames);
		holder.mTvReplyContext = (TextView) convertView.findViewById(R.id.send_content);
		holder.mReplyLayout = (TextView) convertView.findViewById(R.id.tv_commentlayout);
		holder.mImageLayout = (LinearLayout) convertView.findViewById(R.id.tv_imageLayout);
		holder.mMessageThub = (ImageView) convertView.findViewById(R.id.iv_messagepic);
		holder.mMessageContent = (TextView) convertView.findViewById(R.id.messagcontent);
	}
	/**
	 * Parses the row's resource JSON into a MessageBoxInfo for the title and thumbnail, and its
	 * list JSON into CommentInfo items whose first element supplies the name, time, text and reply
	 * target. The list must hold at least one comment, since get(0) is called.
	 */
	public void initData(ViewHolder holder,int position,List mList){
		CommentInfoList info  = (CommentInfoList) mList.get(position);//评论列表中resource列表
		String resource = info.resource;
		MessageBoxInfo resourceInfo = JSON.parseObject(resource, MessageBoxInfo.class);//评论列表中resource中取出来的内容列表
		String list = info.list;//评论列表中获取评论的回复list
		List<CommentInfo> commentInfo = JSON.parseArray(list, CommentInfo.class);
		final CommentInfo commentbox = commentInfo.get(0);
		holder.mMessageName.setText(resourceInfo.name);//标题
		holder.mMessageTime.setText(commentbox.datetime);//评论时间
		holder.mTvReplyContext.setText(commentbox.content);//评论内容
		mBitmapUtils.display(holder.mMessageThub, resourceInfo.thumb);//图片
		holder.mTvName.setText(commentbox.uname);//回复人
		holder.mMessageName.setText(resourceInfo.name);
		holder.mReplyLayout.setVisibility(View.VISIBLE);//显示回复与被回复的人
		// Builds one line per comment: "uname 回复 p_uname: content" when p_uname is non-empty, else
		// "uname:content". For A saying hi and B replying ok to A this gives "A:hi\nB 回复 A: ok\n".
		final StringBuffer sb = new StringBuffer();
		for(int i =0;i < commentInfo.size() ;i++){
			CommentInfo boxinfo = commentInfo.get(i);
			sb.append(boxinfo.uname);
			if(!TextUtils.isEmpty(boxinfo.p_uname)){
				sb.append(" 回复 ").append(boxinfo.p_uname).append(": ");
			}else{
				sb.append(":");
			}
			sb.append(boxinfo.content).append("\n");
		}
		// Drops the newline appended after the last comment, so the example above ends at "ok".
		sb.deleteCharAt(sb.length()-1);
		holder.mReplyLayout.setText(sb.toString());
		// Reattached on every bind, so a recycled row always replies to the comment it currently
		// shows.
		holder.mTvOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 
				 * 回复广告
				 * token,comment_id,content
				 */
				showCommentDailog("comment_id", commentbox.comment_id, commentbox.uname);
				final String token = (String) SharedPreferencesUtils.get(CommentListReceiveActivity.this, "token", "");
				/** 
				 * 刷新评论列表
				 */
				new AsyncTask<String, Void, List<CommentInfoList>>(){
					@Override
					protected List<CommentInfoList> doInBackground(String... params) {
						String json = Httputils.doGet(Constant.commentListHost, "?token="+params[0]+"&&type=receive&&page=1");
						Log.e("huifujsons", Constant.commentListHost+"?token=***&&type=receive&&page=1");
						List<CommentInfoList> list = null;
						if(!TextUtils.isEmpty(json)){
							list = JSON.parseArray(json, CommentInfoList.class);
						}
						return list;
					}
					@Override
					protected void onPostExecute(List<CommentInfoList> result) {
						if(result != null){
							mCommentList.setVisibility(View.VISIBLE);
							adapter = new CommentListAdaper(result,"receive");
							mCommentList.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}
				}.execute(token);
			}
		});
		
	}
	/** 
	 * 进行回复广告
	 */
	private void showCommentDailog(final String type, final String resId, String name) {
		final Dialog dlg = new Dialog(this, R.style.dialog_checkforupdate);
		// The dialog is shown first; the content view and width are then applied to its existing
		// window.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_comment);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		// The width matches the full display width, and the gravity below pins the dialog to the
		// bottom edge.
		lp.width = display.getWidth(); // 设置宽度
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		dlg.getWindow().setAttributes(lp);
		ImageView send = (ImageView)window.findViewById(R.id.right);
		final EditText content = (EditText)window.findViewById(R.id.et_content);
		TextView mTextView = (TextView) window.findViewById(R.id.tv_commentName);
		// With a null name the header reads only 回复.
		if(name != null){
			mTextView.setText("回复: "+name);
		}else{
			mTextView.setText("回复");
		}
		// Waits 500 ms so the dialog window is on screen before the keyboard is requested. The
		// task runs on the Timer's own thread, not the UI thread, and then ends that thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) content
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				inputManager.showSoftInput(content, 0);
				timer.cancel();
			}
		}, 500);
		
		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read when send is tapped; empty text is still submitted.
				String commentText = content.getText().toString();
				new AsyncTask<String, Void, Integer>(){
					@Override
					protected Integer doInBackground(String... params) {
						Integer integer = null;
						String token = (String) SharedPreferencesUtils.get(CommentListReceiveActivity.this, "token", "");
						// Only the reply text is URI-encoded; the token and comment id are
						// concatenated as they are.
						String json = Httputils.doGet(Constant.commentAddHost, "?token="+token+"&&comment_id="+resId+"&&content="+Uri.encode(params[0]));
						Log.e("addjson", Constant.commentAddHost+"?token=***&&comment_id="+resId+"&&content="+params[0]);
						// Stays 0 when the JSON is invalid or lacks a code, so the task returns 0
						// in that case and null only for an empty response.
						int result = 0;
						if(!TextUtils.isEmpty(json)){
							try {
								JSONObject codeObject = new JSONObject(json);
								result = codeObject.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							integer = result;
						}
						return integer;
					}
					@Override
					protected void onPostExecute(Integer result) {
						if(result != null){
							// Every listed code shows a toast and dismisses the dialog: 4001
							// reports success, 4003 a server error, 4011 a missing or deleted
							// comment, and 4002, 4007 and 4010 a failed comment. Null, 0 and any
							// other code do nothing, leaving the dialog open.
							switch (result) {
							case 4001:
								Toast.makeText(CommentListReceiveActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
								dlg.dismiss();
								break;
							case 4002:
								Toast.makeText(CommentListReceiveActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
								dlg.dismiss();
								break;
							case 4003:
								Toast.makeText(CommentListReceiveActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
								dlg.dismiss();
								break;
							case 4007:
								Toast.makeText(CommentListReceiveActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
								dlg.dismiss();
								break;
							case 4010:
								Toast.makeText(CommentListReceiveActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
								dlg.dismiss();
								break;
							case 4011:
								Toast.makeText(CommentListReceiveActivity.this, "评论不存在或已被删除", Toast.LENGTH_SHORT).show();
								dlg.dismiss();
								break;
							}
						}
					}
					
				}.execute(commentText);
			}
		});
	}
	/**
	 * Holds the parsed page of received comments; each item keeps its resource and reply list as
	 * raw JSON strings that are parsed when needed.
	 */
	class CommentListAdaper extends BaseAdapter{
		private List<CommentInfoList> mList;
		private String mType;

		private CommentListAdaper(List list,String type){
			this.mList = list;
			this.mType = type;
		}
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		/**
		 * Returns resource_id parsed from the item's resource JSON, for example "12" gives 12; a
		 * non-numeric id makes Integer.valueOf throw NumberFormatException.
		 */
		@Override
		public long getItemId(int position) {
			String json = mList.get(position).resource;
			MessageBoxInfo info = JSON.parseObject(json, MessageBoxInfo.class);
			return Integer.valueOf(info.resource_id);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// saved in its tag is reused.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_comnent_layout, null);
				holder = new ViewHolder();
				initView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			initData(holder, position, mList);
			// Tapping the image area opens MessageDetailsActivity with the item id passed as a
			// decimal string under "id".
			holder.mImageLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CommentListReceiveActivity.this,MessageDetailsActivity.class);
					intent.putExtra("id", String.valueOf(adapter.getItemId(position)));
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
