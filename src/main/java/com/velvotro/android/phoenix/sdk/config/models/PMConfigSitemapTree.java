/*
 * Top-level sitemap result that writes app metadata and rating settings into "configPrefs" in one
 * commit, then saves each top-level section with parent id 0 and its position as ordinal. Every
 * saved section id is removed from currentSectionIDs, so afterwards it holds only ids the caller
 * put in that the new sitemap does not contain. Section saving needs PolarConfigEngine to be
 * initialized.
 */
package com.velvotro.android.phoenix.sdk.config.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Set;

public class PMConfigSitemapTree
{
	private String _href;
	private String _app;
	private String _deviceType;
	private String _latestClientVersion;
	private String _minClientVersion;
	private String _upgradeClientUrl;
	private PMConfigAppRating _appRating;
	private List<PMConfigSectionNode> _sections;
	
	public PMConfigSitemapTree() {
		
	}
	
	public void setHref(String href)
	{
		_href = href;
	}
	
	public void setApp(String app)
	{
		_app = app;
	}
	
	public void setDeviceType(String deviceType)
	{
		_deviceType = deviceType;
	}
	
	public void setLatestClientVersion(String latestClientVersion)
	{
		_latestClientVersion = latestClientVersion;
	}
	
	public void setMinClientVersion(String minClientVersion)
	{
		_minClientVersion = minClientVersion;
	}
	
	public void setUpgradeClientUrl(String upgradeClientUrl) {
		_upgradeClientUrl = upgradeClientUrl;
	}
	
	public void setSections(List<PMConfigSectionNode> sections)
	{
		_sections = sections;
	}
	
	public void save(Context context, Set<Integer> currentSectionIDs) throws Exception
	{
		// save preferences
		SharedPreferences prefs = context.getSharedPreferences("configPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// These three are written even when null, while the three optional values below are
		// written only when present, so older stored values survive.
		edit.putString("app", _app);
		edit.putString("deviceType", _deviceType);
		edit.putString("href", _href);
		if(_latestClientVersion != null) {
			edit.putString("latestClientVersion", _latestClientVersion);
		}
		if(_upgradeClientUrl != null) {
			edit.putString("upgradeClientUrl", _upgradeClientUrl);
		}
		if(_minClientVersion != null) {
			edit.putString("minClientVersion", _minClientVersion);
		}
		
		if(_appRating != null)
		{
			_appRating.save(edit);
		}
		// Preferences are committed before any section is saved, so an exception from a section
		// leaves them already updated.
		edit.commit();
		
		// save sections
		int currOrdinal = 0;
		// A null entry is skipped without using an ordinal: [A, null, B] gives A ordinal 0 and B
		// ordinal 1.
		for(PMConfigSectionNode section : _sections) {
			if(section == null) {
				continue;
			}
			if(currentSectionIDs != null) {
				currentSectionIDs.remove(section.getId());
			}
			// Parent id 0 marks a top-level section.
			section.save(0, currOrdinal, currentSectionIDs);
			currOrdinal++;
		}
	}

	public void setAppRating(PMConfigAppRating appRating) {
		_appRating = appRating;
	}

	public PMConfigAppRating getAppRating() {
		return _appRating;
	}
}
