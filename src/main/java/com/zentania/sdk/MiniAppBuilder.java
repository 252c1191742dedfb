/*
 * Configures a mini app of type 5 for the calling package, titled with the given name, not
 * dismissible and with requestId 0. setMenuIcon converts a Bitmap with Utils.bitmapToPng and
 * stores the bytes through setMenuIconData, which returns this for chaining.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;

class MiniAppBuilder extends ZentaniaMiniApp
{
	long requestId;
	byte[] iconBytes = null;

	MiniAppBuilder(Context context, long appId, String miniAppName)
	{
		super();

		this.appId = appId;
		this.packageName = context.getPackageName();
		this.appType = 5;
		this.contentTitle = miniAppName;
		this.requestId = 0;
		this.dismissible = false;
	}

	/**
	 * requestId and iconBytes are not copied and start at 0 and null.
	 */
	MiniAppBuilder(MiniAppBuilder builder) {
		super(builder);
	}

	public ZentaniaMiniApp setMenuIcon(Bitmap iconBitmap) {
		return setMenuIconData(Utils.bitmapToPng(iconBitmap));
	}

	public ZentaniaMiniApp setMenuIconData(byte[] data) {
		iconBytes = data;
		return this;
	}
}
