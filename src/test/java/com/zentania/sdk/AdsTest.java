package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.volley.NetworkDispatcher;
import com.zentania.stubs.AdNetworkServer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Bubble ads (image, rewarded, link) against the stand-in ad network (stubs/adnetwork). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    private AdNetworkServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Field cache = AdUnitLoader.class.getDeclaredField("adUnitCache");
        cache.setAccessible(true);
        cache.set(null, null);
        server = new AdNetworkServer();
        System.setProperty("com.zentania.sdk.adNetworkUrl", server.unitsUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("com.zentania.sdk.adNetworkUrl");
        server.close();
    }

    @Test
    public void imageAdLoadsShowsOpensAndMinimizes() throws Exception {
        BubbleImageAd ad = new BubbleImageAd(activity).setAdUnitId("notes-pro").setAdActionsListener(imageActions());
        ad.loadAd(imageLoaded());
        await(() -> !events.isEmpty());
        assertEquals(List.of("loaded"), events);
        assertTrue(ad.isAdLoaded());

        ad.showAd(activity);
        idle(0);
        assertTrue(ad.isAdShown());
        assertEquals("Try Notes Pro free", ((TextView) window(TextView.class)).getText().toString());
        assertTrue("badge drawn", redPixels(window(FloatingView.class)) > 20);

        tap(window(FloatingView.class));
        ViewGroup overlay = (ViewGroup) windows().get(windows().size() - 1);
        assertEquals(List.of("loaded", "clicked"), events);
        assertTrue(contains(overlay, ad.mAdView));
        assertNull("balloon closed", window(TextView.class));

        ((AdItemView) ad.mAdView).findViewByName("button").performClick();
        View close = find(overlay, StateFrameLayout.class);
        close.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(List.of("loaded", "clicked", "cta", "minimized"), events);
        assertFalse(windows().contains(overlay));
        assertTrue("still loaded", ad.isAdLoaded());

        ad.dismissAd();
        assertNull(window(FloatingView.class));
        assertFalse(ad.isAdShown());
        assertEquals(4, events.size());
    }

    @Test
    public void imageAdIsDraggedAwayOnlyWhenAllowed() throws Exception {
        BubbleImageAd ad = new BubbleImageAd(activity).setAdUnitId("notes-pro").setAdActionsListener(imageActions());
        ad.setBubbleBadgeType(BubbleBadgeType.EMPTY);
        ad.loadAndShowAd(activity);
        await(ad::isAdShown);
        assertEquals(0, redPixels(window(FloatingView.class)));

        drag(window(FloatingView.class));
        assertTrue("not before it was opened", events.isEmpty());

        ad.setAllowDismissBeforeOpen(true);
        ad.showAd(activity);
        idle(0);
        drag(window(FloatingView.class));
        assertEquals(List.of("dismissed"), events);
        assertFalse(ad.isAdShown());
        idle(1600);
        assertNull(window(FloatingView.class));
    }

    @Test
    public void imageAdBubbleDroppedOnTheLeftEdgeMovesItsWindowThere() throws Exception {
        BubbleImageAd ad = new BubbleImageAd(activity).setAdUnitId("notes-pro").setAdActionsListener(imageActions());
        ad.loadAndShowAd(activity);
        await(ad::isAdShown);
        View bubble = window(FloatingView.class);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int edge = 10 - params.width / 2;
        long t = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, edge, 210, 0));
        idle(0);
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, edge, 210, 0));
        idle(0);
        assertEquals(0, params.x);
        assertEquals(200, params.y);
    }

    @Test
    public void rewardedAdPlaysItsVideoThroughTheProvider() throws Exception {
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        BubbleRewardedAd ad = new BubbleRewardedAd(activity);
        ad.setAdUnitId("bonus-video").setNotificationText("Watch for a bonus").setBubbleIcon(icon)
                .setAdActionsListener(new BubbleRewardedAdActionsListener() {
                    public void onBubbleClicked() { events.add("clicked"); }
                    public void onBubbleDismissed() { events.add("dismissed"); }
                }).setAdVideoListener(new BubbleRewardedAdVideoListener() {
                    public void onVideoCompleted() { events.add("completed"); }
                    public void onVideoPlaybackError(String error) { events.add("error " + error); }
                });
        ad.loadAd(activity, rewardedLoaded());
        await(() -> !events.isEmpty());
        assertEquals(List.of("loaded"), events);

        ad.showAd(activity);
        idle(0);
        assertEquals("Watch for a bonus", ((TextView) window(TextView.class)).getText().toString());
        tap(window(FloatingView.class));
        assertEquals(List.of("loaded", "clicked"), events);
        assertTrue("video playing", window(ImageView.class) != null);
        assertNull("bubble closed", window(FloatingView.class));
        idle(1600);
        assertEquals(List.of("loaded", "clicked", "completed"), events);
        assertNull(window(ImageView.class));

        ad.setAllowDismissBeforeOpen(true);
        ad.loadAd(activity, rewardedLoaded());
        await(ad::isAdLoaded);
        ad.showAd(activity);
        idle(0);
        drag(window(FloatingView.class));
        assertEquals("dismissed", events.get(events.size() - 1));
    }

    @Test
    public void rewardedAdWithAnIconThatDoesNotDecodeShowsItsBubble() throws Exception {
        BubbleRewardedAd ad = new BubbleRewardedAd(activity);
        ad.setAdUnitId("bonus-video").setBubbleIcon(new byte[] {1, 2, 3});
        ad.loadAd(activity, rewardedLoaded());
        await(ad::isAdLoaded);
        ad.showAd(activity);
        idle(0);
        assertTrue(ad.isAdShown());
        assertTrue(window(FloatingView.class) != null);
    }

    @Test
    public void linkAdFindsNoProviderAndShowsNothing() throws Exception {
        BubbleRewardedLinkAd ad = new BubbleRewardedLinkAd(activity).setAdUnitId("bonus-link");
        ad.loadAd(new BubbleRewardedLinkAdLoadedListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(String error) { events.add(error); }
        });
        await(() -> !events.isEmpty());
        assertEquals(List.of(ErrorCode.ADS_PROVIDER_NOT_FOUND.toString()), events);
        ad.showAd(activity);
        idle(0);
        assertNull(window(FloatingView.class));
    }

    @Test
    public void failuresReachTheLoadListenerWithTheirReason() throws Exception {
        new BubbleImageAd(activity).setAdUnitId("no-such-unit").loadAd(imageLoaded());
        await(() -> !events.isEmpty());
        assertEquals(ErrorCode.FAILED_TO_FETCH_AD_UNIT + " No ad unit with id no-such-unit", events.remove(0));

        new BubbleImageAd(activity).setAdUnitId("broken-media").loadAd(imageLoaded());
        await(() -> !events.isEmpty());
        assertTrue(events.get(0), events.remove(0).startsWith(ErrorCode.IMAGE_DOWNLOAD_FAILURE.toString()));

        new BubbleImageAd(activity).setAdUnitId("").loadAd(imageLoaded());
        new BubbleRewardedAd(activity).setAdUnitId("").loadAd(activity, rewardedLoaded());
        assertEquals(List.of(ErrorCode.AD_UNIT_NOT_INITIALIZED.toString(), ErrorCode.AD_UNIT_NOT_INITIALIZED.toString()), events);
        events.clear();

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new BubbleImageAd(activity).setAdUnitId("notes-pro").loadAd(imageLoaded());
        assertEquals(List.of(ErrorCode.NO_CONNECTION + " "), events);
    }

    @Test
    public void adUnitFetchesShareOneRequestQueue() throws Exception {
        new BubbleImageAd(activity).setAdUnitId("notes-pro").loadAd(imageLoaded());
        await(() -> !events.isEmpty());
        long dispatchers = volleyDispatchers();
        new BubbleImageAd(activity).setAdUnitId("news-daily").loadAd(imageLoaded());
        await(() -> events.size() > 1);
        assertEquals(List.of("loaded", "loaded"), events);
        assertEquals(dispatchers, volleyDispatchers());
    }

    @Test
    public void linkLoadRetriedFromTheFailureCallbackIsAnswered() throws Exception {
        BubbleRewardedLinkAdsProvider provider = new BubbleRewardedLinkAdsProvider(activity, "link", null) { };
        provider.loadAd(new BubbleRewardedLinkAdsProvider.OnAdLoadedListener() {
            public void onAdLoaded(BubbleRewardedLinkAd loaded) { }
            public void onAdFailedToLoad(String code) {
                provider.loadAd(new BubbleRewardedLinkAdsProvider.OnAdLoadedListener() {
                    public void onAdLoaded(BubbleRewardedLinkAd loaded) { events.add("link loaded"); }
                    public void onAdFailedToLoad(String code) { }
                });
            }
        });
        provider.onAdFailedToLoad("timeout");
        provider.onAdLoaded(null);
        assertEquals(List.of("link loaded"), events);
    }

    @Test
    public void imageAdBubbleOnASecondActivityOutlivesTheFirst() throws Exception {
        ActivityController<ListActivity> first = Robolectric.buildActivity(ListActivity.class).setup();
        BubbleImageAd ad = new BubbleImageAd(activity).setAdUnitId("notes-pro");
        ad.loadAndShowAd(first.get());
        await(ad::isAdShown);
        ad.showAd(activity);
        idle(0);
        View bubble = window(FloatingView.class);
        first.destroy();
        assertTrue(windows().contains(bubble));
    }

    @Test
    public void imageAdOverlayIsRemovedWhenItsActivityFinishes() throws Exception {
        ActivityController<ListActivity> host = Robolectric.buildActivity(ListActivity.class).setup();
        BubbleImageAd ad = new BubbleImageAd(activity).setAdUnitId("notes-pro");
        ad.loadAndShowAd(host.get());
        await(ad::isAdShown);
        tap(window(FloatingView.class));
        View overlay = windows().get(windows().size() - 1);
        host.get().finish();
        host.pause().stop().destroy();
        assertFalse(windows().contains(overlay));
        assertNull(window(FloatingView.class));
    }

    @Test
    public void rewardedAdBubbleOnASecondActivityOutlivesTheFirst() throws Exception {
        ActivityController<ListActivity> first = Robolectric.buildActivity(ListActivity.class).setup();
        BubbleRewardedAd ad = new BubbleRewardedAd(activity);
        ad.setAdUnitId("bonus-video").setBubbleIcon(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        ad.loadAd(first.get(), rewardedLoaded());
        await(ad::isAdLoaded);
        ad.showAd(first.get());
        ad.showAd(activity);
        idle(0);
        View bubble = window(FloatingView.class);
        first.destroy();
        assertTrue(windows().contains(bubble));
    }

    private BubbleImageAdActionsListener imageActions() {
        return new BubbleImageAdActionsListener() {
            public void onBubbleClicked() { events.add("clicked"); }
            public void onAdDismissed() { events.add("dismissed"); }
            public void onCallToActionButtonClicked() { events.add("cta"); }
            public void onAdMinimized() { events.add("minimized"); }
        };
    }

    private BubbleImageAdLoadedListener imageLoaded() {
        return new BubbleImageAdLoadedListener() {
            public void onAdLoaded(BubbleImageAd ad) { events.add("loaded"); }
            public void onAdFailedToLoad(String error) { events.add(error); }
        };
    }

    private BubbleRewardedAdLoadedListener rewardedLoaded() {
        return new BubbleRewardedAdLoadedListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(String error) { events.add(error); }
        };
    }

    /** Volley's network dispatcher threads alive now (each request queue starts four). */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Runs the main looper with its clock in step with real time until done (Volley answers from its threads). */
    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
            Thread.sleep(10);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private View window(Class<?> type) {
        for (View v : windows()) {
            if (v.getClass() == type) return v;
        }
        return null;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(0);
    }

    /** Drags the bubble from its place to the bottom of the screen and lets go there. */
    private static void drag(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 150, 440, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 150, 440, 0));
        idle(0);
    }

    private static int redPixels(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int red = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (Color.red(b.getPixel(x, y)) > 200 && Color.green(b.getPixel(x, y)) < 60) red++;
        return red;
    }

    private static boolean contains(View root, View v) {
        return find(root, v.getClass()) == v;
    }

    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
