/*
 * Builds and drives a set of overlay windows through WindowManager. These are a sidebar window
 * filled from a loaded layout, a root ZentaniaAnimatedSurfaceView that draws animated sprites
 * (tab, panel snapshot, bubble, tooltip), a small touchable bubble window, an invisible tooltip
 * overlay, an on-demand menu window, and two one-pixel edge sensor windows whose sizes give the
 * usable content area. Construction loads stored bubble placement, builds the views and windows,
 * then waits for the first layout to create the sensors; every later sensor resize reruns
 * recalculateLayout, which sizes the sidebar, places the bubble and picks a top or bottom menu.
 * Shared flags such as sidebarOpen, menuOpen, bubbleShown and bubbleHidden tie the touch handlers,
 * sprite callbacks and scheduled window updates together. Requests leave through the
 * ActionListener, MiniAppListener, NavigationListener and VisibilityListener callbacks, which must
 * be set before any touch arrives.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

class ZentaniaMainUI {

	/**
	 * Passed to ActionListener.onSourceClicked to say which control produced the request; the hide
	 * button, a bubble tap while the sidebar is open, and a tap outside the content area send
	 * their values here.
	 */
	enum ClickSource {
		CLICK_HIDE_BUTTON, CLICK_BACK, CLICK_BUBBLE, CLICK_SEARCH_URL_NAVIGATION, CLICK_OUTSIDE
	}

	/**
	 * Share of contentWidth given to the content area; recalculateLayout turns a 1080-px-wide
	 * screen into an 864-px mainWidth.
	 */
	static final float SIDEBAR_WIDTH_RATIO = 0.8f;
	static final int ANIM_SHORT_MS = 200;
	static final int ANIM_LONG_MS = 800;
	static final int ANIM_MEDIUM_MS = 400;
	/**
	 * Delay before the root window shrinks back to 1x1 after its last sprite hides, and also the
	 * collapse time used by autoHideBubble.
	 */
	private static final int DELAY_HIDE_MS = 1000;
	private static final int ANIM_OFFSET_MS = 200;

	/**
	 * Slide and expand duration for the bubble in showBubble, showBubbleHint and autoHideBubble.
	 */
	static final int BUBBLE_SLIDE_MS = ANIM_LONG_MS;
	/**
	 * How long a hint stays up: the bubble collapse duration in showBubbleHint and the pause
	 * before the tooltip starts fading.
	 */
	static final int BUBBLE_HINT_MS = 5000;
	/**
	 * Fade-in and fade-out time of the hint tooltip; with BUBBLE_HINT_MS a hint lasts about 800 +
	 * 5000 + 800 ms.
	 */
	static final int TOOLTIP_FADE_MS = ANIM_LONG_MS;
	/**
	 * Quicker fade used when hideTooltip cuts a tooltip short.
	 */
	static final int TOOLTIP_HIDE_MS = 300;

	private AnalyticsTracker analytics;
	/**
	 * Read from the manifest meta-data in initWindow; stays true when the entry is missing or
	 * reading fails.
	 */
	private boolean footerSupported = true;
	private Context context;

	private ZentaniaHandler scheduler;
	private VisibilityListener visibilityListener;
	private MiniAppListener miniAppListener;

	private MainMenuView.MenuListener menuListener;
	private ActionListener actionListener;
	private TransformAnimator.Listener widgetListener;
	/**
	 * True from openSidebar until closeSidebar; it gates outside-tap handling, the delayed root
	 * shrink, bubble presses and where panel moves put the sidebar window.
	 */
	private boolean sidebarOpen = false;
	/**
	 * Set only by showMenu and cleared only by hideMenu; toggleSidebarMenu reads it but leaves the
	 * change to the listener.
	 */
	private boolean menuOpen;
	/**
	 * Tracks whether the alt menu strip is expanded so refreshSnapshot can collapse it for the
	 * snapshot and restore it afterwards.
	 */
	private boolean altMenuShown;
	/**
	 * Root window that draws every sprite; it stays 1x1 and untouchable except while a sprite is
	 * visible or touch is enabled.
	 */
	private ZentaniaAnimatedSurfaceView rootContainer;

	private FrameLayout sidebarFrame;
	private LinearLayout contentArea;
	private FrameLayout appsArea;
	private LinearLayout headerView;
	private LinearLayout footerView;
	private FrameLayout hideSidebarButton;
	private TextView titleView;

	private StateDrawableLayout headerMenuButton;
	private MainMenuView menuView;
	private StateDrawableLayout menuButton;
	private StateDrawableLayout faviconButton;
	private StateDrawableLayout backButton;

	private StateDrawableLayout closeButton;
	private StateDrawableLayout fullscreenButton;
	private LinearLayout navMenuLayout;
	private LinearLayout altMenuLayout;
	private SettingsView settingsView;
	private SearchView searchView;
	private NavigationListener navigationListener;

	/**
	 * Window parameters edited in place and pushed with updateViewLayout, mostly through posted
	 * runnables.
	 */
	private WindowManager.LayoutParams sidebarParams;
	private WindowManager.LayoutParams rootParams;
	private WindowManager.LayoutParams menuParams;

	private LayoutLoader layoutLoader;
	private PreferenceStore prefs;
	private WindowManager windowManager;

	private CollapseAnimation altMenuAnim;
	private MenuItem currentMiniApp;
	private MenuItem defaultMiniApp;
	/**
	 * True when the screen is taller than wide; the menu then opens above the footer and the alt
	 * menu strip is shown.
	 */
	private boolean menuAtBottom;
	/**
	 * True while the bubble window draws nothing and the root sprite shows the bubble; false while
	 * the bubble window draws its own snapshot.
	 */
	private boolean bubbleHidden;
	/**
	 * Set when a switch between the bubble window and the root sprite is queued; BubbleView.draw
	 * performs the switch and clears it, or keeps it set to retry.
	 */
	private boolean bubbleRedrawPending;

	private View loadingView;

	private boolean isLandscape = false;

	/**
	 * Id of the current mini app whose removal waits until the menu closes; 0 means none is
	 * pending.
	 */
	private long pendingRemoveId;

	private SearchView.SearchListener searchListener;

	/**
	 * Content area size, set from the edge sensors in recalculateLayout; the sidebar adds half the
	 * hide button to the width.
	 */
	private int mainHeight = 0;
	private int mainWidth = 0;
	private int sidebarHeight = 0;
	private int sidebarWidth = 0;

	/**
	 * Size of the last snapshot rendered into sidebarPanel; onSidebarSizeChanged compares it with
	 * the main size to decide on a new snapshot.
	 */
	private int snapshotHeight;
	private int snapshotWidth;
	private int sidebarColor;
	private int sidebarBorderWidth;
	/**
	 * Guards navMenuLayout's child list while items are inserted, removed or read.
	 */
	private final Object childLock = new Object();
	/**
	 * One-pixel windows stretched across the full width and the full height; their sizes become
	 * contentWidth and contentHeight.
	 */
	private View topEdgeSensor;
	private View sideEdgeSensor;
	private int contentWidth;
	private int contentHeight;
	/**
	 * Last fit result sent to VisibilityListener; changes only when recalculateLayout measures a
	 * different value.
	 */
	private boolean contentFitsScreen;
	/**
	 * Vertical position of the bubble centre as a fraction of contentHeight, loaded from and saved
	 * to preferences.
	 */
	private float bubbleRatioY = 0.5f;
	/**
	 * Screen edge the bubble rests on, either BubbleView.SIDE_LEFT (-1) or SIDE_RIGHT (1).
	 */
	private int bubbleSide = BubbleView.SIDE_RIGHT;
	private SidebarTab sidebarTab;
	/**
	 * Whether the bubble should be on screen; syncClickable makes the bubble window touchable
	 * exactly when this is true.
	 */
	private boolean bubbleShown;

	private TooltipView tooltipView;
	private FloatingBubble bubbleWidget;
	private BubbleView bubbleView;
	private WindowManager.LayoutParams bubbleParams;
	private BitmapOverlay sidebarPanel;
	private DismissOverlay dismissOverlay;

	/**
	 * Must run before initWindow, which needs the scheduler and analytics. The stored bubble
	 * placement is read from store "uprf" under keys "uiprf3" and "uiprf4", falling back to 0.5
	 * and SIDE_RIGHT.
	 */
	private void initDependencies() {

		scheduler = ZentaniaHandler.forMainLooper();
		analytics = AnalyticsTracker.getInstance(context);
		prefs = new PreferenceStore("uprf", context);
		bubbleRatioY = prefs.getFloat("uiprf3", bubbleRatioY);
		bubbleSide = prefs.getInt("uiprf4", bubbleSide);
	}

	/**
	 * Forwards the root surface's ready state to bubbleView, which creates it in
	 * createSidebarWindow.
	 */
	class SidebarRootListener implements ZentaniaAnimatedSurfaceView.StateListener {

		/**
		 * rootReady mirrors the root surface's ready state. When ready, hiding the bubble window
		 * skips expandRoot and switches with no delay.
		 */
		@Override public void onReadyChanged(boolean ready) {
			log("<215>" + ready + "<23>");
			bubbleView.setRootReady(ready);
		}
	}

	/**
	 * Order matters: the widget listener must exist before initLayout attaches sprites, and the
	 * close button and sidebar touch handlers can only be wired once initLayout has built the
	 * views and the sidebar window.
	 */
	private void initWindow() {

		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo info = null;
			if (packageManager != null) {
				// GET_META_DATA is needed or metaData comes back null and the default stays in
				// place.
				info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			}
			if (info != null && info.metaData != null) {
				footerSupported = info.metaData.getBoolean("com.zentania.sdk.footerViewSupported", true);
			}
		} catch (Exception e) {
			footerSupported = true;
		}

		// All windows in this class are added, updated and removed through this one WindowManager,
		// which destroy clears.
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		createWidgetListener();
		initLayout();
		startLayoutWatch();
		setupCloseButton();
		setupTouchListeners();
	}

	/**
	 * Invisible window that follows the tooltip's bounds so a tap on the tooltip reaches the
	 * bubble logic; it never consumes the touch.
	 */
	private class DismissOverlay extends View implements View.OnTouchListener {
		TooltipView tooltipView;
		WindowManager windowManager;
		WindowManager.LayoutParams overlayParams;

		DismissOverlay(Context context, TooltipView tooltipView, WindowManager wm) {
			super(context);
			windowManager = wm;
			// Starts at 1x1; resizeOverlay later copies the tooltip's bounds once it has a size.
			overlayParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
			windowManager.addView(this, overlayParams);
			setOnTouchListener(this);
			this.tooltipView = tooltipView;
			// The tooltip starts hidden; showBubbleTooltip makes it visible only when there is a
			// hint to show.
			this.tooltipView.setVisibility(View.INVISIBLE);
		}

		/**
		 * Copies position and size from the tooltip and pushes them at once; called when the
		 * tooltip resizes and before a hint is shown.
		 */
		void resizeOverlay() {
			overlayParams.x = tooltipView.getX();
			overlayParams.y = tooltipView.getY();
			overlayParams.width = tooltipView.getViewWidth();
			overlayParams.height = tooltipView.getViewHeight();
			windowManager.updateViewLayout(this, overlayParams);
		}

		/**
		 * Lighter update for tooltip moves, keeping the last size.
		 */
		void moveOverlay() {
			overlayParams.x = tooltipView.getX();
			overlayParams.y = tooltipView.getY();
			windowManager.updateViewLayout(this, overlayParams);
		}

		/**
		 * Any touch snaps the bubble back to its edge and hides the tooltip; returning false lets
		 * the touch continue unhandled.
		 */
		@Override public boolean onTouch(View v, MotionEvent event) {
			snapBubble();
			return false;
		}

		/**
		 * Drawing nothing keeps the window fully transparent while still catching touches.
		 */
		@Override public void draw(Canvas canvas) {
			//do nothing
		}

		/**
		 * Only an attached view is removed, so calling this twice does not throw from removeView.
		 */
		public void detachOverlay() {
			if (getParent() != null) {
				setOnTouchListener(null);
				windowManager.removeView(this);
			}
		}

		public void setOverlayVisible(boolean overlayVisible) {
			dismissOverlay.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Small window the size of the bubble that receives its drags, flings and taps, and draws the
	 * bubble itself whenever the root sprite is not doing so.
	 */
	private class BubbleView extends View implements View.OnTouchListener {

		private static final boolean LOG_ENABLED = false;

		private boolean pressed = false;
		private boolean dragging = false;
		private boolean flinging = false;
		private boolean rootReady;

		/**
		 * Movement in pixels, on either axis, a press must exceed before it counts as a drag.
		 */
		private int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		private int downX = 0;
		private int downY = 0;
		private int offsetX = 0;
		private int offsetY = 0;
		/**
		 * Uptime at which the last gesture finished; events whose down time is earlier belong to
		 * an older gesture and are ignored.
		 */
		private long lastTouchTime = 0;

		private GestureDetector gestureDetector;

		private WindowManager windowManager;
		static final int SIDE_LEFT = -1;
		static final int SIDE_RIGHT = 1;

		BubbleView(Context context, WindowManager wm) {
			super(context);
			windowManager = wm;
			this.setOnTouchListener(this);

			gestureDetector =
				new GestureDetector(ZentaniaMainUI.this.context, new GestureDetector.SimpleOnGestureListener() {
					@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						logEvent("<193>" + e1.getRawY() + "<194>" + e2.getRawY() + "<195>" + velocityX + "<196>" + velocityY);
						// Only a fling from a gesture that began after the last finishDrag is
						// acted on.
						if (e1.getDownTime() > lastTouchTime) {
							bubbleWidget.setDragging(false);

							flinging = true;
							bubbleWidget.flingTo(velocityX, velocityY);
						}
						return true;
					}

					@Override public void onLongPress(MotionEvent e) {
						logEvent("<197>");
						analytics.trackEventWithFlag("User", "Sidetab Long Press", true);
					}
				});
		}

		/**
		 * While the window is untouchable the gesture detector is skipped, up and cancel are both
		 * handled as cancel so state is reset, and every other action maps to -1 and falls through
		 * the switch.
		 */
		@SuppressWarnings("SuspiciousNameCombination") @Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consume = false;
			int eventAction = event.getAction();

			if (isClickable()) {
				gestureDetector.onTouchEvent(event);
			} else {
				if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
					eventAction = MotionEvent.ACTION_CANCEL;
				} else {
					eventAction = -1;
				}
			}

			switch (eventAction) {
				case MotionEvent.ACTION_DOWN:
					logEvent("<198>" + sidebarOpen);
					// A press is ignored while the sidebar is open or when it belongs to a gesture
					// older than the last finish.
					if (event.getDownTime() < lastTouchTime || sidebarOpen) {
						break;
					}

					hideTooltip();
					bubbleWidget.cancelXY();
					bubbleWidget.setDragging(true);
					// hide() hands drawing to the root sprite, so the bubble follows the finger
					// over the full-screen root rather than inside this small window.
					hide();
					flinging = false;

					int layoutOnScreen[] = new int[2];
					rootContainer.getLocationOnScreen(layoutOnScreen);

					// The offset turns raw finger coordinates into the bubble centre in root
					// coordinates. Example: bubble 90 wide, touch at x 30 inside it, root at
					// screen x 0 gives offsetX 45 - 30 - 0 = 15, so a raw x of 500 puts the centre
					// at 515.
					offsetX = getBubbleWidth() / 2 - (int) event.getX() - layoutOnScreen[0];
					offsetY = getBubbleHeight() / 2 - (int) event.getY() - layoutOnScreen[1];

					downX = (int) event.getRawX();
					downY = (int) event.getRawY();

					pressed = true;
					consume = true;
					break;

				case MotionEvent.ACTION_UP:
					if (event.getDownTime() < lastTouchTime) {
						break;
					}
					logEvent("<199>");
					bubbleWidget.setDragging(false);
					if (dragging) {
						// During a fling settle() is not called, because || stops at flinging;
						// otherwise the bubble is placed at the finger only when settle() returns
						// false.
						if (!(flinging || bubbleWidget.settle())) {
							bubbleWidget.setPosition((int) event.getRawX() + offsetX, (int) event.getRawY() + offsetY);
						}
					} else {
						logEvent("<200>");
						// A release without a drag is a tap: the click sound plays and
						// onBubbleClick decides what the tap means.
						v.playSoundEffect(SoundEffectConstants.CLICK);
						onBubbleClick();
					}
					finishDrag();

					pressed = false;
					dragging = false;
					consume = true;
					break;

				case MotionEvent.ACTION_MOVE:
					if (event.getDownTime() < lastTouchTime) {
						break;
					}
					int positionX = (int) event.getRawX();
					int positionY = (int) event.getRawY();

					// Once movement passes touchSlop on either axis, dragging stays true for the
					// rest of the gesture, so later small moves still track the finger.
					if (dragging || Math.abs(downX - positionX) > touchSlop || Math.abs(downY - positionY) > touchSlop) {
						dragging = true;
						bubbleWidget.setPosition(positionX + offsetX, positionY + offsetY);

						consume = true;
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					logEvent("<201>");
					dragging = false;
					pressed = false;
					bubbleWidget.setDragging(false);
					// A cancelled gesture returns the bubble to its saved side and ratio rather
					// than leaving it where the finger was.
					positionBubble();
					finishDrag();
					consume = true;
					break;
			}
			return consume;
		}

		/**
		 * Last saved side and ratio; both start at 0, so the first finish with bubble params
		 * always saves because a side is never 0.
		 */
		private int lastSide;
		private float lastRatio;

		private void finishDrag() {
			logEvent("<202>");
			// Position is stored only when side or ratio changed, which avoids writing preferences
			// after a plain tap.
			if (bubbleParams != null && (lastRatio != computeRatio() || lastSide != computeSide())) {
				saveBubblePosition();
				lastSide = computeSide();
				lastRatio = computeRatio();
			}
			// Stamping the time here makes any events still queued from this gesture fail the
			// down-time checks.
			lastTouchTime = SystemClock.uptimeMillis();
			flinging = false;
			updateVisibility();
		}

		/**
		 * Compares the window's left edge with half the content width; with contentWidth 1080, a
		 * left edge at 300 gives SIDE_LEFT.
		 */
		int computeSide() {
			return computeBubbleX() < contentWidth / 2 ? SIDE_LEFT : SIDE_RIGHT;
		}

		/**
		 * Centre of the bubble over contentHeight, e.g. top 700, height 90 and contentHeight 1600
		 * give 745 / 1600 ≈ 0.466.
		 */
		float computeRatio() {
			return (float) (computeBubbleY() + getBubbleHeight() / 2) / contentHeight;
		}

		/**
		 * Only stores the flag; showBubble and the hint methods read it through isPressed to leave
		 * the bubble alone while a finger is down.
		 */
		@Override public void setPressed(boolean pressed) {
			this.pressed = pressed;
		}

		@Override public boolean isPressed() {
			return pressed;
		}

		/**
		 * Touchability follows clickability by toggling FLAG_NOT_TOUCHABLE, and the window is
		 * updated only when the flags actually change.
		 */
		@Override public void setClickable(boolean clickable) {
			super.setClickable(clickable);
			int flags = bubbleParams.flags;
			if (clickable) {
				bubbleParams.flags &= ~ WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			} else {
				bubbleParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			}
			
			if (flags != bubbleParams.flags) {
				windowManager.updateViewLayout(this, bubbleParams);
			}
			logEvent("<203>" + clickable + "<23>");
		}

		@Override public void draw(@NotNull Canvas canvas) {
			if (canvas == null) {
				throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/zentania/sdk/ZentaniaMainUI$BubbleView.draw must not be null");
			}

			// Starts from the current state; the retry path below may force drawing here for one
			// more frame.
			boolean bubbleVisible = !bubbleHidden;
			// This is a handoff between this small window and the sprite drawn by rootContainer.
			// It runs while holding the lock object that rootContainer.requestFrame(true)
			// returns.
			if (bubbleRedrawPending) {
				logEvent("<204>");

				// Switching to the root sprite: the sprite is made visible under the root's frame
				// lock. If resumeRendering fails, this window keeps drawing the bubble and retries
				// after 100 ms so the bubble never disappears between the two windows.
				if (bubbleHidden) {
					synchronized (rootContainer.requestFrame(true)) {
						bubbleWidget.setVisibility(View.VISIBLE);

						if (rootContainer.resumeRendering()) {
							bubbleRedrawPending = false;
						} else {
							bubbleRedrawPending = true;
							bubbleVisible = true;
							postInvalidateDelayed(100);
						}
					}
				} else {
					// Switching back to this window hides the sprite; the order of hiding and
					// resuming depends on the platform level.
					synchronized (rootContainer.requestFrame(true)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							bubbleWidget.setVisibility(View.INVISIBLE);
							rootContainer.resumeRendering();
						} else {
							rootContainer.resumeRendering();
							bubbleWidget.setVisibility(View.INVISIBLE);
						}
					}
				}
				logEvent("<205>");
			 }

			// Draws the bubble centred in this window by moving the origin to the window centre
			// before drawing the snapshot.
			if (bubbleVisible && bubbleWidget != null) {
				canvas.save();
				canvas.translate(getBubbleWidth() / 2, getBubbleHeight() / 2);
				bubbleWidget.drawSnapshot(canvas);
				canvas.restore();
			}
		}

		/**
		 * Hides at once without a handoff frame; used when the bubble is going away or right after
		 * the window is created.
		 */
		void setBubbleHidden() {
			logEvent("<206>");
			bubbleHidden = true;
			dragging = false;
			invalidate();
		}

		/**
		 * Runs after a drag and when bubble animations end. A wanted bubble returns to this window
		 * only once no animation is running, and an unwanted one is hidden.
		 */
		void updateVisibility() {
			if (bubbleShown) {
				if (!bubbleWidget.isAnyRunning()) {
					show();
				}
			} else {
				setBubbleHidden();
			}
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		/**
		 * Makes touchability follow bubbleShown, calling setClickable only on a mismatch.
		 */
		void syncClickable() {
			if (bubbleShown != isClickable()) {
				setClickable(bubbleShown);
			}
		}

		void show() {
			scheduleVisibility(VISIBLE);
		}

		void hide() {
			scheduleVisibility(INVISIBLE);
		}

		/**
		 * Both directions post the same anonymous class as token, so a new request replaces one
		 * still waiting. The runnable changes state only if it is a real change, marking
		 * bubbleRedrawPending so draw performs the handoff.
		 */
		void scheduleVisibility(int visibility) {
			final boolean show = visibility == VISIBLE;

			logEvent("<207>" + visibility + "<23>");
			Runnable applyVisibility = new Runnable() {
				@Override public void run() {
					if (bubbleHidden == show) {
						bubbleRedrawPending = true;
						bubbleHidden = !show;

						bubbleView.invalidate();
						logEvent("<208>" + (bubbleHidden ? "<209>" : "<210>"));
					} else {
						logEvent("<211>" + (bubbleHidden ? "<212>" : "<213>"));
					}

				}
			};

			if (show) {
				// Returning the bubble to its own window waits 500 ms.
				scheduler.clearAndPostDelayedWithToken(applyVisibility, 500, applyVisibility.getClass());
			} else {
				// Hiding this window means rootContainer must draw the sprite. Any delayed shrink
				// is cancelled, and unless rootReady is set the root is made full screen before
				// the switch 50 ms later.
				cancelDelayedShrink();
				if (!rootReady) {
					expandRoot();
				}
				scheduler.clearAndPostDelayedWithToken(applyVisibility, rootReady ? 0 : 50, applyVisibility.getClass());
			}
		}

		/**
		 * The bubble's size is its window size, fixed when createSidebarWindow builds bubbleParams
		 * from the widget size.
		 */
		int getBubbleWidth() {
			return bubbleParams.width;
		}

		int getBubbleHeight() {
			return bubbleParams.height;
		}

		void setRootReady(boolean ready) {
			rootReady = ready;
		}

		boolean isBubbleHidden() {
			return bubbleHidden;
		}

		void logEvent(String message) {
			Utils.logEvent("<214>", message);
		}

	}

	void log(String message) {
		Utils.logEvent("<216>", message);
	}

	static void logStatic(String message) {
		Utils.logEvent("<216>", message);
	}

	/**
	 * Listeners for actions, mini apps, navigation and search are not passed here; their setters
	 * must be called before user input, because the handlers call them directly.
	 */
	public ZentaniaMainUI(Context context, VisibilityListener visibilityListener) {
		this.context = context;
		this.visibilityListener = visibilityListener;
		initDependencies();
		initWindow();
	}

	/**
	 * Sidebar window root; it paints the border strip taken from the layout and reports size
	 * changes back to the outer class.
	 */
	private class SidebarLayout extends FrameLayout {

		SidebarLayout(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		@Override public void onDraw(Canvas canvas) {
			canvas.save();
			// The strip runs from mainWidth to mainWidth + sidebarBorderWidth over the full
			// sidebar height; with width 0 nothing is painted.
			canvas.clipRect(mainWidth, 0, mainWidth + sidebarBorderWidth, sidebarHeight);
			canvas.drawColor(sidebarColor);
			canvas.restore();
		}

		@Override protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
			super.onSizeChanged(w, h, oldWidth, oldHeight);
			ZentaniaMainUI.this.onSidebarSizeChanged(w, h, oldWidth, oldHeight);
		}

		/**
		 * On back key down, each MiniAppContainerView child is asked in turn, stopping at the
		 * first that declines. The key is consumed only if every container intercepts; with no
		 * containers or any refusal, navigation back is requested and the key continues normally.
		 */
		@Override public boolean dispatchKeyEventPreIme(KeyEvent event) {
			boolean intercepted = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				for (int i = 0; i < appsArea.getChildCount(); i++) {
					if (appsArea.getChildAt(i) instanceof MiniAppContainerView) {
						intercepted = ((MiniAppContainerView) appsArea.getChildAt(i)).shouldIntercept();
						if (!intercepted) {
							break;
						}
					}
				}

				if (!intercepted) {
					actionListener.onNavigateBack();
				}
			}

			return intercepted || super.dispatchKeyEventPreIme(event);
		}
	}

	private StateDrawableLayout createFaviconButton(View btnFavicon) {

		// Setting disabled alpha to 0xff keeps the favicon fully opaque while it is disabled,
		// since hideBackButton disables it.
		StateDrawableLayout button = StateDrawableLayout.createFromView(btnFavicon, context);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		assert layoutParams != null;

		Picture icon = PictureFactory.createLinesPicture(Utils.getInnerWidth(button), Utils.getInnerHeight(button), 0xff515151, context);
		button.setPressedColor(0xff555555);
		button.setDisabledAlpha(0xff);
		button.setNormalForeground(new PictureDrawable(icon));
		button.setSuppressTouch(true);

		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The header favicon navigates back only for an app id that Utils.isSettingsId
				// accepts.
				if (Utils.isSettingsId(currentMiniApp.appId)) {
					// currentMiniApp must be set by this point or the click throws.
					actionListener.onNavigateBack();

					analytics.trackEventWithLabel("User", "Navigate Back", "Header");
				}
			}
		});
		return button;
	}

	private StateDrawableLayout createBackButton(View btnBack) {

		StateDrawableLayout button = StateDrawableLayout.createFromView(btnBack, context);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		assert layoutParams != null;

		// The chevron takes the title's text colour, so initLayout must load titleView before
		// creating this button.
		Picture icon = PictureFactory.createChevronPicture(Utils.getInnerWidth(button),
						Utils.getInnerHeight(button), titleView.getCurrentTextColor(), context);
		button.setPressedColor(0xff555555);
		button.setNormalForeground(new PictureDrawable(icon));

		button.setSuppressTouch(true);
		return button;
	}

	private StateDrawableLayout createFooterMenuButton(View btnFooterMenu) {
		StateDrawableLayout button = StateDrawableLayout.createFromView(btnFooterMenu, context);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		assert layoutParams != null;

		Picture iconMenu = PictureFactory.createLinesPicture(Utils.getInnerWidth(button), Utils.getInnerHeight(button), 0xff515151, context);
		Picture barMenu = PictureFactory.createRightBarPicture(layoutParams.width, layoutParams.height, 0xffdedede, context);

		button.setNormalBackground(new PictureDrawable(barMenu));
		button.setPressedColor(0xffdddddd);

		button.setNormalForeground(new PictureDrawable(iconMenu));

		// Reacts on ACTION_DOWN rather than on click and consumes it, so the rest of the gesture
		// goes to this listener too.
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				boolean consume = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (toggleSidebarMenu()) {
						analytics.trackEventWithLabel("User", "Sidebar Menu Open", "Footer Menu");
					} else {
						analytics.trackEventWithLabel("User", "Sidebar Menu Close", "Footer Menu");
					}
					consume = true;
				}
				return consume;
			}
		});
		return button;
	}

	private StateDrawableLayout createHeaderMenuButton(View btnHeaderMenu) {
		StateDrawableLayout button = StateDrawableLayout.createFromView(btnHeaderMenu, context);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		assert layoutParams != null;

		Picture iconMenu = PictureFactory.createLinesPicture(Utils.getInnerWidth(button), Utils.getInnerHeight(button), 0xffdedede, context);
		// The background bar is sized from the layout params while the icon uses the inner area
		// inside the padding.
		Picture barMenu = PictureFactory.createRightShortBarPicture(layoutParams.width, layoutParams.height, 0xff515151, context);

		button.setNormalBackground(new PictureDrawable(barMenu));
		button.setPressedColor(0xffdddddd);

		button.setNormalForeground(new PictureDrawable(iconMenu));
		// Borrows the footer button's icon for the pressed state, so menuButton must be created
		// first.
		button.setPressedForeground(menuButton.getNormalForeground());

		button.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (toggleSidebarMenu()) {
						analytics.trackEventWithLabel("User", "Sidebar Menu Open", "Header Menu");
					} else {
						analytics.trackEventWithLabel("User", "Sidebar Menu Close", "Header Menu");
					}
				}
				// Returning false lets the button's own touch handling still see the event.
				return false;
			}
		});

		return button;
	}

	/**
	 * Creation order matters: titleView comes before the back and close buttons, menuButton before
	 * the header button, sprites need widgetListener, and createSidebarWindow needs sidebarParams
	 * and the bubble widget size.
	 */
	private void initLayout() {

		layoutLoader = new LayoutLoader(context, null);
		navMenuLayout = (LinearLayout) layoutLoader.findViewByName("zentania_navMenu");
		altMenuLayout = (LinearLayout) layoutLoader.findViewByName("zentania_altMenu");

		sidebarFrame = (FrameLayout) layoutLoader.findViewByName("zentania_sidebar");
		contentArea = (LinearLayout) layoutLoader.findViewByName("zentania_content");
		headerView = (LinearLayout) layoutLoader.findViewByName("zentania_header");
		footerView = (LinearLayout) layoutLoader.findViewByName("zentania_footer");

		titleView = (TextView) layoutLoader.findViewByName("zentania_title");
		appsArea = (FrameLayout) layoutLoader.findViewByName("zentania_apps_area");
		faviconButton = createFaviconButton(layoutLoader.findViewByName("btnFavicon"));

		backButton = createBackButton(layoutLoader.findViewByName("btnBack"));
		backButton.setParent(faviconButton);
		faviconButton.setParent(backButton);

		hideBackButton();
		faviconButton.setEnabled(false);

		menuButton = createFooterMenuButton(layoutLoader.findViewByName("zentania_btnMenu"));
		headerMenuButton = createHeaderMenuButton(layoutLoader.findViewByName("zentania_btnHeaderMenu"));
		headerMenuButton.setVisibility(View.GONE);

		// The border view is measured for width and colour and then removed; SidebarLayout paints
		// the strip itself.
		final View border = layoutLoader.findViewByName("zentania_sidebarBorder");
		if (border != null && border.getLayoutParams() != null) {
			sidebarBorderWidth = border.getLayoutParams().width;
			sidebarColor = Utils.getBackgroundColor(border);
			Utils.detachView(border);
		}

		hideSidebarButton = (FrameLayout) layoutLoader.findViewByName("zentania_btnHideSidebar");
		createHideSidebarButton(hideSidebarButton);

		fullscreenButton = StateDrawableLayout.createFromView(layoutLoader.findViewByName("zentania_btnFullScreen"), context);
		fullscreenButton.setPressedColor(0x66ffffff);
		fullscreenButton.setNormalImage(
                        "iVBORw0KGgoAAAANSUhEUgAAAB8AAAAfCAYAAAAfrhY5AAAAJ0lEQVR42u3NAQkAAAgDsPcvrSmOIFuBJXBtCuRyuVwul8vlj3NoWYno3Xcn7DlYAAAAAElFTkSuQmCC");
		fullscreenButton.setVisibility(View.GONE);

		closeButton = StateDrawableLayout.createFromView(layoutLoader.findViewByName("zentania_btnCloseMiniApp"), context);
		// Inner width is used for both sides, so the plus icon is square.
		closeButton.setNormalForeground(new PictureDrawable(
				PictureFactory.createPlusPicture(Utils.getInnerWidth(closeButton), Utils.getInnerWidth(closeButton), titleView.getCurrentTextColor(), Utils.dpToPx(3.5f, context))));
		closeButton.setPressedColor(0x66ffffff);

		loadingView = layoutLoader.findViewByName("zentania_loading");
		// Stays visible until finishLoading hides it.
		loadingView.setVisibility(View.VISIBLE);

		sidebarFrame.setBackgroundColor(Color.TRANSPARENT);

		sidebarParams = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		// sets a hidden private window flag where the platform exposes it
		try {
			// Reflection failures are ignored, leaving sidebarParams as created.
			Field flags = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
			int oldFlags = flags.getInt(sidebarParams);
			flags.set(sidebarParams, oldFlags | 0x00000040);
		} catch (NoSuchFieldException | IllegalAccessException e) {
		}

		sidebarParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The sidebar window starts one display width off the left edge until setSidebarShown
		// moves it.
		sidebarParams.x = -windowManager.getDefaultDisplay().getWidth();
		sidebarParams.y = 0;
		sidebarParams.layoutAnimationParameters = null;

		rootContainer = new ZentaniaAnimatedSurfaceView(context, new SidebarRootListener());

		// All four sprites are attached to rootContainer with the shared widgetListener and start
		// invisible.
		sidebarTab = new SidebarTab(context, Scheduler.createTracked());
		sidebarTab.setX(0);
		sidebarTab.setVisibility(View.INVISIBLE);
		attachWidget(sidebarTab);

		sidebarPanel = new BitmapOverlay(context, Scheduler.createTracked());
		sidebarPanel.setVisibility(View.INVISIBLE);
		attachWidget(sidebarPanel);

		// The radius is 30 dp; at density 3 that is 90 px, giving the tooltip (int)(90 * 1.25) =
		// 112.
		int bubbleSize = (int) Utils.dpToPx(30, context);
		bubbleWidget = new FloatingBubble(context, Scheduler.createTracked());

		bubbleWidget.setRadius(bubbleSize);
		bubbleWidget.setVisibility(View.INVISIBLE);
		attachWidget(bubbleWidget);

		tooltipView = new TooltipView(context, Scheduler.createTracked());
		tooltipView.setX(0);
		tooltipView.setY(0);
		tooltipView.setAlpha(0);
		tooltipView.setSize((int) (bubbleSize * 1.25f));
		tooltipView.setVisibility(View.INVISIBLE);
		attachWidget(tooltipView);

		// A 1x1 untouchable root window; expandRoot makes it full screen while a sprite is visible
		// and shrinkRoot returns it to this size.
		rootParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_PHONE,
													WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
													WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
													WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
													PixelFormat.TRANSLUCENT);
		rootParams.gravity = Gravity.TOP | Gravity.LEFT;
		rootParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
									| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

		rootContainer.setLayoutParams(rootParams);
		windowManager.addView(rootContainer, rootParams);

		createSidebarWindow();
	}

	private void showBackButton() {
		backButton.setVisibility(View.VISIBLE);
		faviconButton.setEnabled(true);
	}

	private void hideBackButton() {
		backButton.setVisibility(View.GONE);
		faviconButton.setEnabled(false);
	}

	/**
	 * Returns true when it asked the listener to open the menu; menuOpen itself changes only when
	 * showMenu or hideMenu runs.
	 */
	private boolean toggleSidebarMenu() {
		boolean openMenu;

		if (menuOpen) {
			actionListener.onMenuClosed();
			openMenu = false;
		} else {
			actionListener.onMenuOpened();
			openMenu = true;
		}

		return openMenu;
	}

	private void createMenuWindow() {

		menuView = new MainMenuView(menuListener, context);
		// The hit rectangle uses menuParams.x and y as its top-left and width and height as its
		// right and bottom edges. A press inside asks to close the menu; touches outside are
		// passed on to the sidebar window.
		menuView.setOnTouchListener(new View.OnTouchListener() {

			@Override public boolean onTouch(View v, MotionEvent event) {
				boolean insideMenu = new RectF(
								menuParams.x, menuParams.y, menuParams.width, menuParams.height)
								.contains(event.getRawX(), event.getRawY());
				boolean consume = false;

				if (insideMenu) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						actionListener.onMenuClosed();
						consume = true;
					}
				} else {
					sidebarFrame.dispatchTouchEvent(event);
				}

				return consume;
			}

		});

		// Starts at size 0 with y set to the bottom inset; showMenu sets the real size, gravity
		// and offset before each add.
		menuParams = new WindowManager.LayoutParams(0, 0, 0, getBottomInset(), Utils.getPhoneWindowType(),
		                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	}

	void showMenu() {

		if (menuView == null) {
			createMenuWindow();
		}

		// The settings button is added only the first time, while the alt menu is empty.
		if (altMenuLayout.getChildCount() == 0) {
			addSettingsButton();
		}

		closeButton.setEnabled(false);
		fullscreenButton.setEnabled(false);

		float listRatio = 1;
		menuParams.width = mainWidth;
		menuParams.gravity = Gravity.LEFT;

		// In the footer position the menu sits above the footer. Example: mainHeight 1600 and
		// footer 120 give a 1480-px menu offset 120 from the bottom, its list 0.7 of that height.
		if (menuAtBottom) {
			listRatio = 0.7f;
			menuParams.gravity |= Gravity.BOTTOM;
			menuParams.y = getFooterHeight();
			menuParams.height = mainHeight - getFooterHeight();
		} else {
			menuParams.gravity |= Gravity.TOP;
			menuParams.y = getHeaderHeight();
			menuParams.height = mainHeight - getHeaderHeight();
		}

		// The window is removed first so addView can use the new params without adding the same
		// view twice.
		if (menuView.getParent() != null) {
			windowManager.removeViewImmediate(menuView);
		}

		windowManager.addView(menuView, menuParams);

		menuOpen = true;
		updateMenuButtons();

		refreshMiniAppMenu();
		// 0 clears any app exclusion left over from a deferred removal.
		menuView.setExcludedAppId(0);
		menuView.showDim(getHeaderHeight());

		menuView.expand(listRatio, menuParams.gravity);
		if (menuAtBottom) {
			showAltMenu();
		}
	}

	/**
	 * Closing also collapses the alt menu and completes a removal deferred by removeMiniApp once
	 * the menu is gone.
	 */
	void hideMenu(boolean animated) {
		if (menuOpen) {
			menuOpen = false;
			closeButton.setEnabled(true);
			fullscreenButton.setEnabled(true);

			updateMenuButtons();

			if (animated) {
				// With animation, the window is removed only after it finishes, and only if the
				// menu still exists and is attached.
				menuView.hideAnimated(new Runnable() {
					@Override public void run() {
						if (menuView != null && menuView.getParent() != null) {
							windowManager.removeView(menuView);
						}
					}
				});
			} else if (menuView.getParent() != null) {
				windowManager.removeView(menuView);
			}

			collapseAltMenu(animated);

			if (pendingRemoveId != 0) {
				miniAppListener.onMiniAppRemoved(pendingRemoveId);
				restoreFavicon();
				pendingRemoveId = 0;
			}
		}
	}

	/**
	 * Removing the current app while others remain is deferred: the favicon dims and the app is
	 * hidden from the menu until it closes. With apps A (current) and B, removing A defers; then
	 * removing B while A waits removes B at once and asks to close the menu. Any other removal
	 * happens immediately.
	 */
	void removeMiniApp(long id) {

		if (pendingRemoveId != 0 && getMiniAppCount() == 2) {
			miniAppListener.onMiniAppRemoved(id);
			actionListener.onMenuClosed();
		} else if (id == currentMiniApp.appId && (getMiniAppCount() > 1)) {
			pendingRemoveId = id;
			dimFavicon();
			menuView.setExcludedAppId(id);
			refreshMiniAppMenu();
		} else {
			miniAppListener.onMiniAppRemoved(id);
		}
	}

	/**
	 * Title alpha 80 of 255 and favicon 0x80 give the dimmed look; restoreFavicon sets both back
	 * to full.
	 */
	private void dimFavicon() {

		if (titleView.getTextColors() != null) {
			titleView.setTextColor(titleView.getTextColors().withAlpha(80));
		}

		faviconButton.applyAlpha(0x80);
	}

	private void restoreFavicon() {

		if (titleView.getTextColors() != null) {
			titleView.setTextColor(titleView.getTextColors().withAlpha(255));
		}

		faviconButton.applyAlpha(0xff);
	}

	/**
	 * A 45-dp button with 5-dp margins and padding; it opens the settings tab through
	 * navigationListener, which must be set.
	 */
	private void addSettingsButton() {
		StateDrawableLayout settingsButton = StateDrawableLayout.create(context);
		LinearLayout.LayoutParams buttonParams =
						new LinearLayout.LayoutParams((int) Utils.dpToPx(45, context), (int) Utils.dpToPx(45, context));
		buttonParams.leftMargin = buttonParams.rightMargin = (int) Utils.dpToPx(5, context);

		settingsButton.setPadding(
						(int) Utils.dpToPx(5, context), (int) Utils.dpToPx(5, context), (int) Utils.dpToPx(5, context), (int) Utils.dpToPx(5, context));
		settingsButton.setLayoutParams(buttonParams);

		settingsButton.setNormalImage(
						"iVBORw0KGgoAAAANSUhEUgAAADoAAAA6CAYAAADhu0ooAAAAs0lEQVR42u3bUQ6AIAwEUS/N+fUAxogK2HamCQd4f2S73TZnzLTW9p5XFpYSPgoXFj0bGAK8Grkc+xdwKTgKcio2GnIKNipyKDY6cgg2C/ITNhvyNRYBzYp8hM2O7MYioFWQt1ihlaDVkJdYoUITQqsiT1ihQoUKFSpUqFD078hPvVBTBjMjoWa7JvXuX7gbNfej+NU+qqyBqt+gClWoihyq9IiqseKKyaiqOe54AHkOEnUOTfLc+868zwoAAAAASUVORK5CYII=");

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				navigationListener.onSettingsSelected(Constants.SettingsTab.SETTINGS_TAB_ID);
			}
		});

		altMenuLayout.addView(settingsButton);
		// The collapse target width is mainWidth at the moment the settings button is first added.
		altMenuAnim = new CollapseAnimation(altMenuLayout, mainWidth);
	}

	private void showAltMenu() {
		animateAltMenu(true);
	}

	/**
	 * Expanding animates after an ANIM_SHORT_MS offset; the other path sets the target width
	 * directly. Either way altMenuShown becomes true.
	 */
	private void animateAltMenu(boolean expand) {
		if (expand) {
			altMenuAnim.expand();
			altMenuAnim.setDuration(ANIM_SHORT_MS);
			altMenuAnim.setStartOffset(ANIM_SHORT_MS);

			altMenuLayout.startAnimation(altMenuAnim);
		} else {
			altMenuLayout.clearAnimation();
			if (altMenuLayout.getLayoutParams() != null) {
				altMenuLayout.getLayoutParams().width = altMenuAnim.getTargetWidth();
				altMenuLayout.requestLayout();
			}
		}

		altMenuShown = true;
	}

	/**
	 * The animated collapse keeps whatever duration was last set on altMenuAnim; the other path
	 * sets the width to 0 at once.
	 */
	private void collapseAltMenu(boolean animated) {
		if (animated) {
			altMenuAnim.collapse();
			altMenuAnim.setStartOffset(ANIM_SHORT_MS);

			altMenuLayout.startAnimation(altMenuAnim);
		} else {
			altMenuLayout.clearAnimation();
			if (altMenuLayout.getLayoutParams() != null) {
				altMenuLayout.getLayoutParams().width = 0;
				altMenuLayout.requestLayout();
			}
		}

		altMenuShown = false;
	}

	private void updateMenuButtons() {
		if (menuButton != null) {
			menuButton.setPressed(menuOpen);
		}

		if (headerMenuButton != null) {
			headerMenuButton.setPressed(menuOpen);
		}
	}

	/**
	 * Posted so the list is rebuilt after the current change completes. It reads items from
	 * navMenuLayout's tags and appends defaultMiniApp only when the menu is at the top.
	 */
	private void refreshMiniAppMenu() {
		scheduler.post(new Runnable() {
			@Override public void run() {
				if (menuView != null && menuOpen) {
					final ArrayList<MenuItem> items = getMiniApps();
					menuView.setItems(items);

					if (!menuAtBottom) {
						menuView.addItem(defaultMiniApp);
					}
				}
			}
		});
	}

	/**
	 * Only an open, created menu is re-added; menuParams.type is raised to TYPE_PRIORITY_PHONE
	 * just for the addView call and set back to TYPE_PHONE right after.
	 */
	private void reattachMenuWindow() {
		if (menuView != null && menuOpen) {
			if (menuView.getParent() != null) {
				windowManager.removeViewImmediate(menuView);
			}
			menuParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			windowManager.addView(menuView, menuView.getLayoutParams());
			menuParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			menuView.requestLayout();
		}
	}

	/**
	 * onVisibilityChanged carries the fit result when it changes, onPanelHidden fires after the
	 * panel is hidden, onFitChanged is posted from showSidebar, and onMenuPositionChanged comes
	 * from setMenuAtBottom.
	 */
	interface VisibilityListener {
		void onVisibilityChanged(boolean visible);

		void onPanelHidden();

		void onFitChanged(boolean fits);

		void onMenuPositionChanged(boolean atBottom);
	}

	void finishLoading(boolean delayed) {
		log("<145>");

		reattachMenuWindow();

		// The delayed hide uses loadingView as its token, so startLoading can cancel it before it
		// hides a newer load.
		if (delayed) {
			scheduler.postOnceDelayedWithToken(new Runnable() {
				@Override
				public void run() {
					loadingView.setVisibility(View.INVISIBLE);
				}
			}, 2000, loadingView);
		} else {
			loadingView.setVisibility(View.INVISIBLE);
		}
	}

	void startLoading() {
		log("<146>");
		loadingView.setVisibility(View.VISIBLE);
		scheduler.cancel(loadingView);
	}

	private void createHideSidebarButton(FrameLayout hideSidebarButton) {

		// The touch listener consumes every event but acts only on ACTION_DOWN, with a click sound
		// and a haptic tap.
		StateDrawableLayout button = StateDrawableLayout.createFromView(hideSidebarButton, context);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
		assert params != null;

		Picture shape;
		shape = PictureFactory.createCrossPicture(Utils.getInnerWidth(button), Utils.getInnerHeight(button), context);
		button.setNormalForeground(new PictureDrawable(shape));

		shape = PictureFactory.createRingPicture(params.width, params.height, context);
		button.setNormalBackground(new PictureDrawable(shape));

		button.setOnTouchListener(new View.OnTouchListener() {

			@Override public boolean onTouch(View v, MotionEvent event) {
				boolean consume = true;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.playSoundEffect(SoundEffectConstants.CLICK);
						v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
						actionListener.onSourceClicked(ClickSource.CLICK_HIDE_BUTTON);
						consume = true;
						break;
				}

				return consume;
			}

		});
	}

	/**
	 * Replaces the loaded sidebar FrameLayout with a SidebarLayout that keeps the same children
	 * and position, detaches it from the loader, and adds it as its own window. It then creates
	 * the untouchable bubble window and the tooltip overlay.
	 */
	private void createSidebarWindow() {

		log("<147>");
		FrameLayout newFrame = new SidebarLayout(context);
		newFrame.setLayoutParams(sidebarParams);

		Utils.moveAllChildren(sidebarFrame, newFrame);
		Utils.replaceView(sidebarFrame, newFrame);
		layoutLoader.removeView(newFrame);
		sidebarFrame = newFrame;
		sidebarFrame.setVisibility(View.INVISIBLE);

		windowManager.addView(sidebarFrame, sidebarParams);

		// The bubble window takes the widget's view size, which getBubbleWidth and getBubbleHeight
		// later read back.
		bubbleParams = new WindowManager.LayoutParams(
				bubbleWidget.getViewWidth(), bubbleWidget.getViewHeight(), WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;

		Utils.detachView(bubbleView);
		bubbleView = new BubbleView(context, windowManager);
		windowManager.addView(bubbleView, bubbleParams);
		// The new bubble window starts empty, leaving the root sprite in charge of the bubble.
		bubbleView.setBubbleHidden();

		dismissOverlay = new DismissOverlay(context, tooltipView, windowManager);
	}

	/**
	 * applySidebarFlags runs first because it updates the window immediately. Each window is
	 * removed only if it exists, and clearing scheduler and windowManager makes posted updates
	 * skip their work; nothing else may be called afterwards.
	 */
	void destroy() {
		if (windowManager != null) {
			applySidebarFlags();

			if (sidebarFrame != null) {
				windowManager.removeView(sidebarFrame);
			}

			if (bubbleView != null && bubbleView.getParent() != null) {
				bubbleView.setOnTouchListener(null);
				windowManager.removeView(bubbleView);
			}

			if (dismissOverlay != null) {
				dismissOverlay.detachOverlay();
			}

			if (rootContainer != null) {
				rootContainer.release();

				if (rootContainer.getParent() != null) {
					windowManager.removeView(rootContainer);
				}
			}

			if (topEdgeSensor != null) {
				windowManager.removeView(topEdgeSensor);
			}

			if (sideEdgeSensor != null) {
				windowManager.removeView(sideEdgeSensor);
			}

			if (menuView != null && menuView.getParent() != null) {
				windowManager.removeView(menuView);
			}
		}

		scheduler.release();
		scheduler = null;
		windowManager = null;
	}

	void addMiniApp(MenuItem miniApp) {

		// The new item is placed by end date before the menu list is rebuilt.
		insertMenuItem(createMiniAppItem(miniApp), miniApp);
		refreshMiniAppMenu();
	}

	void setDefaultMiniApp(MenuItem miniApp) {

		this.defaultMiniApp = miniApp;
	}

	/**
	 * Inserts a new item into the menu, ordered by end date.
	 */
	private void insertMenuItem(StateDrawableLayout itemView, MenuItem miniApp) {

		// Example with end dates 3, 5, 9: an item ending at 9 is appended, since it is not before
		// 9; one ending at 4 goes in at index 1, before 5. The loop stops at the first later item.
		boolean added = false;
		View prevItem = navMenuLayout.getChildAt(navMenuLayout.getChildCount() - 1);
		log("<148>" + navMenuLayout.getChildCount());

		// Items are kept in ascending endDate order. An entry is appended if the list is empty or
		// it ends no earlier than the last item; otherwise it goes before the first item that ends later.
		// Every child's tag must be a MenuItem.
		if ((navMenuLayout.getChildCount() == 0) || (prevItem != null && !miniApp.endDate.before(((MenuItem) prevItem.getTag()).endDate))) {
			synchronized (childLock) {
				log("<149>");
				navMenuLayout.addView(itemView);
			}
		} else {
			synchronized (childLock) {
				for (int i = 0; i < navMenuLayout.getChildCount() && !added; i++) {
					View item = navMenuLayout.getChildAt(i);
					if (item != null && miniApp.endDate.before(((MenuItem) item.getTag()).endDate)) {
						navMenuLayout.addView(itemView, i);
						added = true;
					}
				}
			}
		}
	}

	private StateDrawableLayout createMiniAppItem(MenuItem miniApp) {
		BadgeView itemView = new BadgeView(context);
		LinearLayout.LayoutParams buttonParams =
						new LinearLayout.LayoutParams((int) Utils.dpToPx(45, context), (int) Utils.dpToPx(45, context));
		buttonParams.leftMargin = buttonParams.rightMargin = (int) Utils.dpToPx(5, context);
		itemView.setLayoutParams(buttonParams);

		// The target is read from the tag at click time, so rebinding an item also changes where
		// it navigates.
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				MenuItem miniApp = (MenuItem) v.getTag();
				if (miniApp != null && miniAppListener != null) {
					analytics.trackEventWithLabel("User", "Navigate To MiniApp", "Footer");

					miniAppListener.onMiniAppSelected(miniApp.appId);
				}
			}
		});

		itemView.setPadding(
						(int) Utils.dpToPx(5, context), (int) Utils.dpToPx(5, context), (int) Utils.dpToPx(5, context), (int) Utils.dpToPx(5, context));

		bindMiniAppItem(itemView, miniApp, true, true);

		return itemView;
	}

	private void bindMiniAppItem(BadgeView miniAppItem, MenuItem miniApp, boolean updateNumber, boolean updateIcon) {

		// An undecodable icon yields a null bitmap, which is stored as is; exceptions while
		// decoding or setting are ignored.
		if (updateIcon && miniApp.app.icon != null) {
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(miniApp.app.icon, 0, miniApp.app.icon.length);
				miniAppItem.setNormalBitmap(bitmap);
				miniApp.iconBitmap = bitmap;
			} catch (Exception e) {
				//ignored
			}
		}

		// The badge is active only for a count above 0; a count of 0 still sets the number but
		// leaves the badge inactive.
		if (updateNumber) {
			miniAppItem.setActive(miniApp.app.notificationBadgeNumber > 0);
			miniAppItem.setNumber(miniApp.app.notificationBadgeNumber);
		}

		// The tag is always replaced, so this item now stands for the new MenuItem.
		miniAppItem.setTag(miniApp);
	}

	/**
	 * An id that is not listed is ignored; quiet skips both the snapshot refresh and the menu
	 * rebuild.
	 */
	void removeMiniAppItem(long miniAppId, boolean quiet) {

		synchronized (childLock) {
			log("<150>" + miniAppId + "<23>");
			final int i = indexOfMiniApp(miniAppId);
			if (i >= 0) {
				navMenuLayout.removeViewAt(i);
			}

			if (!quiet) {
				scheduleRefresh();

				refreshMiniAppMenu();
			}
		}
	}

	void setCurrentMiniApp(MenuItem miniApp) {

		// A null app changes nothing; the bubble icon and tooltip are touched only for an enabled
		// app.
		if (miniApp != null) {
			currentMiniApp = miniApp;
			updateHeader(miniApp);

			if (miniApp.isEnabled) {
				updateBubbleIcon(miniApp);

				hideTooltip();
			}
		}
	}

	/**
	 * A null title leaves the old text in place, and the favicon is decoded again on every call. A
	 * snapshot refresh is scheduled even when miniApp is null.
	 */
	void updateHeader(MenuItem miniApp) {

		if (miniApp != null && miniApp.app != null) {
			if (miniApp.app.contentTitle != null) {
				titleView.setText(miniApp.app.contentTitle);
			}

			if (miniApp.app.icon != null) {
				Bitmap favicon = BitmapFactory.decodeByteArray(miniApp.app.icon, 0, miniApp.app.icon.length);
				faviconButton.setNormalBitmap(favicon);

				faviconButton.setVisibility(View.VISIBLE);

				restoreFavicon();
				// The back button shows only when there is an icon and the app id is one
				// Utils.isSettingsId accepts.
				if (Utils.isSettingsId(miniApp.appId)) {
					showBackButton();
				} else {
					hideBackButton();
				}
			} else {
				faviconButton.setVisibility(View.GONE);

				hideBackButton();
			}

			if (miniApp.app.dismissible) {
				closeButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.GONE);
			}
		}

		scheduleRefresh();
	}

	/**
	 * With no app the bubble icon is cleared; otherwise it is replaced from the icon bytes and
	 * background colour and the bubble window redrawn.
	 */
	void updateBubbleIcon(MenuItem miniApp) {

		if (bubbleWidget != null) {
			if (miniApp != null && miniApp.app != null) {
				bubbleWidget.replaceIconFromBytes(miniApp.app.icon, miniApp.app.bubbleBackgroundColor, true);

				bubbleView.invalidate();
			} else {
				bubbleWidget.setIconBitmap(null);
			}
		}
	}

	/**
	 * Both root and sidebar windows become touchable together; the window updates are posted
	 * rather than applied at once.
	 */
	void enableTouch() {
		sidebarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		rootParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		updateRootLayout();
		updateSidebarLayout();
	}

	void disableTouch() {
		sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		rootParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		updateRootLayout();
		updateSidebarLayout();
	}

	/**
	 * Focusability is read straight from the flag, so it reflects the last change even before the
	 * posted update runs.
	 */
	boolean isSidebarFocusable() {
		return (sidebarParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
	}

	void enableSidebarFocus() {
		if (!isSidebarFocusable()) {
			log("<151>");

			sidebarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			updateSidebarLayout();
		} else {
			log("<152>");
		}
	}

	void disableSidebarFocus() {
		if (isSidebarFocusable()) {
			log("<153>");
			sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			updateSidebarLayout();
		} else {
			log("<154>");
		}
	}

	/**
	 * Applies the non-focusable flag immediately rather than through the scheduler, as destroy
	 * needs it before the scheduler is released.
	 */
	private void applySidebarFlags() {
		log("<155>");
		sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		if (windowManager != null && sidebarFrame != null && sidebarParams != null) {
			windowManager.updateViewLayout(sidebarFrame, sidebarParams);
		}
	}

	/**
	 * menuParams must already exist, meaning showMenu has run at least once.
	 */
	boolean isMenuFocusable() {
		return (menuParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
	}

	void enableMenuFocus() {
		if (!isMenuFocusable()) {
			menuParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			updateMenuLayout();
		}
	}

	/**
	 * The same params object serves both sensors: full width by 1 px, then changed to 1 px by full
	 * height. The runnable is its own token, so both sensors resizing together cause one
	 * recalculateLayout pass.
	 */
	void createEdgeSensors() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 1, 0, 0, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		final Runnable recalculate = new Runnable() {
			@Override public void run() {
				recalculateLayout();
			}
		};

		topEdgeSensor = new View(context) {
			@Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
				if (scheduler != null) {
					scheduler.postOnceWithToken(recalculate, recalculate);
				}
			}
		};

		windowManager.addView(topEdgeSensor, params);

		params.width = 1;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;

		sideEdgeSensor = new View(context) {
			@Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
				if (scheduler != null) {
					scheduler.postOnceWithToken(recalculate, recalculate);
				}
			}
		};

		windowManager.addView(sideEdgeSensor, params);
	}

	void createWidgetListener() {

		widgetListener = new TransformAnimator.Listener() {
			// Once the bubble has no animation running, updateVisibility decides which window
			// shows it.
			@Override public void onAnimationEnd(TransformAnimator widget) {
				log("<162>" + widget);
				if (!widget.isAnyRunning()) {
					log("<163>" + widget);
					if (widget == bubbleWidget) {
						bubbleView.updateVisibility();
					}
				} else {
					log("<164>" + widget);
				}
			}

			// The bubble window is moved to the widget as soon as a bubble animation starts.
			@Override public void onAnimationStart(TransformAnimator widget) {
				log("<160>" + widget.getClass().getSimpleName());
				if (widget == bubbleWidget) {
					log("<161>");
					updateBubblePosition();
				}
			}

			@Override public void onPositionChanged(TransformAnimator widget, int posX, int posY) {
				if (widget == bubbleWidget) {
					log("<158>" + bubbleShown);
					updateBubblePosition();
				}

				// Panel movement decides the sidebar window: while open it is moved on screen;
				// when closed the panel and tab are hidden once they move.
				if (widget == sidebarPanel) {
					log("<159>" + sidebarParams.x);
					if (sidebarOpen) {
						setSidebarShown(true);
						analytics.trackScreen("Side Bar");
					} else {
						sidebarPanel.setVisibility(View.INVISIBLE);
						sidebarTab.setVisibility(View.INVISIBLE);
					}
				} else if (widget == tooltipView) {
					// Keeps the tap overlay on top of the tooltip as it moves.
					dismissOverlay.moveOverlay();
				}
			}

			// Any sprite becoming visible makes the root window full screen. On hide, the shrink
			// is scheduled only when rootContainer.hasVisibleSprite() is false.
			@Override public void onVisibilityChanged(TransformAnimator widget, boolean visible) {
				log("<27>" + widget.getClass().getSimpleName() + "<25>" + visible + "<156>" + isRootFullscreen() + "<157>" + rootContainer.hasVisibleSprite());
				if (visible) {
					expandRoot();
				} else if (!rootContainer.hasVisibleSprite()) {
					scheduleRootShrink();
				}

				if (widget == tooltipView) {
					dismissOverlay.setOverlayVisible(visible);
				}
			}

			@Override public void onValueChanged(TransformAnimator widget, float startValue, float endValue, int channel) {
				//ignored
			}

			@Override public void onSizeChanged(TransformAnimator widget, int width, int height) {
				if (widget == tooltipView) {
					dismissOverlay.resizeOverlay();
				}
			}

			@Override public void onValueUpdated(TransformAnimator widget, float startValue, float endValue, int channel) {
				//ignored
			}

			@Override public void onIdle(TransformAnimator widget) {
				//ignored
			}

			@Override public void onMessage(TransformAnimator widget, String message, int code) {
				//ignored
			}
		};
	}

	/**
	 * menuListener must exist before showMenu creates the menu window. A removal while the menu is
	 * open goes through removeMiniApp's deferral; otherwise it is passed on at once.
	 */
	private void setupTouchListeners() {

		menuListener = new MainMenuView.MenuListener() {
			@Override public void onBackPressed() {
				actionListener.onNavigateBack();
			}

			@Override public void onAppSelected(long id) {
				miniAppListener.onMiniAppSelected(id);
				analytics.trackEventWithLabel("User", "Navigate To MiniApp", "Menu");
			}

			@Override public void onAppRemoved(long id) {
				if (menuOpen) {
					removeMiniApp(id);
					analytics.trackEventWithLabel("User", "Remove MiniApp", "Menu");
				} else {
					miniAppListener.onMiniAppRemoved(id);
					analytics.trackEventWithLabel("User", "Remove MiniApp", "Header");
				}
			}
		};

		sidebarFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				boolean consume = false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (!sidebarOpen) {
							break;
						}
						// A press right of the content area, over the border and hide button,
						// counts as outside; with an 864-px content area a tap at x 900 closes. A
						// press at exactly x + y = 0 is treated the same.
						if (event.getX() > contentArea.getWidth() || event.getX() + event.getY() == 0) {
							actionListener.onSourceClicked(ClickSource.CLICK_OUTSIDE);
							consume = true;
						}
						break;
				}

				return consume;
			}
		});

		rootContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				boolean consume = false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The same outside rule applies to the root window, but only while the
						// sidebar is open.
						if (sidebarOpen && (event.getX() > contentArea.getWidth() || event.getX() + event.getY() == 0)) {
							log("<165>");
							actionListener.onSourceClicked(ClickSource.CLICK_OUTSIDE);
							consume = true;
						}
						break;
				}

				return consume;
			}
		});

		sidebarFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				log("<166>" + hasFocus + "<23>");
			}
		});

		// Added as a child only to learn of window focus changes; each change hides the keyboard
		// and refreshes the menu button pressed state.
		FrameLayout focusWatcher = new FrameLayout(context) {
			@Override public void onWindowFocusChanged(boolean hasWindowFocus) {
				super.onWindowFocusChanged(hasWindowFocus);

				log("<167>" + hasWindowFocus + "<23>");
				Utils.hideKeyboard(context, sidebarFrame);
				updateMenuButtons();
			}
		};
		sidebarFrame.addView(focusWatcher);
		sidebarFrame.setFocusable(true);
		sidebarFrame.setFocusableInTouchMode(true);
	}

	private void createSettingsView() {
		settingsView = new SettingsView(context, analytics);
		FrameLayout.LayoutParams layoutParams =
						new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		settingsView.setLayoutParams(layoutParams);
	}

	void showSettings() {
		if (settingsView == null) {
			createSettingsView();
		}

		// The screen is tracked only when the view is actually added, not on repeated calls.
		if (settingsView.getParent() == null) {
			analytics.trackScreen("Settings Screen");
			appsArea.addView(settingsView);
		}
	}

	void hideSettings() {
		if (isSettingsShown()) {
			appsArea.removeView(settingsView);
		}
	}

	boolean isSettingsShown() {
		return settingsView != null && settingsView.getParent() != null;
	}

	private void createSearchView() {
		searchView = new SearchView(context, analytics);
		FrameLayout.LayoutParams layoutParams =
						new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		searchView.setLayoutParams(layoutParams);
		// The listener is captured here, so a later setSearchListener call does not reach a search
		// view that already exists.
		searchView.setListener(searchListener);
	}

	void showSearch() {

		if (searchView == null) {
			createSearchView();
		}

		if (searchView.getParent() == null) {
			analytics.trackScreen("Search Screen");
			appsArea.addView(searchView);
		}

		// The web content is resumed on every call, even when the view was already shown.
		searchView.resumeWeb();
	}

	void hideSearch() {
		if (isSearchShown()) {
			appsArea.removeView(searchView);
		}

		// Pausing happens whenever a search view exists, whether or not it was attached.
		if (searchView != null) {
			searchView.pauseWeb();
		}
	}

	boolean isSearchShown() {
		return searchView != null && searchView.getParent() != null;
	}

	void setSearchListener(SearchView.SearchListener listener) {
		this.searchListener = listener;
	}

	private void setupCloseButton() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Removes whatever app is current at click time; currentMiniApp must be set.
				miniAppListener.onMiniAppRemoved(currentMiniApp.appId);
			}
		});
	}

	private boolean isRootFullscreen() {
		return rootParams.width == WindowManager.LayoutParams.MATCH_PARENT
						&& rootParams.height == WindowManager.LayoutParams.MATCH_PARENT;
	}

	/**
	 * The token "ssacv" is shared with scheduleRootShrink, so this removes only a pending shrink.
	 */
	private void cancelDelayedShrink() {
		scheduler.cancel("ssacv");
	}

	private void expandRoot() {
		// A queued shrink is cancelled first so it cannot undo the expansion; the update then
		// applies immediately.
		cancelDelayedShrink();

		if (!isRootFullscreen()) {
			log("<168>");

			rootParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			rootParams.height = WindowManager.LayoutParams.MATCH_PARENT;

			windowManager.updateViewLayout(rootContainer, rootParams);
		}
	}

	private void shrinkRoot() {
		log("<169>");

		rootParams.width = 1;
		rootParams.height = 1;

		updateRootLayout();
	}

	private void scheduleRootShrink() {
		log("<170>");
		// Posted once with the shared token, so repeated hides keep a single shrink; after 1000 ms
		// it is skipped if the sidebar has opened.
		scheduler.postOnceDelayedWithToken(new Runnable() {
			@Override
			public void run() {
				if (!sidebarOpen) {
					shrinkRoot();
				}
			}
		}, DELAY_HIDE_MS, "ssacv");
	}

	private void onBubbleClick() {
		// A bubble tap means close while the sidebar is open and open while it is closed.
		if (isSidebarOpen()) {
			actionListener.onSourceClicked(ClickSource.CLICK_BUBBLE);
		} else {
			actionListener.onBubbleClicked();
		}
	}

	interface ActionListener {
		void onBubbleClicked();

		void onSourceClicked(ClickSource clickSource);

		void onNavigateBack();

		void onMenuOpened();

		void onMenuClosed();
	}

	void setMiniAppListener(MiniAppListener miniAppListener) {
		this.miniAppListener = miniAppListener;
	}

	void setNavigationListener(NavigationListener listener) {
		this.navigationListener = listener;
	}

	void setActionListener(ActionListener listener) {
		actionListener = listener;
	}

	ArrayList<MenuItem> getMiniApps() {
		ArrayList<MenuItem> miniApps = new ArrayList<>();

		if (navMenuLayout != null) {
			// Tags are copied in display order under the lock, so the list matches navMenuLayout
			// at one moment.
			synchronized (childLock) {
				int countItem = getMiniAppCount();

				for (int i = 0; i < countItem; i++) {
					View item = navMenuLayout.getChildAt(i);

					if (item != null) {
						miniApps.add((MenuItem) item.getTag());
					}
				}
			}
		}
		return miniApps;
	}

	private int getMiniAppCount() {
		return navMenuLayout != null ? navMenuLayout.getChildCount() : 0;
	}

	private void makeTransparentRegions() {
		if (rootContainer != null) {
			ViewParent rootView = rootContainer.getParent();
			if (rootView != null) {
				rootView.requestTransparentRegion(bubbleView);
				rootView.requestTransparentRegion(sidebarFrame);
			}
			rootContainer.updateTransparency();
		}
	}

	interface MiniAppListener {
		void onMiniAppSelected(long id);

		void onMiniAppRemoved(long id);
	}

	interface NavigationListener {
		void onSettingsSelected(long id);
	}

	/**
	 * The measured height, which is 0 until the header has been laid out.
	 */
	int getHeaderHeight() {
		return headerView.getHeight();
	}

	int getBottomInset() {
		// Non-zero only when the footer is supported and the menu sits at the bottom; a missing
		// params object gives 0.
		if (footerSupported && menuAtBottom) {
			return footerView.getLayoutParams() != null ? footerView.getLayoutParams().height : 0;
		}

		return 0;
	}

	int getFooterHeight() {
		// Unlike getBottomInset this ignores menuAtBottom and reports the footer height whenever
		// the footer is supported.
		if (footerSupported && footerView.getLayoutParams() != null) {
			return footerView.getLayoutParams().height;
		}

		return 0;
	}

	private void hideSidebarPanel(boolean animated) {
		// The sidebar window goes off screen at once; with animation only the panel snapshot
		// slides to -contentWidth and the tab back to 0, and onPanelHidden fires when the slide
		// finishes.
		setSidebarShown(false);
		if (animated) {
			sidebarPanel.setVisibility(View.VISIBLE);
			sidebarTab.slideTo(0, ANIM_SHORT_MS);
			sidebarPanel.moveToWithCallback(-contentWidth, ANIM_SHORT_MS, new ThrottledTask(scheduler) {
				@Override
				void execute() {
					visibilityListener.onPanelHidden();
				}
			});
			log("<171>");
		} else {
			sidebarPanel.setVisibility(View.INVISIBLE);
			setSidebarPanelShown(false);
			sidebarTab.setX(0);
			sidebarTab.setVisibility(View.INVISIBLE);

			visibilityListener.onPanelHidden();
		}
	}

	private void showSidebarPanel(boolean animated) {
		// With animation the window is not moved here; the panel slides to 0 and the tab to 120,
		// and onPositionChanged moves the sidebar window in as the panel moves.
		if (animated) {
			rootContainer.setVisibility(View.VISIBLE);
			sidebarPanel.setVisibility(View.VISIBLE);
			sidebarTab.setVisibility(View.VISIBLE);

			sidebarPanel.moveTo(0, ANIM_SHORT_MS);
			sidebarTab.slideTo(120, ANIM_SHORT_MS);
		} else {
			setSidebarShown(true);

			if (rootContainer.getVisibility() != View.VISIBLE) {
				rootContainer.setVisibility(View.VISIBLE);
			}

			setSidebarPanelShown(true);
			sidebarTab.setX(120);
			analytics.trackScreen("Side Bar");
		}
	}

	private void setSidebarShown(boolean shown) {
		if (shown) {
			sidebarParams.x = 0;
		} else {
			// Hiding by the larger dimension keeps the window off screen in either orientation; a
			// 1080x1920 area gives x -1920.
			sidebarParams.x = -Math.max(contentWidth, contentHeight);
		}
		updateSidebarLayout();
	}

	private void setSidebarPanelShown(boolean shown) {
		if (shown) {
			sidebarPanel.setX(0);
		} else {
			sidebarPanel.setX(-Math.max(contentWidth, contentHeight));
		}
	}

	void setBubbleBadge(int number, boolean showSecondary) {
		if (bubbleWidget != null) {
			bubbleWidget.setLabelValue(number);

			// The badge is always shown here; showSecondary picks its secondary style.
			bubbleWidget.setBadgeShownAndSecondary(true, showSecondary);
			bubbleView.invalidate();
		}
	}

	void clearBubbleBadge() {
		if (bubbleWidget != null) {
			bubbleWidget.setBadgeShown(false);
		}
	}

	/**
	 * Marks the bubble as wanted, asks to hand drawing to the root sprite and makes the sprite
	 * visible at once if the handoff already happened. The bubble window is then made touchable.
	 */
	private void openSideTab() {
		bubbleShown = true;
		bubbleView.hide();

		if (bubbleView.isBubbleHidden()) {
			bubbleWidget.setVisibility(View.VISIBLE);
		}

		bubbleView.syncClickable();
		hideTooltip();
		analytics.trackScreen("Side Tab");
	}

	/**
	 * Skipped while the bubble is pressed. The tooltip fades in over 800 ms, waits 5000 ms, fades
	 * out over 800 ms and is then hidden.
	 */
	private void showBubbleTooltip(String hint) {

		if (!bubbleView.isPressed()) {
			tooltipView.setText(hint);
			tooltipView.setVisibility(View.VISIBLE);
			tooltipView.setPosition(bubbleWidget.getX(), bubbleWidget.getY());
			tooltipView.animateAlpha(0xff, TOOLTIP_FADE_MS, new ThrottledTask(scheduler) {
				@Override
				void execute() {
					tooltipView.animateAlphaDelayed(tooltipView.getAlpha(), 0, TOOLTIP_FADE_MS, BUBBLE_HINT_MS, new ThrottledTask(scheduler) {
						@Override
						void execute() {
							tooltipView.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
		}
	}

	void hideTooltip() {
		// Only a visible tooltip fades, over 300 ms, and is then hidden.
		if (tooltipView.getVisibility() == View.VISIBLE) {
			tooltipView.animateAlpha(0, TOOLTIP_HIDE_MS, new ThrottledTask(scheduler) {
				@Override
				void execute() {
					tooltipView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	void showBubble(boolean slide) {

		log("<172>");
		// A bubble held by the finger is left alone.
		if (bubbleView.isPressed()) {
			log("<173>");
			return;
		}

		openSideTab();

		ThrottledTask task = new ThrottledTask(scheduler) {
			@Override
			public void execute() {
				if (!bubbleView.isPressed()) {
					bubbleView.show();
				}
			}
		};

		// Sliding runs the task after showFromEdge; otherwise the bubble is placed and made
		// opaque, and the task runs right away and queues the 500-ms return to the bubble window.
		if (slide) {
			bubbleWidget.showFromEdge(BUBBLE_SLIDE_MS, task);
		} else {
			bubbleWidget.setAlpha(255);
			positionBubble();

			task.execute();
		}
	}

	void showBubbleHint(String hint) {

		log("<174>");
		if (bubbleView.isPressed()) {
			log("<173>");
			return;
		}

		// This is read before openSideTab sets bubbleShown, so animateTo learns whether the
		// bubble was already shown.
		boolean bubbleRendered = bubbleShown;
		openSideTab();

		// After expanding, the bubble collapses over BUBBLE_HINT_MS and only then goes back to its
		// own window; each step checks again that no finger is holding it.
		bubbleWidget.expandFrom(BUBBLE_SLIDE_MS, !bubbleRendered, new ThrottledTask(scheduler) {
			@Override
			public void execute() {
				if (!bubbleView.isPressed()) {
					bubbleWidget.collapseAnimated(BUBBLE_HINT_MS, new ThrottledTask(scheduler) {
						@Override
						public void execute() {
							if (!bubbleView.isPressed()) {
								bubbleView.show();
							}
						}
					});
				}
			}
		});

		// The overlay takes the tooltip's bounds before the tooltip appears so taps on it are
		// caught.
		dismissOverlay.resizeOverlay();
		showBubbleTooltip(hint);
	}

	void autoHideBubble() {

		log("<175>");
		if (bubbleView.isPressed()) {
			log("<173>");
			return;
		}

		boolean bubbleRendered = bubbleShown;
		openSideTab();

		// Same sequence as showBubbleHint but collapses over DELAY_HIDE_MS and shows no tooltip.
		bubbleWidget.expandFrom(BUBBLE_SLIDE_MS, !bubbleRendered, new ThrottledTask(scheduler) {
			@Override
			public void execute() {
				if (!bubbleView.isPressed()) {
					bubbleWidget.collapseAnimated(DELAY_HIDE_MS, new ThrottledTask(scheduler) {
						@Override
						public void execute() {
							if (!bubbleView.isPressed()) {
								bubbleView.show();
							}
						}
					});
				}
			}
		});
	}

	void hideBubble(boolean slide) {
		log("<176>");
		// Clearing bubbleShown makes syncClickable turn the bubble window untouchable.
		bubbleShown = false;
		bubbleView.syncClickable();

		ThrottledTask task = new ThrottledTask(scheduler) {
			@Override
			public void execute() {
				// The cleanup hides the sprite, empties the bubble window and resets the widget to
				// its saved position for the next show.
				bubbleWidget.setVisibility(View.INVISIBLE);
				bubbleView.setBubbleHidden();
				positionBubble();
			}
		};

		// Sliding hands drawing to the root sprite first so the slide to the edge is visible;
		// otherwise alpha 0 and immediate cleanup.
		if (slide) {
			bubbleView.hide();
			bubbleWidget.hideToEdge(ANIM_MEDIUM_MS, task);
		} else {
			bubbleWidget.setAlpha(0);
			task.execute();
		}
	}

	/**
	 * Called from a tap on the tooltip overlay; settle is skipped while the bubble is held.
	 */
	void snapBubble() {

		hideTooltip();
		if (!bubbleView.isPressed()) {
			bubbleWidget.settle();
		}
	}

	void openSidebar() {
		log("<177>");
		// The flag is set before the panel slides so its position callbacks move the sidebar
		// window in.
		sidebarOpen = true;
		showSidebarPanel(true);

		enableTouch();
		enableSidebarFocus();

		Utils.hideKeyboard(context, sidebarFrame);
	}

	void closeSidebar(boolean animated) {
		log("<178>");
		// Clearing the flag first lets the panel callbacks hide it and lets a scheduled root
		// shrink run.
		sidebarOpen = false;
		hideSidebarPanel(animated);

		disableSidebarFocus();
		disableTouch();

		Utils.hideKeyboard(context, sidebarFrame);
	}

	private void startLayoutWatch() {
		watchLayout();
	}

	private void watchLayout() {
		// Runs once the sidebar has been laid out; a null scheduler means destroy has run and
		// nothing is created. The sensors' first size change then triggers the first
		// recalculateLayout.
		Utils.postAfterLayout(context, sidebarFrame, scheduler, new Runnable() {
			@Override
			public void run() {
				if (scheduler != null) {
					onConfigChanged();
					createEdgeSensors();
				}
			}
		});
	}

	private int indexOfMiniApp(long id) {
		int index = -1;
		synchronized (childLock) {
			// The last matching child wins because the loop does not stop; -1 means no item has
			// the id.
			for (int i = 0; i < navMenuLayout.getChildCount(); i++) {
				View view = navMenuLayout.getChildAt(i);
				MenuItem miniApp = view != null ? (MenuItem) view.getTag() : null;

				if (miniApp != null && miniApp.appId == id) {
					index = i;
				}
			}
		}
		return index;
	}

	boolean containsMiniApp(long id) {

		return indexOfMiniApp(id) != -1;
	}

	void updateMiniAppItem(MenuItem miniApp, boolean updateNumber, boolean updateIcon) {

		boolean matched = false;
		BadgeView miniAppItem;
		// Every child is cast to BadgeView, so navMenuLayout must only hold items made by
		// createMiniAppItem. All matches are rebound.
		for (int i = 0; i < navMenuLayout.getChildCount(); i++) {
			miniAppItem = (BadgeView) navMenuLayout.getChildAt(i);

			MenuItem targetMiniApp = miniAppItem != null ? (MenuItem) miniAppItem.getTag() : null;
			if (targetMiniApp != null && targetMiniApp.appId == miniApp.appId) {
				bindMiniAppItem(miniAppItem, miniApp, updateNumber, updateIcon);
				matched = true;
			}
		}

		// The open menu is refreshed even when no item matched; the snapshot refresh needs a
		// match.
		if (menuOpen) {
			menuView.refresh();
		}

		if (matched) {
			scheduleRefresh();
		}
	}

	boolean isSidebarOpen() {
		return sidebarOpen;
	}

	void recoverFocus() {
		recoverSidebarFocus();
	}

	/**
	 * Being focusable while closed is treated as an error state: focus is removed and a
	 * RuntimeException with message "sbsfomg" is reported.
	 */
	private void recoverSidebarFocus() {
		if (isSidebarFocusable() && !isSidebarOpen()) {
			disableSidebarFocus();

			ErrorReporter.reportException(context, new RuntimeException("sbsfomg"));
		}
	}

	void onStart() {
	}

	private void onConfigChanged() {
		checkOrientation();
	}

	private boolean isOrientationChanged() {
		// Compares the stored flag with Utils.isDisplayScaled; setLandscape only flips and logs
		// it.
		return isLandscape != Utils.isDisplayScaled(context);
	}

	void checkOrientation() {
		if (isOrientationChanged()) {
			setLandscape(!isLandscape);
		}
	}

	private void setLandscape(boolean landscape) {
		log("<191>" + landscape);

		logStatic("<117>");

		isLandscape = landscape;
		log("<192>" + landscape + "<23>");
	}

	private void setMenuAtBottom(boolean atBottom) {

		// The listener hears the new position before the footer and header button change. Without
		// footer support both stay hidden.
		visibilityListener.onMenuPositionChanged(atBottom);

		if (footerSupported) {
			if (atBottom) {
				log("<54>");
				footerView.setVisibility(View.VISIBLE);
				headerMenuButton.setVisibility(View.GONE);
			} else {
				log("<55>");
				footerView.setVisibility(View.GONE);
				headerMenuButton.setVisibility(View.VISIBLE);
			}
		} else {
			footerView.setVisibility(View.GONE);
			headerMenuButton.setVisibility(View.GONE);
		}

		menuAtBottom = atBottom;
	}

	private void onSidebarSizeChanged(int w, int h, int oldW, int oldH) {
		log("<181>" + w + "<25>" + h + "<25>" + oldW + "<25>" + oldH + "<23>");

		// A new snapshot is taken only when the sidebar has reached its target size and the main
		// size differs from the last snapshot, including after a failed render left it at 0.
		if (sidebarWidth == w && sidebarHeight == h && (mainHeight != snapshotHeight || mainWidth != snapshotWidth)) {
			refreshSnapshot();
		}
	}

	private void recalculateLayout() {

		log("<182>" + windowManager.getDefaultDisplay().getWidth() + "<183>" + windowManager.getDefaultDisplay().getHeight()
			+ "<184>" + mainWidth + "<185>" + mainHeight);

		// A contentWidth of 0 marks the first pass, which forces a menu position choice and calls
		// showSidebar.
		boolean initial = contentWidth == 0;
		contentWidth = topEdgeSensor.getWidth();
		contentHeight = sideEdgeSensor.getHeight();

		float offscreenWidth = (hideSidebarButton.getLayoutParams() != null ? hideSidebarButton.getLayoutParams().width : 0) / 2.0f;
		// Half the hide button hangs past the content area. Example: width 1080 and button 96 give
		// offscreenWidth 48, sidebarWidth 864 + 48 = 912 and mainWidth 864; a 95-px button rounds
		// 47.5 up to 48.
		setSidebarWidth((int) (SIDEBAR_WIDTH_RATIO * contentWidth + (int) (offscreenWidth + 0.5f)));
		setMainWidth((int) (SIDEBAR_WIDTH_RATIO * contentWidth));

		setSidebarHeight(contentHeight);
		setMainHeight(contentHeight);

		setSidebarShown(this.sidebarOpen);
		setSidebarPanelShown(sidebarOpen);

		// Portrait puts the menu at the bottom and landscape at the top; the call happens only
		// when the position changes or on the first pass.
		if (contentHeight > contentWidth) {
			if (!menuAtBottom || initial) {
				setMenuAtBottom(true);
			}
		} else {
			if (menuAtBottom || initial) {
				setMenuAtBottom(false);
			}
		}

		if (bubbleWidget != null) {
			rootContainer.resizeSprites(contentWidth, contentHeight);

			// The bubble is not moved while a finger holds it.
			if (!bubbleView.isPressed()) {
				positionBubble();
			}
		}

		// The content fits only when both sensors cover the full display width and height.
		boolean fits = sideEdgeSensor.getHeight() >= windowManager.getDefaultDisplay().getHeight() &&
				topEdgeSensor.getWidth() >= windowManager.getDefaultDisplay().getWidth();

		log("<186>" + fits);

		if (fits != contentFitsScreen) {
			contentFitsScreen = fits;

			if (visibilityListener != null) {
				visibilityListener.onVisibilityChanged(fits);
			}
		}

		if (initial) {
			showSidebar();
		}

		log("<187>" + windowManager.getDefaultDisplay().getWidth() + "<183>" + windowManager.getDefaultDisplay().getHeight()
			+ "<184>" + mainWidth + "<185>" + mainHeight);
	}

	private void positionBubble() {

		// side -1 gives x 0 and side 1 gives contentWidth. Integer division comes first, so 1081 /
		// 2 * 2 = 1080. bubbleRatioY is the vertical fraction, matching computeRatio.
		int positionX = contentWidth / 2 * (1 + bubbleSide);
		// With contentHeight 1600 and ratio 0.5 the centre sits at y 800; the tooltip is placed at
		// the same point.
		int positionY = (int) (bubbleRatioY * contentHeight);

		bubbleWidget.setPosition(positionX, positionY);
		tooltipView.setPosition(positionX, positionY);

		updateBubblePosition();
	}

	/**
	 * The side is worked out again for the stored value; commit writes both keys before analytics
	 * is told.
	 */
	private void saveBubblePosition() {
		bubbleRatioY = bubbleView.computeRatio();
		bubbleSide = bubbleView.computeSide();

		log("<188>" + bubbleRatioY);
		prefs.putFloat("uiprf3", bubbleRatioY);
		prefs.putInt("uiprf4", bubbleView.computeSide());
		prefs.commit();

		analytics.trackEventWithFirstRun("User", "Sidetab Move", AnalyticsTracker.describePosition(
						bubbleRatioY, bubbleSide), true);
	}

	private void updateBubblePosition() {
		int y = computeBubbleY();
		int x = computeBubbleX();

		// The window is updated only on a real change, and the update itself is posted.
		if (x != bubbleParams.x || y != bubbleParams.y) {
			bubbleParams.y = y;
			bubbleParams.x = x;

			updateBubbleLayout();
		}
	}

	private int computeBubbleY() {
		// Turns the animated centre into the window's top edge; centre 800 with height 90 gives
		// 755.
		return bubbleWidget.getAnimatedY(true) - bubbleView.getBubbleHeight() / 2;
	}

	private int computeBubbleX() {
		return bubbleWidget.getAnimatedX(true) - bubbleView.getBubbleWidth() / 2;
	}

	/**
	 * Makes the sidebar visible, requests transparent regions, then posts the first fit report.
	 */
	private void showSidebar() {

		sidebarFrame.setVisibility(View.VISIBLE);
		makeTransparentRegions();

		scheduler.post(new Runnable() {
			@Override
			public void run() {
				visibilityListener.onFitChanged(contentFitsScreen);
			}
		});
	}

	void refreshSearch() {

		if (searchView != null) {
			searchView.resetWeb();
		}
	}

	private void scheduleRefresh() {
		if (sidebarPanel != null) {
			scheduler.postOnceWithToken(new Runnable() {
				@Override
				public void run() {
					refreshSnapshot();
				}
			}, Integer.valueOf(100));
		}
	}

	void refreshSnapshot() {

		if (sidebarPanel != null) {

			// The snapshot is taken with the alt menu collapsed and the loading view visible; both
			// are restored afterwards only if they were changed.
			boolean isShown = altMenuShown;
			collapseAltMenu(false);

			int visibility = loadingView.getVisibility();
			if (visibility != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}

			Bitmap snapshot = Utils.renderViewToBitmap(sidebarFrame, sidebarWidth, sidebarHeight);
			if (snapshot != null) {
				snapshotWidth = snapshot.getWidth();
				snapshotHeight = snapshot.getHeight();

				sidebarPanel.replaceOverlay(snapshot, true);
				log("<189>" + snapshotWidth + "<190>" + snapshotHeight);
			} else {
				// A failed render sets the size to 0 so the next matching size change tries again.
				snapshotWidth = 0;
				snapshotHeight = 0;
			}

			updateMenuButtons();

			if (isShown) {
				animateAltMenu(false);
			}

			if (visibility != loadingView.getVisibility()) {
				loadingView.setVisibility(visibility);
			}
		}
	}

	private void updateSidebarLayout() {
		scheduler.postOnce(new Runnable() {
			@Override
			public void run() {
				// The null checks cover a runnable that runs after destroy cleared the fields.
				if (windowManager != null && sidebarFrame != null && sidebarParams != null) {
					log("<179>");
					windowManager.updateViewLayout(sidebarFrame, sidebarParams);
				}
			}
		});
	}

	private void updateRootLayout() {
		// rootParams serves as the token for posting root window updates.
		scheduler.postOnceWithToken(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && rootContainer != null && rootParams != null) {
					windowManager.updateViewLayout(rootContainer, rootParams);
				}
			}
		}, rootParams);
	}

	private void updateMenuLayout() {
		scheduler.postOnce(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && menuView != null && menuParams != null && menuView.getParent() != null) {
					windowManager.updateViewLayout(menuView, menuParams);
				}
			}
		});
	}

	private void attachWidget(TransformAnimator widget) {
		// The listener must be set before the sprite joins the root so no callback is missed.
		assert widgetListener != null;
		widget.setListener(widgetListener);
		rootContainer.addSprite(widget);
	}

	private void updateBubbleLayout() {
		scheduler.post(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && bubbleView != null && bubbleParams != null) {
					windowManager.updateViewLayout(bubbleView, bubbleParams);
					log("<180>" + bubbleParams.x + "<25>" + bubbleParams.y + "<23>");
				}
			}
		});
	}

	/**
	 * Each size setter stores the value, copies it into layout params when present, and posts a
	 * sidebar window update.
	 */
	private void setSidebarWidth(int width) {
		sidebarWidth = width;

		ViewGroup.LayoutParams layoutParams = sidebarFrame.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = sidebarWidth;
		}

		updateSidebarLayout();
	}

	private void setMainWidth(int width) {
		mainWidth = width;

		ViewGroup.LayoutParams layoutParams = contentArea.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = mainWidth;
		}

		updateSidebarLayout();
	}

	private void setSidebarHeight(int height) {
		sidebarHeight = height;

		ViewGroup.LayoutParams layoutParams = sidebarFrame.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.height = sidebarHeight;
		}

		updateSidebarLayout();
	}

	private void setMainHeight(int height) {
		mainHeight = height;

		ViewGroup.LayoutParams layoutParams = contentArea.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.height = mainHeight;
		}

		updateSidebarLayout();
	}
}
