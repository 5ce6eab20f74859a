/*
 * Gathers every picture of the downloaded collections that DataHelper holds for the given screen
 * id, in the order the lookups return them. A PagerAdapter pages through them and creates each
 * ImageView only when its page is needed.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.DownloadChildInfo;
import com.evdaro.trms.entity.ScreenCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the unpacked pictures of a downloaded collection (extra "id", its screenId) one at a
 * time; a swipe moves between them.
 */
public class ScreenDetailsActivity2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screendetails2);
		TrmsApplication.getInstance().addActivity(this);

		DataHelper helper = DataHelper.getInstance(this);
		final List<DownloadChildInfo> pictures = new ArrayList<DownloadChildInfo>();
		// One screen id can map to several collection rows. Each row's pictures are appended, so
		// the pager shows them one after another. No rows gives zero pages.
		for (ScreenCollection collection : helper.GetDownloadInfoListByScreenId(getIntent().getStringExtra("id"))) {
			pictures.addAll(helper.getDownloadChildInfoByscreenId(collection.id));
		}
		final BitmapUtils bitmapUtils = new BitmapUtils(this);
		((ViewPager) findViewById(R.id.vp_pictures)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pictures.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The ImageView itself is returned as the page key, which is why isViewFromObject
				// compares by identity and destroyItem removes that same object.
				ImageView picture = new ImageView(ScreenDetailsActivity2.this);
				picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
				bitmapUtils.display(picture, pictures.get(position).pic);
				container.addView(picture);
				return picture;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
