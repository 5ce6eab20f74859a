/*
 * Hosts three article-list fragments in a ViewPager whose titles come from ll_titles. It uses the
 * same FragmentAdapter.bindTitles setup as the main screen, and beyond that it only tracks
 * analytics sessions.
 */
package com.evdaro.trms.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.adapter.FragmentAdapter;
import com.evdaro.trms.fragment.HotMessage;
import com.evdaro.trms.fragment.NewestMessage;
import com.evdaro.trms.fragment.RecommendMessage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

/**
 * The information lists: hot, newest and recommended articles under their titles.
 */
public class MessageListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagelist);
		TrmsApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();

		// The page order hot, newest, recommended must match the order of the TextViews in
		// ll_titles, because bindTitles pairs page i with child i.
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new HotMessage());
		fragments.add(new NewestMessage());
		fragments.add(new RecommendMessage());
		new FragmentAdapter(getSupportFragmentManager(), fragments).bindTitles(
				(ViewPager) findViewById(R.id.vp_messages), (ViewGroup) findViewById(R.id.ll_titles));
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
}
