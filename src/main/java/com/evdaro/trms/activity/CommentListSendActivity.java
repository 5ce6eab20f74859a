/*
 * Shows the signed-in user's sent comments in a list and lets each one be deleted after a
 * confirmation dialog. onCreate first checks the stored token and then the stored name, and opens
 * the login or user-info screen if either is empty. Otherwise a background GET loads page 1 of
 * type "send", fastjson parses it into CommentInfoList items, and the result becomes a new
 * adapter. Each row holds two JSON strings that getView parses on every call: a MessageBoxInfo
 * resource and a CommentInfo array. A successful delete (code 4001) reloads the same page and
 * replaces the adapter.
 */
package com.evdaro.trms.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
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
import com.evdaro.trms.widget.ConfirmDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back button that setActionBarLayout places in the custom action bar.
 */
public class CommentListSendActivity extends Activity implements OnClickListener {

	/**
	 * Set in onCreate and used by the adapter's getView to inflate rows; the adapter is only built
	 * in onPostExecute, so this is assigned by then.
	 */
	private LayoutInflater mInflater;
	@SuppressWarnings("unused")
	private Activity mActivity;
	private ListView mCommentList;
	/**
	 * Replaced with a new instance after every successful load; the row click listeners read this
	 * field when clicked, so they use whichever adapter is current.
	 */
	private CommentListAdaper adapter;
	@SuppressWarnings("unused")
	private ScrollView scrollView;
	/**
	 * Loads each row's thumbnail URL into its image view without blocking the UI thread.
	 */
	private BitmapUtils mBitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentsend);
		setActionBarLayout(R.layout.send_title);
		PushAgent.getInstance(this).onAppStart();
		TrmsApplication.getInstance().addActivity(this);
		initView();
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mBitmapUtils = new BitmapUtils(this);
		// A missing key returns the empty default, so a user who never logged in is sent to
		// LoginActivity and this screen closes.
		String token = (String) SharedPreferencesUtils.get(CommentListSendActivity.this, "token", "");
		if (TextUtils.isEmpty(token)) {
			startActivity(new Intent(CommentListSendActivity.this, LoginActivity.class));
			finish();
		} else {
			String name = (String) SharedPreferencesUtils.get(CommentListSendActivity.this, "name", "");
			// A logged-in user with no stored name must finish the profile first, so the comment
			// list is never fetched in that case.
			if (TextUtils.isEmpty(name)) {
				startActivity(new Intent(CommentListSendActivity.this, SettingUserInfoActivity.class));
				finish();
			} else {
				// The network call runs in doInBackground and only onPostExecute touches views; a
				// null result leaves the ListView without an adapter, so nothing is shown.
				new AsyncTask<String, Void, List<CommentInfoList>>() {

					@Override
					protected List<CommentInfoList> doInBackground(String... params) {
						// The query is built by concatenating the token, type "send" and page 1;
						// only the first page is ever requested here.
						String result = Httputils.doGet(Constant.commentListHost, "?token=" + params[0] + "&&type=send&&page=1");
						List<CommentInfoList> comment = null;
						if (!TextUtils.isEmpty(result)) {
							// An empty reply leaves comment null, and the list stays empty.
							comment = JSON.parseArray(result, CommentInfoList.class);
						}
						return comment;
					}

					@Override
					protected void onPostExecute(List<CommentInfoList> result) {
						if (result != null) {
							adapter = new CommentListAdaper(result, "send");
							mCommentList.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}
				}.execute(token);
			}
		}
	}

	/**
	 * Replaces the default title and home icon with the inflated layout, filling the action bar;
	 * if there is no action bar, neither the title nor the back listener is set.
	 */
	public void setActionBarLayout(int layoutId) {
		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText("我发出的评论");
			// Looked up through the activity window, which contains the custom action bar view
			// that setCustomView just attached.
			findViewById(R.id.send_back).setOnClickListener(CommentListSendActivity.this);
		}
	}

	private void initView() {
		mCommentList = (ListView) findViewById(R.id.comment_send);
		scrollView = (ScrollView) findViewById(R.id.sl_send);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only warns the user; the comment load started in onCreate goes ahead regardless.
		if (!TrmsApplication.isNetworkConnected(CommentListSendActivity.this)) {
			Toast.makeText(CommentListSendActivity.this, "网络连接异常，请先设置网络", Toast.LENGTH_LONG).show();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.send_back:
			finish();
			break;
		}
	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		public ImageView mIvHead;
		public TextView mTvName;
		public TextView mTvOption;
		public TextView mMessageTime;
		public TextView mMessageName;
		public TextView mTvReplyContext;
		public TextView mReplyLayout;
		public LinearLayout mImageLayout;
		public ImageView mMessageThub;
		public TextView mMessageContent;
	}

	/**
	 * Each CommentInfoList carries resource, a JSON object parsed as MessageBoxInfo, and list, a
	 * JSON array parsed as CommentInfo.
	 */
	class CommentListAdaper extends BaseAdapter {

		private List<CommentInfoList> mList;
		private String mType;

		@SuppressWarnings({ "rawtypes", "unchecked" })
		private CommentListAdaper(List list, String type) {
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

		@Override
		public long getItemId(int position) {
			// Parses the row's resource JSON on each call and converts resource_id to a number,
			// e.g. "37" gives 37; a non-numeric id throws NumberFormatException.
			String resource = mList.get(position).resource;
			MessageBoxInfo resourcebox = JSON.parseObject(resource, MessageBoxInfo.class);
			return Integer.valueOf(resourcebox.resource_id);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CommentInfoList info = mList.get(position);
			String resource = info.resource;
			final MessageBoxInfo resourcebox = JSON.parseObject(resource, MessageBoxInfo.class);
			String list = info.list;
			// Only the first comment in the row's list is shown and deleted; an empty array would
			// make get(0) throw.
			final CommentInfo commentbox = (JSON.parseArray(list, CommentInfo.class)).get(0);
			ViewHolder holder = null;
			// Inflates and caches views only for a new row; a recycled convertView reuses its
			// holder, and every field below is reassigned so no old data stays visible.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_comnent_layout, null);
				holder = new ViewHolder();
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
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mMessageName.setText(resourcebox.name);
			holder.mMessageTime.setText(commentbox.datetime);
			holder.mTvReplyContext.setText(commentbox.content);
			mBitmapUtils.display(holder.mMessageThub, resourcebox.thumb);
			holder.mTvName.setText(commentbox.uname);
			holder.mMessageName.setText(resourcebox.name);
			// Opening the message passes the resource id, taken from getItemId, as a string extra
			// named "id".
			holder.mImageLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CommentListSendActivity.this, MessageDetailsActivity.class);
					// position is final and captured, so the id matches the row as it was when
					// this listener was bound.
					intent.putExtra("id", String.valueOf(adapter.getItemId(position)));
					startActivity(intent);
				}
			});
			holder.mTvOption.setText("删除");
			holder.mTvOption.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is shown first, then its window attributes are changed; the width
					// becomes the full display width in pixels and is applied by setAttributes.
					final ConfirmDialog confirmDialog = new ConfirmDialog(CommentListSendActivity.this, R.style.MyDialog);
					confirmDialog.show();
					Window dialogWindow = confirmDialog.getWindow();
					WindowManager m = getWindowManager();
					Display d = m.getDefaultDisplay();
					WindowManager.LayoutParams p = confirmDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
					p.width = (d.getWidth()); // 宽度设置为屏幕
					dialogWindow.setGravity(Gravity.CENTER);
					confirmDialog.getWindow().setAttributes(p); // 设置生效
					// Text and buttons are looked up on the dialog after show().
					TextView textView = (TextView) confirmDialog.findViewById(R.id.textView1);
					textView.setText("确认要删除这条信息？");
					Button btn_confirm = (Button) confirmDialog.findViewById(R.id.btn_confirm);
					btn_confirm.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							new AsyncTask<Void, Void, Integer>() {

								@Override
								protected Integer doInBackground(Void... params) {
									// The token is read again at delete time instead of being
									// captured from onCreate.
									String token = (String) SharedPreferencesUtils.get(CommentListSendActivity.this, "token", "");
									String result = Httputils.doGet(Constant.deleteCommentHost, "?token=" + token + "&&comment_id="
											+ commentbox.comment_id);
									// Stays null when the reply is empty or is not JSON with an
									// integer "code"; onPostExecute then does nothing.
									Integer code = null;
									if (!TextUtils.isEmpty(result)) {
										JSONObject jsonObject;
										try {
											jsonObject = new JSONObject(result);
											code = jsonObject.getInt("code");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									return code;
								}

								@Override
								protected void onPostExecute(Integer result) {
									if (result != null) {
										switch (result) {
										// On success the list is not edited locally; page 1 is
										// fetched again and a fresh adapter replaces the old one.
										case 4001:
											Toast.makeText(CommentListSendActivity.this, "已删除", Toast.LENGTH_SHORT).show();
											String token = (String) SharedPreferencesUtils.get(CommentListSendActivity.this, "token", "");
											new AsyncTask<String, Void, java.util.List<CommentInfoList>>() {

												@Override
												protected java.util.List<CommentInfoList> doInBackground(String... params) {
													String result = Httputils.doGet(Constant.commentListHost, "?token=" + params[0]
															+ "&&type=send&&page=1");
													List<CommentInfoList> comment = null;
													if (!TextUtils.isEmpty(result)) {
														comment = JSON.parseArray(result, CommentInfoList.class);
													}
													return comment;
												}

												@Override
												protected void onPostExecute(java.util.List<CommentInfoList> result) {
													// An empty or failed reply keeps the list shown.
													if (result == null) {
														return;
													}
													// The list is made visible again before the new
													// adapter is attached.
													mCommentList.setVisibility(View.VISIBLE);
													adapter = new CommentListAdaper(result, "send");
													mCommentList.setAdapter(adapter);
													adapter.notifyDataSetChanged();
												}
											}.execute(token);
											break;
										case 4003:
											Toast.makeText(CommentListSendActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
											// falls through to the re-login prompt
										case 4007:
											Toast.makeText(CommentListSendActivity.this, "用户不存在请重新登录", Toast.LENGTH_SHORT).show();
											// Opens login without finishing this screen, so going
											// back returns here.
											startActivity(new Intent(CommentListSendActivity.this, LoginActivity.class));
											break;
										}
									}
								}
							}.execute();
							// The dismiss runs as soon as the request is started; "已删除" waits
							// for code 4001.
							confirmDialog.dismiss();
						}
					});

					// Cancel only closes the dialog; no request is sent.
					Button btn_cancle = (Button) confirmDialog.findViewById(R.id.btn_cancle);
					btn_cancle.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});
				}
			});

			return convertView;
		}
	}
}
