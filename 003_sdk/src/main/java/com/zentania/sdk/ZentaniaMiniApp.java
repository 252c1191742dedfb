package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Class representing a mini app
 */
public class ZentaniaMiniApp {

    /**
     * A lock screen availability constant indicates that the mini app will appear on the lock screen
     * when the device is locked
     */
    public static final int FLAG_AVAILABLE_ON_LOCK_SCREEN = 285212672;
    /**
     * A lock screen availability flag indicates that the mini app will not appear on the lock screen
     * when the device is locked.
     */
    public static final int FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN = 268435456;
    /**
     * A lock screen availability flag indicates that the mini app will appear ONLY when the device is locked
     */
    public static final int FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN = 16777216;

    public int bubbleBackgroundColor = 0;

    public byte[] icon = null;
    Intent contentIntent;
    public CharSequence contentText;
    public int notificationBadgeNumber;
    public CharSequence notificationText;
    public CharSequence contentTitle;

    public Date when;

    public long notificationSnoozeDuration;

    int notificationColor;
    int notificationDefaults;
    Uri soundUri;
    long[] vibrationPattern;
    int ledColor;
    int notificationIconRes;
    /**
     * Package name of the application that created the mini app
     */
    String packageName;

    boolean ongoing = false;

    boolean autoCancel = true;

    /**
     * Configures which lock screen the mini app should be visible in
     */
    int lockScreenAvailability = ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;

    @Deprecated
    Bundle extras;

    /**
     * Bubble icon opacity
     */
    int iconOpacity = -1;

    /**
     * Bubble icon size
     */
    int bubbleSize;

    BrowserConfig browserConfig;

    long appId;
    String activityClassName;
    int miniAppType;

    int category;

    private static final boolean DEBUG = false;

    ZentaniaMiniApp() {
    }

    /**
     * An unresolvable class name becomes a RuntimeException wrapping ClassNotFoundException.
     */
    ZentaniaMiniApp(Context context, String activityClassName, int miniAppType) {
        Class<?> cls;
        Intent intent;
        try {
            cls = Class.forName(activityClassName);
            intent = new Intent(context,cls);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        init(context, intent, miniAppType);
    }

    ZentaniaMiniApp(Context context, Class<?> activityClass, int miniAppType) {
        Intent intent = new Intent(context,activityClass);
        init(context, intent, miniAppType);
    }

    ZentaniaMiniApp(Context context, Intent intent, int miniAppType) {
        init(context, intent, miniAppType);
    }

    /**
     * The intent must be explicit, because the class name is read from its component. The title
     * falls back to an empty string when the app label cannot be loaded, for example when labelRes
     * is 0.
     */
    void init(Context context, Intent intent, int miniAppType){
        packageName = context.getPackageName();
        this.activityClassName = intent.getComponent().getClassName();
        this.miniAppType = miniAppType;
        try {
            contentTitle = context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
            contentTitle = "";
        }
        // The intent is copied and pinned to this package, so later changes to the caller's intent
        // do not reach the mini app.
        this.contentIntent = new Intent(intent);
        this.contentIntent.setPackage(packageName);
    }

    /**
     * Mutable fields are duplicated: intent, icon, extras, date, URI, vibration pattern and
     * browser config. CharSequence fields are shared. If the browser config class cannot be
     * instantiated, the copy has no browser config.
     */
    ZentaniaMiniApp(ZentaniaMiniApp toCopy) {
        this.appId = toCopy.appId;
        this.activityClassName = toCopy.activityClassName;

        if (toCopy.contentIntent != null)
            this.contentIntent = new Intent(toCopy.contentIntent);
        if (toCopy.icon != null)
            this.icon = toCopy.icon.clone();

        this.bubbleBackgroundColor = toCopy.bubbleBackgroundColor;
        this.iconOpacity = toCopy.iconOpacity;
        this.bubbleSize = toCopy.bubbleSize;

        if (toCopy.extras != null)
            this.extras = new Bundle(toCopy.extras);

        this.packageName = toCopy.packageName;
        this.miniAppType = toCopy.miniAppType;
        this.notificationBadgeNumber = toCopy.notificationBadgeNumber;
        this.contentTitle = toCopy.contentTitle;
        this.contentText = toCopy.contentText;
        this.notificationText = toCopy.notificationText;
        if (toCopy.when != null)
            this.when = new Date(toCopy.when.getTime());
        this.notificationIconRes = toCopy.notificationIconRes;
        this.notificationColor = toCopy.notificationColor;
        this.notificationDefaults = toCopy.notificationDefaults;
        if (toCopy.soundUri != null) {
            this.soundUri = toCopy.soundUri.buildUpon().build();
        }
        if (toCopy.vibrationPattern != null)
            this.vibrationPattern = toCopy.vibrationPattern.clone();
        this.ledColor = toCopy.ledColor;
        this.ongoing = toCopy.ongoing;
        this.autoCancel = toCopy.autoCancel;
        this.lockScreenAvailability = toCopy.lockScreenAvailability;
        this.notificationSnoozeDuration = toCopy.notificationSnoozeDuration;
        if(toCopy.browserConfig != null){
            try {
                this.browserConfig = toCopy.browserConfig.getClass().newInstance();
                this.browserConfig.mode = toCopy.browserConfig.mode;
                for(String item : toCopy.browserConfig.items){
                    this.browserConfig.items.add(item);
                }
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            }
        }
        this.category = toCopy.category;
    }

    /**
     * The array is stored as given, not copied.
     */
    public ZentaniaMiniApp setIcon(byte[] iconBytes) {
        this.icon = iconBytes;
        return this;
    }

    /**
     * Set the mini app icon from a bitmap
     *
     * @param iconBitmap icon bitmap
     * @return The same builder
     */
    public ZentaniaMiniApp setIcon(Bitmap iconBitmap) {
        // An immutable copy is converted, not the caller's bitmap.
        setIcon(ZentaniaHelper.bitmapToBytes(iconBitmap.copy(iconBitmap.getConfig(), false)));
        return this;
    }

    /**
     * Set the mini app icon from a drawable resource
     *
     * @param iconId resource identifier for the icon
     * @return The same builder
     */
    public ZentaniaMiniApp setIcon(Context context, int iconId) {
        // The resource must resolve to a BitmapDrawable and is stored as PNG bytes.
        try {
            Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(iconId)).getBitmap();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            this.icon = out.toByteArray();
        } catch (Resources.NotFoundException e) {
            throw new ZentaniaException("Mini app icon not found - Does your application has an icon?");
        }
        return this;
    }

    /**
     * Register an {@link android.content.Intent} to start when the user taps the mini app
     *
     * @param intent mini app action that should be trigger upon click
     * @return The same mini app
     */
    public ZentaniaMiniApp setContentIntent(Intent intent) {
        // Requires an explicit intent. The no-argument constructor leaves packageName null, and
        // then the copy gets no package restriction.
        this.contentIntent = new Intent(intent);
        this.activityClassName = intent.getComponent().getClassName();
        this.contentIntent.setPackage(packageName);
        return this;
    }

    /**
     * A copy is returned, so callers cannot change the stored intent.
     */
    public Intent getContentIntent(){
        return new Intent(contentIntent);
    }

    public long getAppId() {
        return appId;
    }

    /**
     * Set the bubble icon opacity.
     *
     * @param alpha Alpha channel value, between 0 - 255
     */
    public void setIconOpacity(int alpha) {
        // The accepted range includes both ends: 0 and 255 are allowed.
        if (alpha < 0 || alpha > 255) {
            throw new ZentaniaException("Invalid bubble opacity. Alpha channel value should be between 0 - 255");
        }
        iconOpacity = alpha;
    }

    /**
     * Get the alpha channel value of the bubble icon
     */
    public int getIconOpacity() {
        // -1 means never set, which reads as fully opaque, 255.
        return iconOpacity == -1 ? 255 : iconOpacity;
    }

    /**
     * Set the mini app bubble size.
     *
     * @param radius size of the bubble in dp. Between 10 - 50
     */
    public void setBubbleSize(int radius) {
        if (radius < 10 || radius > 50) {
            throw new ZentaniaException("Invalid bubble size. Bubble radius should be between 10 - 50 dp");
        }
        bubbleSize = radius;
    }

    /**
     * Get the mini app bubble size.
     *
     * @return bubble radius if set. Otherwise default size (25dp) is returned
     */
    public int getBubbleSize() {
        // Any value below 10, including the unset 0, reads as the 25 dp default.
        return bubbleSize >= 10 ? bubbleSize : 25;
    }

    /**
     * Set mini app lock screen availability
     *
     * @param flag behavior flag on the lock screen. Value can be one of the following: &lt;ul&gt;
     *             &lt;li&gt;{@link com.zentania.sdk.ZentaniaMiniApp#FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN}&lt;/li&gt;
     *             &lt;li&gt;{@link com.zentania.sdk.ZentaniaMiniApp#FLAG_AVAILABLE_ON_LOCK_SCREEN}&lt;/li&gt;
     *             &lt;li&gt;{@link com.zentania.sdk.ZentaniaMiniApp#FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN}&lt;/li&gt;
     *             &lt;ul&gt;
     */
    public void setLockScreenAvailability(int flag) {
        if (flag != FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN
                && flag != FLAG_AVAILABLE_ON_LOCK_SCREEN
                && flag != FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN) {
            throw new ZentaniaException("Invalid lock screen avaialabiliy flag. " +
                    "You shuold use one of the following: " +
                    "\nZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN, " +
                    "\nZentaniaMiniApp.FLAG_AVAILABLE_ON_LOCK_SCREEN, " +
                    "\nZentaniaMiniApp.FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN");
        }
        lockScreenAvailability = flag;
    }

    /**
     * Return the mini app behavior on the lock screen
     *
     * @return mini app behavior flag on the lock screen
     */
    public int getLockScreenAvailability() {
        // A stored 0 reads as FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN.
        return lockScreenAvailability == 0 ? FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN : lockScreenAvailability;
    }

    void log(String message) {
        ZentaniaHelper.logWithTag("<384>", message);
    }
}
