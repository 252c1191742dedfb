package com.zentania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import com.zentania.sdk.BubbleBadgeType;
import com.zentania.sdk.BubbleImageAd;
import com.zentania.sdk.BubbleImageAdActionsListener;
import com.zentania.sdk.BubbleImageAdLoadedListener;
import com.zentania.sdk.BubbleRewardedAd;
import com.zentania.sdk.BubbleRewardedAdActionsListener;
import com.zentania.sdk.BubbleRewardedAdLoadedListener;
import com.zentania.sdk.BubbleRewardedAdVideoListener;
import com.zentania.stubs.AdNetworkServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Bubble ads in the example host app: its notes screen loads an image ad from the stand-in ad
 * network (stubs/adnetwork), shows its bubble, and the user taps it, opens the call to action,
 * closes the ad and drags a second bubble away; then a rewarded video ad plays. The system's part
 * here: delivering the touches to the windows and compositing the windows into PNGs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsDrive {
    private static final File OUT = new File("target/example");

    @Test
    public void run() throws Exception {
        AndroidSystem.install(RuntimeEnvironment.getApplication());
        OUT.mkdirs();
        try (AdNetworkServer network = new AdNetworkServer()) {
            // the SDK's setting for its ad network, pointed at the stand-in
            System.setProperty("com.zentania.sdk.adNetworkUrl", network.unitsUrl());
            Activity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();

            BubbleImageAd ad = new BubbleImageAd(notes).setAdUnitId("notes-pro").setAdActionsListener(new BubbleImageAdActionsListener() {
                public void onBubbleClicked() { System.out.println("example: image ad onBubbleClicked"); }
                public void onAdDismissed() { System.out.println("example: image ad onAdDismissed"); }
                public void onCallToActionButtonClicked() { System.out.println("example: image ad onCallToActionButtonClicked"); }
                public void onAdMinimized() { System.out.println("example: image ad onAdMinimized"); }
            });
            ad.loadAd(new BubbleImageAdLoadedListener() {
                public void onAdLoaded(BubbleImageAd loaded) { System.out.println("example: image ad onAdLoaded, isAdLoaded=" + loaded.isAdLoaded()); }
                public void onAdFailedToLoad(String error) { System.out.println("example: image ad onAdFailedToLoad " + error); }
            });
            await(ad::isAdLoaded);
            System.out.println("example: ad network was asked for " + network.requests());

            ad.showAd(notes);
            await(ad::isAdShown);
            View bubble = window(notes, "FloatingView");
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubble.getLayoutParams();
            System.out.println("example: bubble window at " + at.x + "," + at.y + " size " + at.width + "x" + at.height
                    + ", balloon '" + ((TextView) window(notes, "TextView")).getText() + "', isAdShown=" + ad.isAdShown());
            save(screen(notes), "ad-bubble.png");

            tap(bubble);
            save(screen(notes), "ad-overlay.png");
            View cta = find(windows(notes).get(windows(notes).size() - 1), "RoundedShadowView");
            cta.performClick();
            Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("example: call to action opens " + landing.getData());
            View close = find(windows(notes).get(windows(notes).size() - 1), "StateFrameLayout");
            close.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
            System.out.println("example: overlay closed, windows " + windows(notes).size() + ", isAdLoaded=" + ad.isAdLoaded());

            ad.setAllowDismissBeforeOpen(true);
            ad.setBubbleBadgeType(BubbleBadgeType.AD);
            ad.showAd(notes);
            idle(0);
            drag(window(notes, "FloatingView"));
            System.out.println("example: after the drag isAdShown=" + ad.isAdShown());
            idle(1600);
            System.out.println("example: 1.5 s later the bubble window is " + (window(notes, "FloatingView") == null ? "gone" : "still there"));

            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.rgb(0xe6, 0x51, 0x00));
            final boolean[] loaded = new boolean[1];
            BubbleRewardedAd video = new BubbleRewardedAd(notes);
            video.setAdUnitId("bonus-video").setNotificationText("Watch a video for a bonus").setBubbleIcon(icon)
                    .setAdActionsListener(new BubbleRewardedAdActionsListener() {
                        public void onBubbleClicked() { System.out.println("example: rewarded ad onBubbleClicked"); }
                        public void onBubbleDismissed() { System.out.println("example: rewarded ad onBubbleDismissed"); }
                    })
                    .setAdVideoListener(new BubbleRewardedAdVideoListener() {
                        public void onVideoCompleted() { System.out.println("example: rewarded ad onVideoCompleted"); }
                        public void onVideoPlaybackError(String error) { System.out.println("example: rewarded ad onVideoPlaybackError " + error); }
                    });
            video.loadAd(notes, new BubbleRewardedAdLoadedListener() {
                public void onAdLoaded() { loaded[0] = true; System.out.println("example: rewarded ad onAdLoaded"); }
                public void onAdFailedToLoad(String error) { System.out.println("example: rewarded ad onAdFailedToLoad " + error); }
            });
            await(() -> loaded[0]);
            video.showAd(notes);
            await(video::isAdShown);
            tap(window(notes, "FloatingView"));
            System.out.println("example: video playing in " + window(notes, "ImageView"));
            idle(1600);

            final boolean[] failed = new boolean[1];
            new BubbleImageAd(notes).setAdUnitId("no-such-unit").loadAd(new BubbleImageAdLoadedListener() {
                public void onAdLoaded(BubbleImageAd loaded) { System.out.println("example: unexpected onAdLoaded"); }
                public void onAdFailedToLoad(String error) { failed[0] = true; System.out.println("example: unknown unit onAdFailedToLoad " + error); }
            });
            await(() -> failed[0]);
        } finally {
            System.clearProperty("com.zentania.sdk.adNetworkUrl");
        }
    }

    /** Runs the main looper with its clock in step with real time until done (the network answers from other threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
            Thread.sleep(10);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<View> windows(Activity activity) {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private static View window(Activity activity, String type) {
        for (View v : windows(activity)) {
            if (v.getClass().getSimpleName().equals(type)) return v;
        }
        return null;
    }

    private static View find(View root, String type) {
        if (root.getClass().getSimpleName().equals(type)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(300);
    }

    private static void drag(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 150, 440, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 150, 440, 0));
        idle(0);
    }

    /**
     * The screen as the system composes it: the activity's windows in order, each at its place,
     * dimming what lies behind a window that asks for it. The renderer's surface is left out: it
     * only draws while the bubble moves.
     */
    private static Bitmap screen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (View v : windows(activity)) {
            if (find(v, "SurfaceView") != null || v.getWidth() <= 1) continue;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            int x = v == decor || lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? 0
                    : (lp.gravity & Gravity.RIGHT) == Gravity.RIGHT ? screen.getWidth() - lp.x - v.getWidth() : lp.x;
            int y = v == decor || lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? 0 : lp.y;
            canvas.save();
            canvas.translate(x, y);
            v.draw(canvas);
            canvas.restore();
        }
        return screen;
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        File f = new File(OUT, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("example: wrote " + f + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
