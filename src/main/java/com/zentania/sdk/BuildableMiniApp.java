/*
 * A mini-app descriptor built from a context and an id, with its type fixed at 5, carrying a
 * session id and optional icon bytes set through chainable setters.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;

class BuildableMiniApp extends ZentaniaMiniApp {

	BuildableMiniApp(Context context, long aId, String contentTitle) {
		super();
		appId = aId;
		packageName = context.getPackageName();
		appType = 5;
		this.contentTitle = contentTitle;
		sessionId = 0;
		dismissible = false;
	}

	BuildableMiniApp(BuildableMiniApp app) {
		super(app);
		sessionId = app.sessionId;
		// The icon array reference is shared with the source object.
		iconBytes = app.iconBytes;
	}

	long sessionId;
	byte[] iconBytes = null;

	@SuppressWarnings("unused") // public API
	public ZentaniaMiniApp setIcon(Bitmap icon) {
		return setIconBytes(ZentaniaHelper.bitmapToBytes(icon));
	}

	@SuppressWarnings("unused") // public API
	public ZentaniaMiniApp setIconBytes(byte[] bytes) {
		iconBytes = bytes;
		return (this);
	}

}
