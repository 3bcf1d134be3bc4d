/*
 * Shows four web dashboard pages in a ViewPager and keeps the selected page in step with the
 * user's stored style value. initData caches the MainActivity, which both later steps read.
 * initView then builds the pages and adapter and opens the page that matches the style.
 * initListener, which needs the pager found in initView, writes each newly selected page back to
 * that user and saves it.
 */
package com.bravetor.zontes.navi_m.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.activity.MainActivity;
import com.bravetor.zontes.navi_m.base.BaseFragment;
import com.bravetor.zontes.navi_m.config.URLConstants;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends BaseFragment {
	private ViewPager dashboardViewpager; // viewpager for dashboad
	private MainActivity parentActivity = null;

	public static DashboardFragment getInstance() {
		return new DashboardFragment();
	}


	@Override
	public void initData(Bundle savedInstanceState) {
		parentActivity = (MainActivity) getAppActivity();
	}


	@Override
	public void initView(View rootView, Bundle savedInstanceState) {

		//添加仪表盘Fragment的URL
		List<DashboardItemFragment> fragments = new ArrayList<>();
		fragments.add(DashboardItemFragment.getInstance(URLConstants.INSTRUMENT_1));
		fragments.add(DashboardItemFragment.getInstance(URLConstants.INSTRUMENT_2));
		fragments.add(DashboardItemFragment.getInstance(URLConstants.INSTRUMENT_3));
		fragments.add(DashboardItemFragment.getInstance(URLConstants.INSTRUMENT_4));

		dashboardViewpager = rootView.findViewById(R.id.dashboard_vp);
		// With four pages, any page is at most three positions from the current one, so a limit of
		// 4 keeps every WebView page alive and none reloads when swiping back.
		dashboardViewpager.setOffscreenPageLimit(4); // keep the dashboard pages loaded off screen

		// Position i maps straight to fragments.get(i), so page 0 is INSTRUMENT_1 and page 3 is
		// INSTRUMENT_4.
		FragmentAdapter fragmentAdapter = new FragmentAdapter(getFragmentManager(), fragments);
        dashboardViewpager.setAdapter(fragmentAdapter);

		// show the style stored for the user, or the first page if there is no user
		if (parentActivity.user != null) {
            // The style value is used directly as the page index, so it is expected to be in 0..3;
            // ViewPager clamps a value outside that range to the nearest page.
            dashboardViewpager.setCurrentItem(parentActivity.user.getStyle());
        } else {
			dashboardViewpager.setCurrentItem(0);
        }
	}


	@Override
	public void initListener(View rootView, Bundle savedInstanceState) {
		dashboardViewpager.setOnLongClickListener(new MyOnLongClickListener());
		dashboardViewpager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					//当我们滑动Viewpager时，当Viewpager获得焦点，记录当前Viewpager的item
					public void onPageSelected(int position) {
						// Without a logged-in user the swipe still changes the page, but nothing
						// is persisted.
						if (parentActivity.user == null) {
							return;
						}
						// The page index becomes the stored style that initView reads on the next
						// start; for example, swiping to the third page saves 2.
						parentActivity.user.setStyle(position);
						parentActivity.user.save();
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {}
					@Override
					public void onPageScrollStateChanged(int arg0) {}
				});
	}

	@Override
	public int setViewId() {
		return R.layout.fragment_dashboard;
	}

	/**
	 * 长摁触发的事件
	 */
	private class MyOnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// Returning false leaves the long press unconsumed, so other handling of the event
			// still runs.
			return false;
		}
	}

	/**
	 * FragmentAdapter
	 *
	 */
	private class FragmentAdapter extends FragmentPagerAdapter {

		private List<DashboardItemFragment> mFragmentList;

		public FragmentAdapter(FragmentManager fragmentManager,
				List<DashboardItemFragment> fragmentList) {
			super(fragmentManager);
			this.mFragmentList = fragmentList;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}
	}

}
