/*
 * A FrameLayout whose shouldIntercept always answers false.
 */
package com.zentania.sdk;

import android.content.Context;
import android.widget.FrameLayout;

class MiniAppContainerView extends FrameLayout
{
	MiniAppContainerView(Context context)
	{
		super(context);
	}

	public boolean shouldIntercept()
	{
		return false;
	}
}
