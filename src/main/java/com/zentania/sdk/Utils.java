package com.zentania.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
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
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.jetbrains.annotations.NotNull;

class Utils {
	public static final boolean								debugEnabled	= false;
	public static final boolean								verboseEnabled	= false;

	static float getScreenScale(Context context) {
		float scale = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Method getRealMetrics = null;

			try {
				// For 17 or later
				getRealMetrics = display.getClass().getMethod("getRealMetrics", new Class[] {
					DisplayMetrics.class
				});

				DisplayMetrics realSize = new DisplayMetrics();
				getRealMetrics.invoke(display, realSize);

				DisplayMetrics appSize = new DisplayMetrics();
				display.getMetrics(appSize);

				scale = (float) realSize.widthPixels / appSize.widthPixels;
				if (Math.abs(realSize.widthPixels - appSize.widthPixels) <= 100) scale = 1;
				return scale;
			} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (NoSuchMethodException e) {}
		}
		try {
			Method getCompatibilityInfo = findMethod(Resources.class, "getCompatibilityInfo");
			Object compatibilityInfo = getCompatibilityInfo.invoke(context.getResources());
			scale = (Float) compatibilityInfo.getClass().getField("applicationScale").get(compatibilityInfo);
			return scale;
		} catch (NoSuchMethodException e) {} catch (InvocationTargetException e) {} catch (NoSuchFieldException e) {} catch (IllegalAccessException e) {}
		return 1;
	}

	@SuppressLint("NewApi")
	static Method findMethod(Class<?> c, String name) throws NoSuchMethodException {
		Method result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			result = c.getMethod(name);
		} else {
			result = null;
			for (Method method : c.getMethods()) {
				if (name.equals(method.getName())) {
					result = method;
					break;
				}
			}
			if (result == null) throw new NoSuchMethodException(name);
		}
		return result;
	}

	static Field findField(Class<?> c, String name) {
		Field result;
		try {
			result = c.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}
		if (result != null) result.setAccessible(true);
		return result;
	}

	static boolean isDisplayScaled(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return !(context.getResources().getDisplayMetrics().widthPixels == display.getWidth() && getScreenScale(context) == 1);
	}

	static View postAfterLayout(@NotNull Context context, @NotNull final ViewGroup parent, @NotNull final ZentaniaHandler handler, @NotNull final Runnable action) {
		if (context == null) {
			throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/zentania/sdk/Utils.postAfterLayout must not be null");
		}
		if (parent == null) {
			throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/zentania/sdk/Utils.postAfterLayout must not be null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("Argument 2 for @NotNull parameter of com/zentania/sdk/Utils.postAfterLayout must not be null");
		}
		if (action == null) {
			throw new IllegalArgumentException("Argument 3 for @NotNull parameter of com/zentania/sdk/Utils.postAfterLayout must not be null");
		}
		final FrameLayout frame = new FrameLayout(context);
		final ViewTreeObserver observer = frame.getViewTreeObserver();

		if (observer != null && observer.isAlive()) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					Utils.removeLayoutListener(frame, this);
					parent.removeView(frame);
					handler.post(action);
				}
			});
			parent.addView(frame);
		}
		return frame;
	}

	static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener o) {
		boolean done = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) try {
			Method m = ViewTreeObserver.class.getMethod("removeOnGlobalLayoutListener", new Class[] {
				ViewTreeObserver.OnGlobalLayoutListener.class
			});
			m.invoke(view.getViewTreeObserver(), o);
			done = true;
		} catch (Exception e) {}
		if (!done) {
			ViewTreeObserver observer = view.getViewTreeObserver();
			if (observer != null) observer.removeGlobalOnLayoutListener(o);
		}
	}

	static void startForegroundCompat(Service service, int notificationId) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				service.startForeground(notificationId, createNotification(service, false));
			} catch (Exception e) {
				logThrowable(e);
				ErrorReporter.reportException(service, e);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					try {
						service.startForeground(notificationId, createNotificationCompat(service, false));
					} catch (Exception e2) {
						ErrorReporter.reportException(service, e2);
						service.startForeground(notificationId, createNotification(service, true));
					}
				} else {
					service.startForeground(notificationId, createNotification(service, true));
				}
			}
		} else {
			try {
				service.startForeground(notificationId, createNotificationCompat(service, false));
			} catch (Exception e) {
				ErrorReporter.reportException(service, e);
				service.startForeground(notificationId, createNotificationCompat(service, true));
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static Notification createNotification(Context context, boolean withAppIcon) {
		Notification notification;
		if (withAppIcon) {
			notification = new Notification(context.getApplicationInfo().icon, null, System.currentTimeMillis());
		} else {
			notification = new Notification(0, null, System.currentTimeMillis());
		}
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification createNotificationCompat(Context context, boolean withAppIcon) {
		Notification notification;
		Notification.Builder builder = new Notification.Builder(context);

		if (withAppIcon) {
			notification = builder.setSmallIcon(context.getApplicationInfo().icon).setPriority(Notification.PRIORITY_MIN).build();
		} else {
			notification = builder.setPriority(Notification.PRIORITY_MIN).build();
		}
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	static String wildcardToRegex(String wildcard) {
		String s = wildcard.trim();
		int nested = 0;

		StringBuilder sb = new StringBuilder(s.length());
		sb.append("^");
		boolean escaped = false;
		for (char c : s.toCharArray()) {
			switch (c) {
			case '?':
				if (escaped) {
					sb.append("\\?");
				} else {
					sb.append('.');
				}
				escaped = false;
				break;

			case '*':
				if (escaped) {
					sb.append("\\*");
				} else {
					sb.append(".*");
				}
				escaped = false;
				break;

			case '\\':
				if (escaped) {
					sb.append("\\\\");
					escaped = false;
				} else {
					escaped = true;
				}
				break;

			case '%':
			case '$':
			case '^':
			case '+':
			case '.':
			case '@':
			case '|':
			case '(':
			case ')':
				sb.append('\\').append(c);
				escaped = false;
				break;

			case '{':
				if (escaped) {
					sb.append("\\{");
				} else {
					sb.append('(');
					nested++;
				}
				escaped = false;
				break;

			case '}':
				if (nested > 0 && !escaped) {
					sb.append(')');
					nested--;
				} else if (escaped) {
					sb.append("\\}");
				} else {
					sb.append("}");
				}
				escaped = false;
				break;

			case ',':
				if (nested > 0 && !escaped) {
					sb.append('|');
				} else if (escaped) {
					sb.append("\\,");
				} else {
					sb.append(",");
				}
				escaped = false;
				break;

			default:
				escaped = false;
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	static ComponentName getTopActivity(Context context) {
		try {
			ActivityManager.RunningTaskInfo rti;
			List<ActivityManager.RunningTaskInfo> rtis = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);

			if (rtis == null) return null;
			rti = rtis.get(0);
			if (rti == null) return null;
			return rti.topActivity;
		} catch (Exception e) {
			ErrorReporter.reportException(context, e);
		}
		return null;
	}

	static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	static ArrayList<String> getZentaniaPackages(Context context) {
		ArrayList<String> packages = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			List<ResolveInfo> infos = pm.queryIntentActivities(new Intent("com.zentania.sdk.ZENTANIA_SHOW"), PackageManager.GET_ACTIVITIES);

			for (ResolveInfo info : infos) {
				if (info.activityInfo != null && !packages.contains(info.activityInfo.packageName)) packages.add(info.activityInfo.packageName);
			}
		}
		return packages;
	}

	static boolean hasShowActivity(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			Intent intent = new Intent("com.zentania.sdk.ZENTANIA_SHOW");
			intent.setPackage(packageName);
			List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);

			for (ResolveInfo info : infos)
				if (info.activityInfo != null) return true;
		}
		return false;
	}

	static boolean hasActivity(Context context, String packageName, String name) {
		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			Intent intent = new Intent("com.zentania.sdk.ZENTANIA_SHOW");
			intent.setClassName(packageName, name);
			ResolveInfo info = pm.resolveActivity(intent, PackageManager.GET_ACTIVITIES);

			if (info != null && info.activityInfo != null) return true;
		}
		return false;
	}

	static boolean hasActionReceiver(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
			intent.setPackage(packageName);
			List<ResolveInfo> infos = pm.queryBroadcastReceivers(intent, PackageManager.GET_RECEIVERS);

			for (ResolveInfo info : infos)
				if (info.activityInfo != null) return true;
		}
		return false;
	}

	static ArrayList<String> getZentaniaActivityNames(Context context) {
		ArrayList<String> activities = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			List<ResolveInfo> infos = pm.queryIntentActivities(new Intent("com.zentania.sdk.ZENTANIA_SHOW"), PackageManager.GET_ACTIVITIES);

			for (ResolveInfo info : infos) {
				if (info.activityInfo != null) activities.add(info.activityInfo.name);
			}
		}
		return activities;
	}

	static String getLatestSdkPackage(Context context) {
		String latestVersion = "0";
		String latestPackage = null;
		ArrayList<String> packages = getZentaniaPackages(context);

		for (String pkg : packages) {
			String version = getSdkVersion(context, pkg);

			if (version != null && ZentaniaHelper.compareVersions(version, latestVersion) > 0) {
				latestPackage = pkg;
				latestVersion = version;
			}
		}
		return latestPackage;
	}

	@SuppressLint({
		"NewApi", "InlinedApi"
	})
	static void setServiceEnabled(Context context, boolean enabled) {
		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			if (enabled && !isUiServiceEnabled(context)) {
				Utils.logInfo("<33>" + context.getPackageName());
				pm.setComponentEnabledSetting(new ComponentName(context, ZentaniaUIService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			} else if (!enabled && isUiServiceEnabled(context)) {
				Utils.logInfo("<34>" + context.getPackageName());
				pm.setComponentEnabledSetting(new ComponentName(context, ZentaniaUIService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
	}

	@SuppressLint("NewApi")
	static boolean isUiServiceEnabled(Context context) {
		ComponentName componentName = new ComponentName(context, ZentaniaUIService.class);

		if (context != null) {
			PackageManager pm = context.getPackageManager();

			if (pm != null) {
				int state = pm.getComponentEnabledSetting(componentName);

				if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return false;
			}
		}
		return true;
	}

	static String getSdkVersion(Context appContext, String appPackage) {
		String version = null;

		try {
			Context context = appContext.createPackageContext(appPackage, Context.CONTEXT_INCLUDE_CODE);

			if (context != null) {
				ClassLoader classLoader = context.getClassLoader();

				if (classLoader != null) {
					Class<?> infoClass = classLoader.loadClass("com.zentania.sdk.ZentaniaSDKInfo");
					Field versionField = infoClass.getDeclaredField("ZENTANIA_SDK_VERSION");
					version = (String) versionField.get(null);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {} catch (ClassNotFoundException e) {} catch (IllegalAccessException e) {} catch (NoSuchFieldException e) {} catch (SecurityException e) {}
		return version;
	}

	static int compareSdkVersion(Context appContext, String appPackage) {
		return compareVersion(getSdkVersion(appContext, appPackage));
	}

	static int compareVersion(String otherVersion) {
		if (otherVersion == null) return 1;
		String[] myParts = "0.9.2.141".split("\\.");
		String[] otherParts = otherVersion.split("\\.");
		Utils.logInfo("<35>" + otherVersion + "<36>" + "0.9.2.141");

		for (int n = Math.max(myParts.length, otherParts.length), i = 0; i < n; i++) {
			int myValue = (i < myParts.length) ? Integer.parseInt(myParts[i]) : 0;
			int otherValue = (i < otherParts.length) ? Integer.parseInt(otherParts[i]) : 0;
			if (myValue < otherValue) return -1;
			if (myValue > otherValue) return 1;
		}
		return 0;
	}

	static String getLastBrowserUrl(Context context) {
		Cursor c = context.getContentResolver().query(SdkConstants.CHROME_BOOKMARKS_URI, Browser.HISTORY_PROJECTION, null, null, "date DESC");
		String result = null;

		if (c != null) {
			if (c.moveToNext()) result = c.getString(Browser.HISTORY_PROJECTION_URL_INDEX);
			c.close();
		}
		Utils.logInfo("<37>" + result);
		return result;
	}

	static float pxToDp(float pix, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		return pix / scale;
	}

	public static float dpToPx(float dp, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		return dp * scale;
	}

	static void sendUnbindUiBroadcast(Context context) {
		Utils.logInfo("<38>");
		context.sendBroadcast(new Intent("com.zentania.sdk.aab2"));
	}

	static void sendUnbindUiBroadcastToPackage(Context context, String packageName) {
		Intent intent = new Intent("com.zentania.sdk.aab2");
		intent.setPackage(packageName);
		context.sendBroadcast(intent);
	}

	static void sendBindUiBroadcast(Context context) {
		context.sendBroadcast(new Intent("com.zentania.sdk.aab1"));
	}

	static void sendActionToReceiver(Context context, String packageName, boolean enableService) {
		Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
		intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb1");
		intent.putExtra("com.zentania.sdk.p29", enableService);
		intent.setComponent(new ComponentName(packageName, ZentaniaReceiver.class.getName()));
		context.sendBroadcast(intent);
	}

	static void sendActionToPackage(Context context, String packageName) {
		Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
		intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb2");
		intent.setComponent(new ComponentName(packageName, ZentaniaReceiver.class.getName()));
		context.sendBroadcast(intent);
	}

	public static void logInfo(String message) {
		logMessage("<39>", message);
	}

	public static void logMessage(String prefix, String message) {
		LogBuffer.getInstance().append(prefix + "| " + message);
	}

	static void logDebug(String message) {}

	static void logEvent(String tag, String message) {
		LogBuffer.getInstance().append(tag + "| " + message);
	}

	static void logExceptionWithTag(String tag, String message, Throwable exception) {
		LogBuffer.getInstance().append(tag + "| " + message);
		LogBuffer.getInstance().append(tag + "| " + describeThrowable(exception));
	}

	static void logThrowable(Throwable throwable) {
		LogBuffer.getInstance().append(describeThrowable(throwable));
	}

	static void logThrowableWithTag(String tag, Throwable throwable) {
		LogBuffer.getInstance().append(describeThrowable(throwable));
	}

	public static void onZentaniaEvent(Context context, String action) {}

	static void logExceptionWithMessage(String message, Exception e) {
		Log.e("Zentania", message, e);
	}

	static void logErrorMessage(String message) {
		Log.e("Zentania", message);
	}

	public static void hideKeyboard(Context context, View view) {
		if (view != null) {
			InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(Context context, View view) {
		if (view != null) {
			InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.showSoftInput(view, 0);
		}
	}

	// Render view to a bitmap
	@SuppressWarnings("deprecation")
	static Bitmap renderViewToBitmap(View view, int width, int height) {
		view.clearFocus();
		view.setPressed(false);

		view.measure(width, height);
		view.layout(0, 0, width, height);

		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);
		int color = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0);

		if (color != 0) view.destroyDrawingCache();
		view.buildDrawingCache();
		Bitmap snapshot = view.getDrawingCache();
		if (snapshot == null) return null;
		Bitmap bitmap = Bitmap.createBitmap(snapshot);

		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

	static int detachView(View view) {
		int index = -1;

		if (view != null) {
			ViewGroup viewParent = (ViewGroup) view.getParent();

			if (viewParent != null) {
				index = viewParent.indexOfChild(view);
				viewParent.removeView(view);
			}
		}
		return index;
	}

	// Replace a view keeping LayoutParams and position
	public static void replaceView(View oldView, View newView) {
		ViewGroup viewParent = (ViewGroup) oldView.getParent();
		ViewGroup.LayoutParams lp = oldView.getLayoutParams();

		if (viewParent != null) {
			int index = Utils.detachView(oldView);

			newView.setLayoutParams(lp);
			newView.setPadding(oldView.getPaddingLeft(), oldView.getPaddingTop(), oldView.getPaddingRight(), oldView.getPaddingBottom());
			newView.setId(oldView.getId());
			viewParent.addView(newView, index);
		}
	}

	static void moveViewTo(View view, ViewGroup newParent) {
		Utils.detachView(view);
		newParent.addView(view);
	}

	public static void moveAllChildren(ViewGroup vgParent, ViewGroup vgTarget) {
		while (vgParent.getChildCount() > 0) {
			Utils.moveViewTo(vgParent.getChildAt(0), vgTarget);
		}
	}

	static int getBackgroundColor(View view) {
		int color = 0;
		Bitmap bitmap;
		Rect oldRect;

		if (view.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				android.graphics.drawable.ColorDrawable drawable = (ColorDrawable) view.getBackground();
				oldRect = new Rect();
				oldRect.set(drawable.getBounds());
				drawable.setBounds(0, 0, 1, 1);
				drawable.draw(canvas);
				color = bitmap.getPixel(0, 0);
				drawable.setBounds(oldRect);
			} else {
				try {
					Method method = ColorDrawable.class.getMethod("getColor");
					Object[] args = new Object[] {};
					color = ((Integer) method.invoke(view.getBackground(), args));
				} catch (NoSuchMethodException e) {} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {}
			}
		}
		return color;
	}

	// Scale bitmap to fit a given size, and preserve aspect ratio
	static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		float heightRatio = (float) bitmap.getHeight() / height;
		float widthRatio = (float) bitmap.getWidth() / width;
		float scale = widthRatio < heightRatio ? heightRatio : widthRatio;
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), true);
		return bitmap;
	}

	static Bitmap decodeBase64Bitmap(String base64) {
		byte[] iconBytes = Base64.decode(base64, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
		return bitmap;
	}

	static Bitmap decodeScaledBitmap(String base64, int width, int height) {
		Bitmap bitmap = decodeBase64Bitmap(base64);

		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			return bitmap;
		} else {
			return scaleBitmap(bitmap, width, height);
		}
	}

	static int getPhoneWindowType() {
		return WindowManager.LayoutParams.TYPE_PHONE;
	}

	static java.text.DateFormat getShortDateFormat(Context context) {
		java.text.SimpleDateFormat format;
		try {
			format = (java.text.SimpleDateFormat) java.text.SimpleDateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
			format.applyPattern(format.toPattern().replaceAll("[^\\p{Alpha}\\.]*y+[^\\p{Alpha}]*", ""));
		} catch (IllegalArgumentException e) {
			format = new java.text.SimpleDateFormat();
			ErrorReporter.reportException(context, e);
		}
		return format;
	}

	public static int getInnerWidth(View v) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		int width = v.getWidth() > 0 ? v.getWidth() : layoutParams.width;
		return width - v.getPaddingRight() - v.getPaddingLeft();
	}

	public static int getInnerHeight(View v) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		int height = v.getHeight() > 0 ? v.getHeight() : layoutParams.height;
		return height - v.getPaddingTop() - v.getPaddingBottom();
	}

	static int withAlpha(int color, int alpha) {
		return (color & 0x00ffffff) + (alpha << 24);
	}

	// Set view alpha, using an animation before Honeycomb
	public static void setViewAlpha(View view, int alpha) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (alpha < 255) {
				AlphaAnimation animation = new AlphaAnimation(0.0f, alpha / 255.0f);
				animation.setDuration(0L);
				animation.setFillAfter(true);
				view.startAnimation(animation);
			} else {
				view.clearAnimation();
			}
		} else {
			view.setAlpha(alpha / 255.0f);
		}
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view, Drawable background) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(background);
		} else {
			view.setBackground(background);
		}
	}

	static boolean isRooted() {
		boolean found = false;
		String[] places = {
			"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
		};

		for (String where : places) {
			if (new File(where + "su").exists()) {
				found = true;
				break;
			}
		}
		return found;
	}

	static boolean postRequest(ArrayList<NameValuePair> parameters, ArrayList<NameValuePair> data, String url) {
		if (url == null) return false;

		int result = 0;
		HttpURLConnection connection = null;

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);

				for (NameValuePair nvp : parameters) {
					httpPost.addHeader(nvp.getName(), nvp.getValue());
				}
				httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
				HttpParams httpParameters = httpclient.getParams();
				HttpProtocolParams.setUseExpectContinue(httpParameters, false);
				HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);

				HttpResponse httpResponse = httpclient.execute(httpPost);
				BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				in.readLine();

				result = (httpResponse.getEntity() == null) ? -1 : httpResponse.getStatusLine().getStatusCode();
			} else {
				URL urlObject = new URL(url);
				URLConnection urlConnection = connection = (HttpURLConnection) urlObject.openConnection();
				((HttpURLConnection) urlConnection).setRequestMethod("POST");

				for (NameValuePair nvp : parameters) {
					urlConnection.addRequestProperty(nvp.getName(), nvp.getValue());
				}
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(20000);
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

				writer.write(buildQueryString(data));
				writer.flush();
				writer.close();
				os.close();
				result = ((HttpURLConnection) urlConnection).getResponseCode();
				connection.disconnect();
			}
		} catch (Exception e) {
			Utils.logExceptionWithTag("<39>", "<40>", e);
			return false;
		} finally {
			if (connection != null) connection.disconnect();
		}
		return result == HttpURLConnection.HTTP_OK;
	}

	private static String buildQueryString(List<NameValuePair> data) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		boolean isFirst = true;

		for (NameValuePair nvp : data) {
			if (isFirst)
				isFirst = false;
			else query.append("&");
			if (nvp.getName() == null || nvp.getValue() == null) continue;
			query.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
			query.append("=");
			query.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
		}
		return query.toString();
	}

	static String readFileAsString(String file) throws java.io.IOException {
		StringBuilder res = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
				res.append(line);
		} finally {
			if (reader != null) reader.close();
		}
		return res.toString();
	}

	static boolean isInternalId(long appId) {
		return appId <= -1;
	}

	static boolean isSettingsId(long appId) {
		return appId <= Constants.SettingsTab.SETTINGS_TAB_ID;
	}

	// Play a click sound and vibrate phone
	static void playClickFeedback(View button) {
		button.playSoundEffect(SoundEffectConstants.CLICK);
		button.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	static void performHapticFeedback(View button) {
		button.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	@SuppressLint("NewApi")
	public static void disableHardwareAcceleration(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@SuppressLint("NewApi")
	static void enableHardwareAcceleration(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	public static Bitmap pictureToBitmap(Picture picture) {
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawPicture(picture);
		return bitmap;
	}

	static void addTouchDelegate(final View parent, final View child) {
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect(0, 0, parent.getWidth(), parent.getHeight());
				TouchDelegate touchDelegate = new TouchDelegate(r, child);
				parent.setTouchDelegate(touchDelegate);
			}
		});
	}

	public static void addTouchDelegateToParent(final View child, final View parent) {
		final ViewGroup viewParent = (ViewGroup) child.getParent();

		if (viewParent != parent.getParent() || viewParent == null) {
			// Both views must share the same parent
			return;
		}
		viewParent.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				child.getHitRect(r);
				TouchDelegate touchDelegate = new TouchDelegate(r, parent);
				viewParent.setTouchDelegate(touchDelegate);
			}
		});
	}

	static byte[] bitmapToPng(Bitmap bitmap) {
		byte[] bytes = null;

		if (bitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bytes = bos.toByteArray();
			bitmap.recycle();
		}
		return bytes;
	}

	static String describeThrowable(Throwable exception) {
		StackTraceElement[] trace = exception.getStackTrace();

		for (StackTraceElement elem : trace) {
			if (elem.toString().contains("com.zentania.sdk")) {
				int start = elem.toString().indexOf("com.zentania.sdk.") + "com.zentania.sdk.".length();
				return exception.getClass().getSimpleName() + ": " + exception.getMessage() + " @" + elem.toString().substring(start).replace(".java", "");
			}
		}
		return exception.getClass().getSimpleName() + ": " + exception.getMessage() + " @" + trace[0].toString();
	}

	static boolean isActionHandled(Context context, String action, String scheme) {
		if (context != null) {
			PackageManager pm = context.getPackageManager();

			if (pm == null) return true;
			Intent intent = new Intent(action);
			if (TextUtils.equals(scheme, "package")) {
				intent.setData(Uri.fromParts(scheme, context.getPackageName(), null));
			}
			List<ResolveInfo> receiverInfo = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);

			for (ResolveInfo info : receiverInfo) {
				if (info.activityInfo.packageName.equals(context.getPackageName())) return true;
			}
			return false;
		}
		return true;
	}

	static boolean isUiServiceAvailable(Context context) {
		return !isUiServiceEnabled(context) || isServiceDeclared(context, ZentaniaUIService.class);
	}

	static boolean isUiServiceBound(Context context) {
		if (isUiServiceAvailable(context) && isUiServiceEnabled(context)) {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent("com.zentania.sdk.BIND_UI_SERVICE");
			List<ResolveInfo> resolved;

			if (pm != null) {
				resolved = pm.queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);
				if (resolved != null) {
					for (ResolveInfo info : resolved) {
						if (info.serviceInfo != null) {
							if (info.serviceInfo.packageName != null && info.serviceInfo.packageName.equals(context.getPackageName())) {
								return true;
							}
						}
					}
				}
			} else {
				return true;
			}
			return false;
		}
		return true;
	}

	static boolean isAppServiceAvailable(Context context) {
		return isServiceDeclared(context, ZentaniaAppService.class);
	}

	private static boolean isServiceDeclared(Context context, Class<?> clazz) {
		ComponentName cn = new ComponentName(context, clazz);

		if (context != null) {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				try {
					pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	static void init() {}

	static boolean isInstalledOnExternalStorage(Context context) {
		PackageManager pm = context.getPackageManager();

		try {
			return ((pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	static boolean containsRtlCharacters(String s) {
		boolean result = false;
		for (char c : s.toCharArray())
			if (c >= 0x5d0 && c <= 0x6ff) {
				result = true;
				break;
			}
		return result;
	}
}
