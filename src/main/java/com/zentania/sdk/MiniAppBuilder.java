package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * appType 5 is not one of the types that MiniAppStore.fromCursor maps to a subclass.
 */
class MiniAppBuilder extends ZentaniaMiniApp
{
	long lastRunTime;
	byte[] iconBytes = null;

	MiniAppBuilder(Context context, long appId, String miniAppName)
	{
		super();

		this.appId = appId;
		this.packageName = context.getPackageName();
		this.appType = 5;
		this.contentTitle = miniAppName;
		this.lastRunTime = 0;
		this.dismissible = false;
	}

	/**
	 * lastRunTime and iconBytes are not copied and start at 0 and null.
	 */
	MiniAppBuilder(MiniAppBuilder builder) {
		super(builder);
	}

	public ZentaniaMiniApp setIcon2(Bitmap iconBitmap) {
		return setIconData(Utils.bitmapToPng(iconBitmap));
	}

	public ZentaniaMiniApp setIconData(byte[] data) {
		// The array is kept as given, not copied.
		iconBytes = data;
		return this;
	}
}
