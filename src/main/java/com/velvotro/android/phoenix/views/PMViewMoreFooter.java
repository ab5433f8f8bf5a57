/*
 * Footer row under an editorial list that toggles the adapter between its cover items and the full
 * list. Its label shows how many items expanding adds, or offers to collapse.
 */
package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.editorial.adapters.EditorialCursorAdapter;
import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.models.PMSection;

public class PMViewMoreFooter extends LinearLayout
{	
	private final EditorialCursorAdapter _adapter;
	private final PMSection _section;
	
	private TextView _viewMoreText;
	private Context _context;
	/**
	 * Count of items past the cover, computed once at construction: 25 items with 10 on the cover
	 * give 15, labeled "15 " plus the view-more string.
	 */
	private int _remaining;
	/**
	 * True while the adapter shows all items.
	 */
	private boolean _viewState = false;
	
	public PMViewMoreFooter(Context context, EditorialCursorAdapter adapter, PMSection section)
	{
		super(context);
		
		_adapter = adapter;
		_section = section;
		_context = context;
		
		Drawable viewMoreBg = context.getResources().getDrawable(R.drawable.view_more_bg);
		setBackgroundDrawable(viewMoreBg);
		setOrientation(HORIZONTAL);
		setFocusable(true);
	
		_viewMoreText = new TextView(context);
		_viewMoreText.setGravity(Gravity.CENTER);
		_viewMoreText.setPadding(10, 10, 10, 10);
		this.addView(_viewMoreText);
		
		PMDriver driver = _section.getDriver();
		_remaining = adapter.getAllCount() - driver.getItemsOnCover();
		changeText();
		
		setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				PMDriver driver = _section.getDriver();
				
				// Without a driver, a tap does nothing.
				if(driver != null)
				{	
					if(_viewState)
					{
						// The label is updated before the adapter call, so it already matches the
						// new state.
						_viewState = false;
						changeText();
						_adapter.hideMore();
					}
					else
					{
						_viewState = true;
						changeText();
						_adapter.showMore();
					}
				}
			}
		});
	}
	
	public void changeText()
	{
		String viewMoreString;
		
		if(_viewState)
		{
			viewMoreString = _context.getString(R.string.view_more_collapse);
			_viewMoreText.setText(viewMoreString);
		}
		else
		{
			// Exactly one remaining item uses its own string, with no number in front.
			if (_remaining == 1)
			{
				viewMoreString = _context.getString(R.string.view_one_more);
				_viewMoreText.setText(viewMoreString);
			}
			else
			{
				viewMoreString = _context.getString(R.string.view_more_text);
				_viewMoreText.setText(_remaining + " " + viewMoreString);
			}
		}
	}
}
