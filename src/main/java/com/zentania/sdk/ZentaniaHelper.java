package com.zentania.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Browser;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TimingLogger;
import android.util.TypedValue;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.jetbrains.annotations.NotNull;

class ZentaniaHelper {
	public static final boolean DEBUG_ENABLED = false;
	public static final boolean TRACE_ENABLED = false;

	static boolean isInstalledOnExternalStorage(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			return (info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		} catch (NameNotFoundException e) {
			// Should not happen
			return false;
		}
	}

	static boolean containsRtlChars(String text) {
		boolean containsRtl = false;
		char[] textArray = text.toCharArray();
		for (char ch : textArray) {
			if (ch >= 0x05D0 && ch <= 0x06FF) {
				containsRtl = true;
				break;
			}
		}

		return containsRtl;
	}

	static boolean postForm(ArrayList<NameValuePair> headers, ArrayList<NameValuePair> body, String url) {
		if (url == null) {
			return false;
		}
		HttpURLConnection connection = null;
		OutputStream os;
		BufferedWriter writer;
		try {
			int statusCode = -1;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				for (NameValuePair header : headers) {
					httppost.addHeader(header.getName(), header.getValue());
				}
				httppost.setEntity(new UrlEncodedFormEntity(body, "UTF-8"));
				HttpParams params = httpclient.getParams();
				HttpProtocolParams.setUseExpectContinue(params, false);
				HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
				HttpConnectionParams.setSoTimeout(params, 20 * 1000);
				HttpResponse response = httpclient.execute(httppost);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				in.readLine();
				if (response.getEntity() == null) {
					statusCode = -1;
				} else {
					statusCode = response.getStatusLine().getStatusCode();
				}
			} else {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				for (NameValuePair header : headers) {
					connection.addRequestProperty(header.getName(), header.getValue());
				}
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setConnectTimeout(20000);
				os = connection.getOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(buildQuery(body));
				writer.flush();
				writer.close();
				os.close();
				statusCode = connection.getResponseCode();
				connection.disconnect();
			}

			return statusCode == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			logErrorWithTrace("<130>", "<131>", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

	private static String buildQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}

			if (pair.getName() != null && pair.getValue() != null) {
				result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}

		return result.toString();
	}

	// Reads an entire file, joining its lines without separators
	static String readFile(String path) throws IOException {
		StringBuilder fileData = new StringBuilder();
		BufferedReader reader = null;
		String line;
		try {
			reader = new BufferedReader(new FileReader(path));
			while ((line = reader.readLine()) != null) {
				fileData.append(line);
			}
		} finally {
			if (reader != null)
				reader.close();
		}

		return fileData.toString();
	}

	static byte[] bitmapToBytes(Bitmap bitmap) {
		return bitmapToBytesOptionalRecycle(bitmap, true);
	}

	static byte[] bitmapToBytesOptionalRecycle(Bitmap bitmap, boolean recycle) {
		if (bitmap != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
			byte[] result = buffer.toByteArray();
			if (recycle) {
				bitmap.recycle();
			}
			return result;
		}
		return null;
	}

	static String describeException(Throwable e) {
		StackTraceElement[] stackTrace = e.getStackTrace();
		String location = null;
		for (StackTraceElement element : stackTrace) {
			if (element.toString().contains("com.zentania.sdk")) {
				location = element.toString().substring(
						element.toString().indexOf("com.zentania.sdk.") + "com.zentania.sdk.".length()).replace(".java", "");
				break;
			}
		}
		if (location == null) {
			location = stackTrace[0].toString();
		}

		return String.format("%s: %s @%s", e.getClass().getSimpleName(), e.getMessage(), location);
	}

	static float pxToDp(float px, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return px / scale;
	}

	public static float dpToPx(float dp, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return dp * scale;
	}

	static Bitmap scaleBitmapToFit(Bitmap original, float maxWidth, float maxHeight) {
		float yRatio = original.getHeight() / maxHeight;
		float xRatio = original.getWidth() / maxWidth;
		float scale;
		if (xRatio < yRatio) {
			scale = yRatio;
		} else {
			scale = xRatio;
		}
		int newWidth = (int) Math.ceil(original.getWidth() / scale);
		int newHeight = (int) Math.ceil(original.getHeight() / scale);

		return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
	}

	static int withAlpha(int color, int alpha) {
		return (0xffffff & color) + (alpha << 24);
	}

	@SuppressWarnings("deprecation")
	static int getBackgroundColor(View view) {
		int color = 0;
		if (view.getBackground() instanceof ColorDrawable) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Rect oldBounds = new Rect();
				ColorDrawable drawable = (ColorDrawable) view.getBackground();
				oldBounds.set(drawable.getBounds());
				drawable.setBounds(0, 0, 1, 1);
				drawable.draw(canvas);
				color = bitmap.getPixel(0, 0);
				drawable.setBounds(oldBounds);
			} else {
				try {
					Method getColorMethod = ColorDrawable.class.getMethod("getColor");
					color = (Integer) getColorMethod.invoke(view.getBackground());
				} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
				}
			}
		}

		return color;

	}

	/**
	 * Detach the specified view from its parent.
	 * 
	 * @param child the view to detach from its parent
	 * @return the view's index within its parent, or -1 if it was already
	 *         detached
	 */
	static int detachFromParent(View child) {
		if (child == null) {
			return -1;
		} else {
			ViewGroup parent = (ViewGroup) child.getParent();
			if (parent != null) {
				int index = parent.indexOfChild(child);
				parent.removeView(child);
				return index;
			} else {
				return -1;
			}
		}
	}

	static int getContentWidth(View view) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int width;
		if (view.getWidth() > 0) {
			width = view.getWidth();
		} else {
			width = layoutParams.width;
		}
		return width - view.getPaddingRight() - view.getPaddingLeft();
	}

	static int getContentHeight(View view) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int height;
		if (view.getHeight() > 0) {
			height = view.getHeight();
		} else {
			height = layoutParams.height;
		}
		return height - view.getPaddingTop() - view.getPaddingBottom();
	}

	static int getOverlayWindowType(Context context) {
		return isKeyguardLocked(context) ? getKeyguardWindowType() : getDefaultWindowType();
	}

	static int getKeyguardWindowType() {
		return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
	}

	static int getDefaultWindowType() {
		return WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
	}

	static boolean isSettingsId(long appId) {
		return appId <= -1001L;
	}

	/**
	 * Move all children of one view group to another.
	 * 
	 * @param from the view group from which views will be removed
	 * @param to the view group to which views will be added
	 */
	public static void moveAllChildren(ViewGroup from, ViewGroup to) {
		while (from.getChildCount() > 0) {
			moveViewTo(from.getChildAt(0), to);
		}
	}

	static boolean isKeyguardLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	static boolean isIcsMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	static void hideSoftKeyboard(Context context, View editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	static void showSoftKeyboard(Context context, View editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, 0);
		}
	}

	static View addViewAfterLayout(@NotNull Context context, @NotNull final ViewGroup vg, @NotNull final Scheduler scheduler, @NotNull final Runnable action) {
		final FrameLayout frame = new FrameLayout(context);
		ViewTreeObserver observer = frame.getViewTreeObserver();
		if (observer != null && observer.isAlive()) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					removeLayoutListener(frame, this);

					vg.removeView(frame);
					scheduler.post(action);
				}
			});
			vg.addView(frame);
		}
		return frame;
	}

	static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		boolean removed = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Method method = ViewTreeObserver.class.getMethod("removeOnGlobalLayoutListener", ViewTreeObserver.OnGlobalLayoutListener.class);
				method.invoke(view.getViewTreeObserver(), listener);
				removed = true;
			} catch (Exception ignored) {
			}
		}
		if (!removed) {
			// Fall back to the deprecated method
			ViewTreeObserver observer = view.getViewTreeObserver();
			if (observer != null) {
				observer.removeGlobalOnLayoutListener(listener);
			}
		}
	}

	@SuppressWarnings("deprecation")
	static Bitmap drawViewToBitmap(View view, int width, int height) {
		view.clearFocus();
		view.setPressed(false);
		view.measure(width, height);
		view.layout(0, 0, width, height);
		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);
		// Reset the drawing cache background color to fully transparent
		// for the duration of this operation
		int color = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0);
		if (color != 0) {
			view.destroyDrawingCache();
		}
		view.buildDrawingCache();
		Bitmap fromDrawingCache = view.getDrawingCache();
		if (fromDrawingCache == null) {
			return null;
		}

		Bitmap cacheBmp;
		try {
			cacheBmp = Bitmap.createBitmap(fromDrawingCache);
		} catch (java.lang.OutOfMemoryError e) {
			System.gc();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			cacheBmp = Bitmap.createBitmap(fromDrawingCache);
		}
		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);
		return cacheBmp;
	}

	public static void replaceView(View oldView, View newView) {

		ViewGroup parent = (ViewGroup) oldView.getParent();
		ViewGroup.LayoutParams layoutParams = oldView.getLayoutParams();
		if (parent != null) {
			int index = ZentaniaHelper.detachFromParent(oldView);
			newView.setLayoutParams(layoutParams);
			newView.setPadding(oldView.getPaddingLeft(), oldView.getPaddingTop(), oldView.getPaddingRight(), oldView.getPaddingBottom());
			newView.setId(oldView.getId());
			parent.addView(newView, index);
		}
	}

	static void moveViewTo(View child, ViewGroup newParent) {
		detachFromParent(child);
		newParent.addView(child);
	}

	static Bitmap decodeBase64Bitmap(String base64Bitmap) {
		byte[] decodedData = Base64.decode(base64Bitmap, Base64.DEFAULT);
		Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
		decodedBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		return decodedBitmap;
	}

	static Bitmap decodeScaledBase64Bitmap(String base64Bitmap, int scaledWidth, int scaledHeight) {
		Bitmap decodedBitmap = decodeBase64Bitmap(base64Bitmap);

		if (decodedBitmap.getWidth() != scaledWidth || decodedBitmap.getHeight() != scaledHeight) {
			decodedBitmap = scaleBitmapToFit(decodedBitmap, scaledWidth, scaledHeight);
		}

		return decodedBitmap;
	}

	static boolean isDisplayScaled(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = context.getResources().getDisplayMetrics().widthPixels;
		if (width != display.getWidth() || getDisplayScale(context) != 1) {
			return true;
		}
		return false;
	}

	static float getDisplayScale(Context context) {
		int realWidth = 0;
		float scaleFactor = 1.0f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			try {
				Method getRealMetrics = display.getClass().getMethod("getRealMetrics", DisplayMetrics.class);
				DisplayMetrics realMetrics = new DisplayMetrics();
				getRealMetrics.invoke(display, realMetrics);
				realWidth = realMetrics.widthPixels;
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				scaleFactor = (float) realWidth / metrics.widthPixels;
				if (Math.abs(realWidth - metrics.widthPixels) <= 100) { // Screens with tiny differences
					scaleFactor = 1;
				}
				return scaleFactor;
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			} catch (NoSuchMethodException ignored) {
			}
		}

		// getRealMetrics is only available from JELLY_BEAN_MR1; otherwise check the compatibility settings
		try {
			Method getCompatibilityInfo = getMethodCompat(Resources.class, "getCompatibilityInfo");
			Object result = getCompatibilityInfo.invoke(context.getResources());
			Field applicationScale = result.getClass().getField("applicationScale");
			scaleFactor = (Float) applicationScale.get(result);
		} catch (NoSuchMethodException ignored) {
		} catch (InvocationTargetException ignored) {
		} catch (NoSuchFieldException ignored) {
		} catch (IllegalAccessException ignored) {
		}
		return scaleFactor;
	}

	static Method getMethodCompat(Class<?> baseClass, String methodName) throws NoSuchMethodException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return baseClass.getMethod(methodName);
		}

		// If that method is not available, we need to iterate all methods and compare the name
		for (Method method : baseClass.getMethods()) {
			if (methodName.equals(method.getName())) {
				return method;
			}
		}
		throw new NoSuchMethodException(methodName);
	}

	static Field findDeclaredField(Class<?> cls, String name) {
		Field f;
		try {
			f = cls.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}

		if (f != null) {
			f.setAccessible(true);
		}
		return f;
	}

	static void postInvalidateCompat(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}
	@SuppressLint("InlinedApi")
	// Does nothing if the theme has no window background
	static void setThemeBackground(Context context, ViewGroup layout) {
		TypedValue windowBackground = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.windowBackground, windowBackground, true);
		if (windowBackground.resourceId != 0) {
			Drawable background = context.getResources().getDrawable(windowBackground.resourceId);
			setBackgroundCompat(layout, background);
		}
	}

	// Returns null if not found
	static String getStringResource(String name, Context context) {
		String value = null;
		try {
			Resources resources = context.getResources();
			int id = resources.getIdentifier(name, "string", context.getPackageName());
			value = context.getString(id);
		} catch (Exception ignored) {
		}
		return value;
	}

	static String getStringResourceOrDefault(String name, String defaultValue, Context context) {
		String value = getStringResource(name, context);
		return value != null ? value : defaultValue;
	}

	static View createFullScreenOverlay(Context context) {
		return createOverlayView(context, -1, -1);
	}

	static View createOverlayView(Context context, final int width, final int height) {
		View overlay = new View(context) {
			@Override
			public void draw(Canvas canvas) {
				canvas.save();
				if (width > 0 && height > 0) {
					canvas.clipRect(0, 0, width, height);
				}
				canvas.drawColor(0x55000000);
				canvas.restore();
			}
		};
		overlay.setWillNotDraw(false);
		return overlay;
	}

	static void setFieldValue(Object receiver, String fieldName, Object newValue) {
		Field field = findDeclaredField(receiver.getClass(), fieldName);
		if (field != null) {
			try {
				field.set(receiver, newValue);
			} catch (IllegalAccessException ignored) {
				ignored.printStackTrace();
			}
		}
	}

	static void playClickFeedback(View view) {
		view.playSoundEffect(SoundEffectConstants.CLICK);
		performHapticFeedback(view);
	}

	static void performHapticFeedback(View view) {
		view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
	}

	static void setSoftwareLayer(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	static void setHardwareLayer(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	public static Bitmap pictureToBitmap(Picture picture) {
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		Canvas bitmapCanvas = new Canvas(bitmap);
		bitmapCanvas.drawPicture(picture);
		return bitmap;
	}

	static void delegateTouchToView(final View view, final View other) {
		view.post(new Runnable() {
			@Override
			public void run() {
				Rect delegateArea = new Rect(0, 0, view.getWidth(), view.getHeight());
				TouchDelegate delegate = new TouchDelegate(delegateArea, other);
				view.setTouchDelegate(delegate);
			}
		});
	}

	public static void delegateTouchToSibling(final View view, final View other) {
		final ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null && parent == other.getParent()) {
			parent.post(new Runnable() {
				@Override
				public void run() {
					Rect delegateArea = new Rect();
					view.getHitRect(delegateArea);
					TouchDelegate delegate = new TouchDelegate(delegateArea, other);
					parent.setTouchDelegate(delegate);
				}
			});
		}
	}

	static DateFormat getDateFormatWithoutYear(Context context) {
		SimpleDateFormat format;
		try {
			format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			format.applyPattern(format.toPattern().replaceAll("[^\\p{Alpha}\\.]*y+[^\\p{Alpha}]*", ""));
		} catch (IllegalArgumentException e) {
			// Fall back to the default format
			format = new SimpleDateFormat();
			ErrorReporter.reportException(context, e);
		}
		return format;
	}

	static void setViewAlpha(View view, int alpha) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (alpha < 255) {
				AlphaAnimation alphaToSet = new AlphaAnimation(0.0f, alpha / 255f);
				alphaToSet.setDuration(0);
				alphaToSet.setFillAfter(true);
				view.startAnimation(alphaToSet);
			} else {
				view.clearAnimation();
			}
		} else {
			view.setAlpha(alpha / 255.0f);
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View view, Drawable bg) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(bg);
		} else {
			view.setBackground(bg);

		}
	}

	static boolean isRooted() {
		String[] paths =
				{"/sbin/", "/system/bin/",
						"/system/xbin/", "/data/local/xbin/",
						"/data/local/bin/", "/system/sd/xbin/",
						"/system/bin/failsafe/", "/data/local/"};
		boolean isRoot = false;
		for (String path : paths) {
			File f = new File(path + "su");
			if (f.exists()) {
				isRoot = true;
				break;
			}
		}
		return isRoot;
	}

	static boolean isOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	static String getProcessName() {
		BufferedReader cmdlineReader = null;

		try {
			int pid = android.os.Process.myPid();
			cmdlineReader =
					new BufferedReader(new InputStreamReader(
							new FileInputStream("/proc/" + pid + "/cmdline"), "iso-8859-1"));

			StringBuilder processName = new StringBuilder();
			int c;
			while ((c = cmdlineReader.read()) > 0) {
				processName.append((char) c);
			}
			return processName.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (cmdlineReader != null) {
				try {
					cmdlineReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;

	}

	static boolean canDrawOverlays(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW);
		try {
			return (Boolean) Settings.class.getMethod("canDrawOverlays", Context.class).invoke(null, context);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

    	/**
         * Starts the service in the foreground with a minimum priority notification,
         * retrying with other notification forms if that fails.
         *
         * @param svc     The service.
         * @param notificationId The notification id passed to startForeground.
         */
        static void startForegroundCompat(Service svc, int notificationId) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    svc.startForeground(notificationId, createLegacyNotification(svc, false));
                } catch (Exception e) {
                    logException(e);
                    ErrorReporter.reportException(svc, e);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Fall back to a builder notification
                        try {
                            svc.startForeground(notificationId, createBuilderNotification(svc, false));
                        } catch (Exception backgroundProcessBlocked) {
                            ErrorReporter.reportException(svc, backgroundProcessBlocked);

                            // That failed too, try again with a promoted icon
                            svc.startForeground(notificationId, createLegacyNotification(svc, true));
                        }
                    } else {
                        // Pre Jelly Bean, retry with the app icon
                        svc.startForeground(notificationId, createLegacyNotification(svc, true));
                    }

                }
            } else {
                // Try a builder notification without an icon first
                try {
                    svc.startForeground(notificationId, createBuilderNotification(svc, false));
                } catch (Exception e) {
                    ErrorReporter.reportException(svc, e);

                    // Retry with the app icon
                    svc.startForeground(notificationId, createBuilderNotification(svc, true));
                }
            }
        }

    private static Notification createLegacyNotification(Context context, boolean withAppIcon) {
        final Notification notification;
        if (withAppIcon) {
            notification = new Notification(context.getApplicationInfo().icon, null, System.currentTimeMillis());
        } else {
            notification = new Notification(0, null, System.currentTimeMillis());
        }
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Notification createBuilderNotification(Context context, boolean withAppIcon) {
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        final Notification notification;
        if (withAppIcon) {
            notification = notificationBuilder.setSmallIcon(context.getApplicationInfo().icon).setPriority(Notification.PRIORITY_MIN).build();
        } else {
            notification = notificationBuilder.setPriority(Notification.PRIORITY_MIN).build();
        }
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

	static String globToRegex(String glob) {
		String trimmed = glob.trim();
		char[] chars = trimmed.toCharArray();
		int len = trimmed.length();

		StringBuilder regex = new StringBuilder(len);
		regex.append("^");

		boolean escaping = false;
		int inCurlies = 0;
		for (char currentChar : chars) {
			switch (currentChar) {
				case '*':
					if (escaping) regex.append("\\*");
					else regex.append(".*");
					escaping = false;
					break;
				case '?':
					if (escaping) regex.append("\\?");
					else regex.append('.');
					escaping = false;
					break;
				case '.':
				case '(':
				case ')':
				case '+':
				case '|':
				case '^':
				case '$':
				case '@':
				case '%':
					regex.append('\\').append(currentChar);
					escaping = false;
					break;
				case '\\':
					if (escaping) {
						regex.append("\\\\");
						escaping = false;
					} else escaping = true;
					break;
				case '{':
					if (escaping) {
						regex.append("\\{");
					} else {
						regex.append('(');
						inCurlies++;
					}
					escaping = false;
					break;
				case '}':
					if (inCurlies > 0 && !escaping) {
						regex.append(')');
						inCurlies--;
					} else if (escaping) regex.append("\\}");
					else regex.append("}");
					escaping = false;
					break;
				case ',':
					if (inCurlies > 0 && !escaping) {
						regex.append('|');
					} else if (escaping) regex.append("\\,");
					else regex.append(",");
					break;
				default:
					escaping = false;
					regex.append(currentChar);
			}
		}
		return regex.toString();
	}

	static ComponentName getTopActivity(Context context) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
			if (list != null && list.size() > 0) {
				ActivityManager.RunningTaskInfo runningTaskInfo = list.get(0);
				if (runningTaskInfo != null) {
					return runningTaskInfo.topActivity;
				}
			}
		} catch (Exception e) {
			ErrorReporter.reportException(context, e);
		}
		return null;
	}

	static ArrayList<String> getHandlerPackageNames(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			Intent showAction = new Intent(getShowAction(context));
			for (ResolveInfo info : pm.queryIntentActivities(showAction, PackageManager.GET_ACTIVITIES)) {
				if (info.activityInfo != null && !list.contains(info.activityInfo.packageName)) {
					list.add(info.activityInfo.packageName);
				}
			}
		}
		return list;
	}

	static boolean hasActivityForPackage(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			Intent showAction = new Intent(getShowAction(context));
			showAction.setPackage(packageName);

			for (ResolveInfo info : pm.queryIntentActivities(showAction, PackageManager.GET_ACTIVITIES)) {
				if (info.activityInfo != null) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean hasActivity(Context context, String packageName, String activityName) {
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			Intent showAction = new Intent(getShowAction(context));
			showAction.setPackage(packageName);

			for (ResolveInfo info : pm.queryIntentActivities(showAction, PackageManager.GET_ACTIVITIES)) {
				if (info.activityInfo.name.equals(activityName)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean hasZentaniaAffinity(Context context, String activityName) {
		return hasTaskAffinity(context, activityName, ".zentania");
	}

	static boolean hasTaskAffinity(Context context, String activityName, String taskAffinity) {
		ComponentName activityComponent = new ComponentName(context, activityName);
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			try {
				ActivityInfo info = pm.getActivityInfo(activityComponent, PackageManager.GET_META_DATA);
				if (!TextUtils.equals(info.taskAffinity, taskAffinity)) {
					return false;
				}
				return true;
			} catch (NameNotFoundException cnfe) {
				return false;
			}
		}
		return false;
	}

	static boolean isSingleTaskActivity(Context context, String activityName) {
		ComponentName activityComponent = new ComponentName(context, activityName);
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			try {
				ActivityInfo info = pm.getActivityInfo(activityComponent, PackageManager.GET_META_DATA);
				if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
					return false;
				}
				return true;
			} catch (NameNotFoundException cnfe) {
				return false;
			}
		}
		return false;
	}

	static String getShowAction(Context context) {
		return "com.zentania.sdk.ZENTANIA_SHOW";
	}

	static boolean hasActionReceiver(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			Intent action = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
			action.setPackage(packageName);
			List<ResolveInfo> receivers = pm.queryBroadcastReceivers(action, PackageManager.GET_RECEIVERS);
			if (receivers != null) {
				for (ResolveInfo info : receivers) {
					if (info.activityInfo != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	static ArrayList<String> getHandlerActivityNames(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			Intent showAction = new Intent(getShowAction(context));
			for (ResolveInfo info : pm.queryIntentActivities(showAction, PackageManager.GET_ACTIVITIES)) {
				if (info.activityInfo != null) {
					list.add(info.activityInfo.name);
				}
			}
		}
		return list;
	}

	static String getNewestSdkPackage(Context context) {
		String newestVersion = "0";
		String newestSdkPackage = context.getPackageName();
		ArrayList<String> packageNames = getHandlerPackageNames(context);
		for (String packageName : packageNames) {
			String sdkVersion = getSdkVersionOfPackage(context, packageName);
			if (sdkVersion != null) {
				if (compareVersions(sdkVersion, newestVersion) > 0) {
					newestVersion = sdkVersion;
					newestSdkPackage = packageName;
				}
			} else {
				ignoreLog("<132>");
			}
		}
		return newestSdkPackage;
	}

	static String getSdkVersionOfPackage(Context context, String packageName) {
		String version = null;
		try {
			Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE);
			if (packageContext != null) {
				ClassLoader loader = packageContext.getClassLoader();
				if (loader != null) {
					Class<?> infoClass = loader.loadClass("com.zentania.sdk.ZentaniaSDKInfo");
					Field versionField = infoClass.getDeclaredField("ZENTANIA_SDK_VERSION");
					version = (String) versionField.get(null);
				}
			}
		} catch (NameNotFoundException e) {
			// Ignore
		} catch (ClassNotFoundException e) {
			// Ignore
		} catch (IllegalAccessException e) {
			// Ignore
		} catch (NoSuchFieldException e) {
			// Ignore
		} catch (SecurityException e) {
			// Ignore
		}

		return version;
	}

	static int getSdkVersionComparison(Context context, String packageName) {
		String packageVersion = getSdkVersionOfPackage(context, packageName);
		return compareWithCurrentSdkVersion(packageVersion);
	}

	static int compareWithCurrentSdkVersion(String packageVersion) {
		if (packageVersion == null) {
			return 1;
		} else {
			return compareVersions("0.9.8.40", packageVersion);
		}
	}

	static int compareVersions(String v1, String v2) {
		int comparison = 0;
		String[] v1parts = v1.split("\\.");
		String[] v2parts = v2.split("\\.");
		int partCount = Math.max(v1parts.length, v2parts.length);
		for (int i = 0; i < partCount; i++) {
			int version1OfThisPart = 0, version2OfThisPart = 0;

			if (i < v1parts.length) {
				version1OfThisPart = Integer.parseInt(v1parts[i]);
			}
			if (i < v2parts.length) {
				version2OfThisPart = Integer.parseInt(v2parts[i]);
			}

			if (version1OfThisPart < version2OfThisPart) {
				comparison = -1;
				break;
			} else if (version1OfThisPart > version2OfThisPart) {
				comparison = 1;
				break;
			}
		}
		return comparison;
	}

	static String getLastHistoryEntry(Context context) {
		String lastEntry = null;
		Cursor cur = context.getContentResolver().query(Constants.BOOKMARKS_URI, Browser.HISTORY_PROJECTION, null, null, "date DESC");
		if (cur != null) {
			if (cur.moveToNext()) {
				lastEntry = cur.getString(Browser.HISTORY_PROJECTION_URL_INDEX);
			}
			cur.close();
		}
		logInfo("<133>" + lastEntry);
		return lastEntry;
	}

	static String getLastBookmarkEntry(Context context) {
		String lastEntry = null;
		Cursor cur = context.getContentResolver().query(Browser.BOOKMARKS_URI, Browser.HISTORY_PROJECTION, null, null, "date DESC");
		if (cur != null) {
			if (cur.moveToNext()) {
				lastEntry = cur.getString(Browser.HISTORY_PROJECTION_URL_INDEX);
			}
			cur.close();
		}

		logInfo("<133>" + lastEntry);
		return lastEntry;
	}

	static String getLastBrowserEntry(Context context) {
		String lastEntry = null;
		if (context != null) {
			PackageManager manager = context.getPackageManager();
			if (manager != null) {
				if (manager.resolveContentProvider(Constants.BOOKMARKS_URI.getAuthority(), 0) != null) {
					lastEntry = getLastHistoryEntry(context);
				} else {
					lastEntry = getLastBookmarkEntry(context);
				}
			}
		}
		return lastEntry;
	}

	static void sendUnbindUiBroadcast(Context context) {
		logInfo("<134>");
		Intent broadcast = new Intent("com.zentania.sdk.aab2");
		context.sendBroadcast(broadcast);
	}

	static void sendUnbindUiBroadcastToPackage(Context context, String target) {
		Intent broadcast = new Intent("com.zentania.sdk.aab2");
		broadcast.setPackage(target);
		context.sendBroadcast(broadcast);
	}

	static void sendBindUiBroadcast(Context context) {
		Intent broadcast = new Intent("com.zentania.sdk.aab1");
		context.sendBroadcast(broadcast);
	}

	static boolean isInternalId(long appId) {
		return appId <= -1;
	}

	static boolean isPositive(long a) {
		return a > 0;
	}

	static boolean hasOwnReceiver(Context context, String action, String scheme) {
		if (context != null) {
			PackageManager manager = context.getPackageManager();
			if (manager == null) {
				return true;
			} else {
				Intent intent = new Intent(action);
				if (TextUtils.equals(scheme, "package")) {
					Uri uri = Uri.fromParts(scheme, context.getPackageName(), null);
					intent.setData(uri);
				}
				for (ResolveInfo info : manager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS)) {
					if (info.activityInfo.packageName.equals(context.getPackageName()))
						return true;
				}
				return false;
			}
		}
		return true;
	}

	static boolean isServiceDeclared(Context context, Class<?> type) {
		ComponentName componentName = new ComponentName(context, type);
		if (context != null) {
			PackageManager manager = context.getPackageManager();
			if (manager == null) {
				return true; // let's at least try to start the service
			} else {
				try {
					manager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
				} catch (NameNotFoundException nnfe) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	static boolean isActivityDeclared(Context context, Class<?> type) {
		ComponentName componentName = new ComponentName(context, type);
		if (context != null) {
			PackageManager manager = context.getPackageManager();
			if (manager == null) {
				return true; // let's at least try to start the activity
			} else {
				try {
					manager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
				} catch (NameNotFoundException nnfe) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	static void doNothing() {
	}

	static TimingLogger createTimingLogger() {
		return new TimingLogger("Zentania", "run()");
	}

	static boolean canResolveIntent(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void logInfo(String reason) {
		logWithTag("<130>", reason);
	}

	public static void logWithTag(String infoTag, String reason) {
		LogBuffer buffer = LogBuffer.getInstance();
		buffer.append(infoTag+"| " + reason);
	}

	static void ignoreLog(String reason) {
	}

	static void logTagged(String tag, String reason) {
		LogBuffer buffer = LogBuffer.getInstance();
		buffer.append(tag+"| " + reason);
	}

	static void logErrorWithTrace(String tag, String reason, Throwable throwable) {
		LogBuffer.getInstance().append(tag + "| " + reason);
		LogBuffer.getInstance().append(tag + "| " + describeException(throwable));
	}

	static void logException(Throwable exception) {
		LogBuffer buffer = LogBuffer.getInstance();
		buffer.append(describeException(exception));
	}

	static void logThrowable(String reason, Throwable exception) {
		LogBuffer buffer = LogBuffer.getInstance();
		buffer.append(describeException(exception));
	}

	public static void notifyNothing(Context context, String callSite) {

	}

	static void logErrorWithException(String reason, final Exception ex) {
		Log.e("Zentania", reason, ex);
	}

	static void logErrorMessage(String reason) {
		Log.e("Zentania", reason);
	}

}
