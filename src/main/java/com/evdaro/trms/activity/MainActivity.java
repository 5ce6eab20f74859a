/*
 * Builds the home screen from three parts. Five fragment pages are bound to the title row by
 * FragmentAdapter.bindTitles, and a row of entry views opens the other screens. StarLockService is
 * started so that its screen-on and screen-off receiver is registered. Analytics sessions follow
 * onResume and onPause.
 */
package com.evdaro.trms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evdaro.trms.R;
import com.evdaro.trms.StarLockService;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.adapter.FragmentAdapter;
import com.evdaro.trms.fragment.HotTvFragment;
import com.evdaro.trms.fragment.MoviesFragment;
import com.evdaro.trms.fragment.NewestFragment;
import com.evdaro.trms.fragment.RecommendFragment;
import com.evdaro.trms.fragment.StarsFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

/**
 * The app's start: the five wallpaper lists (hot, new, tv, film, star) under their titles, and
 * the entries to the other screens. It also starts StarLockService, so the lock screen works
 * before the next boot.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		TrmsApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();

		// The order here must match the order of the TextViews in ll_titles, because bindTitles
		// pairs page i with title child i.
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new RecommendFragment());
		fragments.add(new NewestFragment());
		fragments.add(new HotTvFragment());
		fragments.add(new MoviesFragment());
		fragments.add(new StarsFragment());
		new FragmentAdapter(getSupportFragmentManager(), fragments).bindTitles(
				(ViewPager) findViewById(R.id.vp_papers), (ViewGroup) findViewById(R.id.ll_titles));

		ViewGroup entries = (ViewGroup) findViewById(R.id.ll_entries);
		// Every child of ll_entries gets this listener. A child whose id is not in the switch in
		// onClick does nothing when tapped.
		for (int i = 0; i < entries.getChildCount(); i++) {
			entries.getChildAt(i).setOnClickListener(this);
		}
		// Calling this on each creation does no harm. A service that is already running is not
		// created again, so its onCreate, and with it the receiver registration, runs once.
		startService(new Intent(this, StarLockService.class));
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case R.id.tv_downloads:
			startActivity(new Intent(this, DownLoadActivity.class));
			break;
		case R.id.tv_messagebox:
			startActivity(new Intent(this, CommentListReceiveActivity.class));
			break;
		case R.id.tv_messages:
			startActivity(new Intent(this, MessageListActivity.class));
			break;
		case R.id.tv_settings:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.tv_feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		}
	}
}
