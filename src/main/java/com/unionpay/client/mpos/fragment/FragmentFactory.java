/*
 * Chooses which fragment to show for a bottom tab or a statistics view. The shop and setting tabs
 * get a new instance on every call. The index tab and any unknown tab id share one MainFragment,
 * which is created on first use and kept in a static field. The two stats factories pick a
 * fragment class from a boolean flag.
 */
package com.unionpay.client.mpos.fragment;

import android.support.v4.app.Fragment;

import com.unionpay.client.mpos.R;

public final class FragmentFactory {
	public static BaseFragment getTabFragment(int tabId) {
		BaseFragment fragment;
		switch (tabId) {
		case R.id.tab_shop:// 服务
			fragment = new ShopFragment();
			break;
		case R.id.tab_setting:// 我的
			fragment = new SettingFragment();
			break;
		// Any tab id not matched above also falls through to the shared main fragment.
		case R.id.tab_index:
		default:
			fragment = getMainFragment();
			break;
		}
		return fragment;
	}
	
	/**
	 * Kept in a static field, so every call after the first returns the same MainFragment
	 * instance.
	 */
	private static BaseFragment mainFragment = null;
	private static BaseFragment getMainFragment() {
		if (mainFragment == null) {
			mainFragment = new MainFragment();
		}
		return mainFragment;
	}
	
	public static Fragment createStatFragment(boolean withDropdown) {
		// true gives the daily detail fragment, false the monthly one.
		return withDropdown ? new FNTDayDetailFragment() : new MonthFragment();
	}
	
	/**
	 * Both fragments are built with targetMchntCode, through setTargetMerchantId, but only one is
	 * returned.
	 */
	public static HistoryFragment createTransStatFragment(boolean isRetailerSummary, String targetMchntCode) {
		DayTransStatFragment dayStatFragment = new DayTransStatFragment();
		dayStatFragment.setTargetMerchantId(targetMchntCode);
		
		MonthTransStatFragment monthStatFragment = new MonthTransStatFragment();
		monthStatFragment.setTargetMerchantId(targetMchntCode);
		
		// true selects the daily stats and false the monthly stats; the other instance is simply
		// dropped.
		return isRetailerSummary ? dayStatFragment : monthStatFragment;
	}
}
