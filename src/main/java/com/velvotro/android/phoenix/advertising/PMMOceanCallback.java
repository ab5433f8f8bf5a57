/*
 * Callback that receives the link/image map of an mOcean ad after a successful download.
 */
package com.velvotro.android.phoenix.advertising;

import java.util.Map;

public interface PMMOceanCallback {
	public void onSuccesfulDownload(Map<String, String> adHash);	
}
