/*
 * Header row for a section: a LinearLayout with the section header background, holding one
 * centered, padded TextView that shows the section's name.
 */
package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.models.PMSection;

public class PMSectionHeader extends LinearLayout
{
	public PMSectionHeader(Context context, PMSection section) 
	{
		super(context);
		
		Drawable headerBackground = context.getResources().getDrawable(R.drawable.section_header_bg);
		setBackgroundDrawable(headerBackground);
		
		TextView sectionHeaderTitle = new TextView(context);
		sectionHeaderTitle.setGravity(Gravity.CENTER);
		// Padding values are raw pixels, not density-scaled.
		sectionHeaderTitle.setPadding(10, 10, 10, 10);
		// The name is read once here, so a later change to it does not update the header.
		sectionHeaderTitle.setText(section.getName());
		addView(sectionHeaderTitle);
	}
}
