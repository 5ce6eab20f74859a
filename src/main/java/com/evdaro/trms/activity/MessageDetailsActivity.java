/*
 * Shows one article and its comments. onCreate sets the title from the extra at once, then a GET
 * for the article fills the text fields and the picture. loadComments fetches the comment list on
 * its own, so the two replies may arrive in either order. onClick makes both buttons depend on a
 * saved token. send() posts a comment or a praise and, on code 4001, reloads the comments or
 * records the praise in DataHelper, so a later praise tap is refused without a request.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.CommentBoxInfo;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.MessageDetailsInfo;
import com.evdaro.trms.entity.PraiseInfo;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.widget.CommentListAsyncTask;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * An article (extras "id", "thumb", "messname") with its comments. Commenting and praising need a
 * saved token, else LoginActivity opens; an article is praised once, remembered in DataHelper.
 */
public class MessageDetailsActivity extends Activity implements View.OnClickListener {
	/** 1 is the resource type of an article. */
	private static final String RESOURCE_TYPE = "1";

	/**
	 * These views are filled by ViewUtils.inject(this) in onCreate and stay null until then, so
	 * inject must run before any view is used.
	 */
	@ViewInject(R.id.tv_title)
	private TextView mTitle;
	@ViewInject(R.id.tv_source)
	private TextView mSource;
	@ViewInject(R.id.tv_time)
	private TextView mTime;
	@ViewInject(R.id.iv_pic)
	private ImageView mPicture;
	@ViewInject(R.id.tv_content)
	private TextView mContent;
	@ViewInject(R.id.tv_praisenum)
	private TextView mPraiseNum;
	@ViewInject(R.id.tv_commentnum)
	private TextView mCommentNum;
	@ViewInject(R.id.lv_comments)
	private ListView mComments;
	@ViewInject(R.id.et_comment)
	private EditText mEtComment;

	/**
	 * The article id from the "id" extra. It is used for the detail request, for the comment list,
	 * and as resource_id for comments and praises.
	 */
	private String mId;
	/**
	 * One HttpUtils instance is shared by the detail request and by every call to send().
	 */
	private HttpUtils mHttp = new HttpUtils();
	private BitmapUtils mBitmapUtils;
	private DataHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagedetails);
		ViewUtils.inject(this);
		TrmsApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		mHelper = DataHelper.getInstance(this);
		mBitmapUtils = new BitmapUtils(this);
		mId = getIntent().getStringExtra("id");
		// The title and the thumbnail from the extras appear before the network reply arrives. The
		// reply later overwrites both when it carries them.
		mTitle.setText(getIntent().getStringExtra("messname"));
		if (getIntent().getStringExtra("thumb") != null) {
			mBitmapUtils.display(mPicture, getIntent().getStringExtra("thumb"));
		}
		findViewById(R.id.btn_comment).setOnClickListener(this);
		findViewById(R.id.btn_praise).setOnClickListener(this);

		mHttp.send(HttpRequest.HttpMethod.GET, Constant.messageDetailsHost + "?information_id=" + mId,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// An empty body leaves the screen as it was built from the extras.
						if (TextUtils.isEmpty(responseInfo.result)) {
							return;
						}
						MessageDetailsInfo info = JSON.parseObject(responseInfo.result, MessageDetailsInfo.class);
						mTitle.setText(info.name);
						mSource.setText(info.article_source);
						mTime.setText(info.datetime);
						mContent.setText(info.content);
						mPraiseNum.setText(info.praise_num);
						mCommentNum.setText(info.comment_num);
						if (info.pic != null) {
							// Only a non-null pic replaces the thumbnail that was shown from the
							// extra.
							mBitmapUtils.display(mPicture, info.pic);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(MessageDetailsActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
					}
				});
		loadComments();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void loadComments() {
		// The task runs with (mId, RESOURCE_TYPE) and hands back the reply text. Each run replaces
		// the list adapter, so a reload after commenting shows the whole new list.
		new CommentListAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (TextUtils.isEmpty(result)) {
					return;
				}
				List<String> rows = new ArrayList<String>();
				for (CommentBoxInfo comment : JSON.parseArray(result, CommentBoxInfo.class)) {
					// Each row is the name, a full-width colon, the content, two spaces and the
					// time. For example, uname A, content B and datetime T give "A：B  T".
					rows.add(comment.uname + "：" + comment.content + "  " + comment.datetime);
				}
				mComments.setAdapter(new ArrayAdapter<String>(MessageDetailsActivity.this,
						android.R.layout.simple_list_item_1, rows));
			}
		}.execute(mId, RESOURCE_TYPE);
	}

	@Override
	public void onClick(View v) {
		// The token is read on every tap, so a login done meanwhile counts without reopening this
		// screen. An empty or absent token sends either button to LoginActivity.
		String token = (String) SharedPreferencesUtils.get(this, "token", "");
		if (TextUtils.isEmpty(token)) {
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		if (v.getId() == R.id.btn_comment) {
			// Input made only of spaces trims to empty and is refused with a toast before any
			// request is sent.
			String content = mEtComment.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only the content is passed through Uri.encode, because it is free text that may hold
			// spaces, "&" or Chinese characters. The token and the id go into the URL as stored.
			send(Constant.commentAddHost + "?token=" + token + "&&resource_id=" + mId
					+ "&&resource_type=" + RESOURCE_TYPE + "&&content=" + Uri.encode(content), "评论");
		} else if (mHelper.getPraiseByid(mId, RESOURCE_TYPE)) {
			// getPraiseByid returning true means a praise for this article is already recorded, so
			// no request is sent.
			Toast.makeText(this, "已经赞过了", Toast.LENGTH_SHORT).show();
		} else {
			// Otherwise the praise is sent. It is recorded only when the server answers 4001.
			send(Constant.praiseAddHost + "?token=" + token + "&&resource_id=" + mId
					+ "&&resource_type=" + RESOURCE_TYPE, "点赞");
		}
	}

	/**
	 * Sends a comment or a praise; on 4001 the comments reload or the praise is remembered.
	 */
	private void send(String url, final String action) {
		// The action string drives both the toasts and the branch below. The comment label selects
		// a reload, and any other value is treated as a praise, so callers must pass one of the
		// two labels used in onClick.
		mHttp.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				com.alibaba.fastjson.JSONObject answer = JSON.parseObject(responseInfo.result);
				// A body that does not parse to an object, or any code other than 4001, counts as
				// a failure.
				if (answer == null || answer.getIntValue("code") != 4001) {
					Toast.makeText(MessageDetailsActivity.this, action + "失败", Toast.LENGTH_SHORT).show();
				} else if (action.equals("评论")) {
					// Once the field is cleared, a second tap hits the empty-content check instead
					// of sending the same text again.
					mEtComment.setText("");
					loadComments();
				} else {
					// Saving the id and the type here is what getPraiseByid finds in onClick, so
					// later praise taps for this article are refused.
					PraiseInfo praise = new PraiseInfo();
					praise.resoucetype = RESOURCE_TYPE;
					praise.resouceid = mId;
					mHelper.SavePraiseId(praise);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(MessageDetailsActivity.this, action + "失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
