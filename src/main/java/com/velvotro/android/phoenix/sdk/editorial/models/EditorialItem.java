/*
 * Contract the section task uses to fill, number and persist an article, video or gallery entry.
 */
package com.velvotro.android.phoenix.sdk.editorial.models;

import android.content.Context;

import java.util.Map;

public interface EditorialItem 
{
	public void setOrdinal(int contentItemOrdinal);
	public void buildFromTable(Map<String,?> content);
	public String getHref();
	public void save(Context context) throws Exception;
}
