/*
 * Button type the tab bar casts each inflated tab widget to.
 */
package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PMTabButton extends Button
{
	public PMTabButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
