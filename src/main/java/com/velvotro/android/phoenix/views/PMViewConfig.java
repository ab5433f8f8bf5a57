package com.velvotro.android.phoenix.views;

/**
 * Resource ids indexed by tab level: index 0 is the main tabs, index 1 the sub-tabs.
 */
public class PMViewConfig {
	// Layout resource ids, indexed by tab level
	public static final int[] TAB_LAYOUTS = {
		2130903068, 2130903069
	};
	public static final int[] TAB_WIDGETS = {
		2130903070, 2130903071
	};
}
