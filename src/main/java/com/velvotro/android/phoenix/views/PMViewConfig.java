package com.velvotro.android.phoenix.views;

import com.velvotro.android.pfwinsiderlite.R;

/**
 * Resource ids indexed by tab level: index 0 is the main tabs, index 1 the sub-tabs.
 */
public class PMViewConfig {
	// Layout resource ids, indexed by tab level
	public static final int[] TAB_LAYOUTS = {
		R.layout.tab_layout_0, R.layout.tab_layout_1
	};
	public static final int[] TAB_WIDGETS = {
		R.layout.tab_widget_0, R.layout.tab_widget_1
	};
}
