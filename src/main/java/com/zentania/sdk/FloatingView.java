/*
 * A touch-handling overlay view placed in its own WindowManager window that drives a
 * FloatingBubble positioner. A press past the touch slop becomes a drag that moves the positioner
 * under the finger, and a fling on a new gesture throws it. On release or cancel the drag ends and
 * the window is moved and resized to the positioner's target, clipped to the screen bounds. The
 * flags moved, pressed and flinging, together with lastDragEndTime, are shared across touch events
 * so that gestures begun before the last drag ended are ignored. setLayoutParams, setContent,
 * setPositioner and setBounds must run before touches, drawing or layout, because those fields are
 * used without null checks. Visibility changes are posted through a Scheduler with delays, and
 * ViewCallback reports each stage of the gesture.
 */
package com.zentania.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.jetbrains.annotations.NotNull;

@SuppressLint("ViewConstructor")
class FloatingView extends View implements View.OnTouchListener {
	private static final boolean DEBUG = false;

	/**
	 * Values returned by getSide: BACKWARD when the positioner's animated X lies left of
	 * mid-screen, FORWARD otherwise.
	 */
	static final int DIRECTION_BACKWARD = -1;
	static final int DIRECTION_FORWARD = 1;

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AnalyticsTracker tracker;
	private ContentHost host;
	private Scheduler scheduler;
	private WindowManager windowManager;
	/**
	 * Pixel distance the finger must travel from the down point before a press turns into a drag.
	 */
	private int touchSlop;

	private boolean pressed = false;
	private boolean moved = false;
	/**
	 * Set by onFling and cleared on the next accepted down and in endDrag; while set, release
	 * skips settle and the layout update.
	 */
	private boolean flinging = false;
	private boolean touchEnabled = true;
	/**
	 * While locked, flings are ignored and release does not try to settle the positioner.
	 */
	private boolean locked = false;

	private int downRawX = 0;
	private int downRawY = 0;
	/**
	 * Added to raw touch coordinates so the positioner keeps the same offset from the finger that
	 * it had at the down event.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Uptime of the last endDrag; any event whose gesture began earlier is ignored.
	 */
	private long lastDragEndTime = 0;

	private int screenWidth;
	private int screenHeight;

	/**
	 * True when the host is a SurfaceRenderer; it selects the redraw path in draw and animate.
	 */
	private boolean animatedContent;
	private boolean hidden;
	private boolean animating;
	private boolean instant;
	/**
	 * Also decides whether updateVisibility shows the view or hides it, and what clickability
	 * syncClickable sets.
	 */
	private boolean hideWhenIdle = false;

	private ViewCallback callbacks;
	private WindowManager.LayoutParams layoutParams;
	private GestureDetector gestureDetector;
	private FloatingBubble positioner;

	FloatingView(Context context, WindowManager windowManager, ViewCallback callbacks) {
		super(context);
		this.windowManager = windowManager;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.tracker = AnalyticsTracker.getInstance(context);
		this.scheduler = Scheduler.createTracked();
		this.callbacks = callbacks;
		setOnTouchListener(this);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The first event can be missing, and the fling is then consumed without moving
				// anything.
				if (e1 == null) {
					return true;
				}
				if (locked) {
					return true;
				}
				// Only gestures that began after the last drag ended can fling the positioner.
				if (e1.getDownTime() > lastDragEndTime) {
					positioner.setDragging(false);
					flinging = true;
					positioner.flingTo(velocityX, velocityY);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				log("<426>");
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		// While not clickable, the gesture detector is not fed; UP and CANCEL both become CANCEL,
		// and any other action becomes -1 so that no case matches.
		if (isClickable()) {
			gestureDetector.onTouchEvent(event);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			action = MotionEvent.ACTION_CANCEL;
		} else {
			action = -1;
		}

		boolean consumed = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				log("<427>" + touchEnabled);
				// lastDragEndTime and getDownTime both use the SystemClock.uptimeMillis clock, so
				// gestures that began before the last endDrag are ignored.
				if (event.getDownTime() >= lastDragEndTime && touchEnabled) {
					positioner.finishXY();
					positioner.setDragging(true);
					positioner.setDraggable(false);
					positioner.cancelXY();
					hide();
					flinging = false;
					int[] location = new int[2];
					host.getView().getLocationOnScreen(location);
					// Example: window width 200, touch X 30 and host X 100 give offsetX = 100 - 30
					// - 100 = -30, so a later raw X of 500 moves the positioner to 470.
					offsetX = getViewWidth() / 2 - (int) event.getX() - location[0];
					offsetY = getViewHeight() / 2 - (int) event.getY() - location[1];
					downRawX = (int) event.getRawX();
					downRawY = (int) event.getRawY();
					pressed = true;
					callbacks.onPress();
					consumed = true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (event.getDownTime() < lastDragEndTime) {
					break;
				}
				int currentX = (int) event.getRawX();
				int currentY = (int) event.getRawY();
				// Once moved is set, every later move follows the finger, even back inside the
				// slop.
				if (moved || Math.abs(downRawX - currentX) > touchSlop || Math.abs(downRawY - currentY) > touchSlop) {
					if (!moved) {
						moved = true;
						startDrag();
					}
					positioner.animateTo(currentX + offsetX, currentY + offsetY);
					consumed = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (event.getDownTime() < lastDragEndTime) {
					break;
				}
				log("<428>" + moved);
				boolean wasClick = false;
				if (moved) {
					// A positioner that does not settle itself needs the window moved here.
					if (!flinging && !locked && !positioner.settle()) {
						// Cleared first, or updateLayout would take the drag as still going on.
						moved = false;
						updateLayout();
					}
					endDrag(false);
				} else {
					// A release without any movement counts as a click.
					log("<429>");
					view.playSoundEffect(SoundEffectConstants.CLICK);
					wasClick = true;
				}
				positioner.setDragging(false);
				positioner.setAnchoredEdge(true);
				pressed = false;
				moved = false;
				callbacks.onShow();
				// For a click, onShow runs before onRelease.
				if (wasClick) {
					callbacks.onRelease();
				}
				consumed = true;
				break;

			case MotionEvent.ACTION_CANCEL:
				log("<430>");
				moved = false;
				pressed = false;
				positioner.setDragging(false);
				positioner.setAnchoredEdge(true);
				callbacks.onCancel();
				// Runs even when no drag started, so a cancel always stamps lastDragEndTime and fades
				// the positioner out.
				endDrag(true);
				consumed = true;
				break;
		}
		return consumed;
	}

	boolean isMoved() {
		return moved;
	}

	void setLocked(boolean locked) {
		this.locked = locked;
	}

	private void startDrag() {
		log("<431>");
		callbacks.onRefresh();
		positioner.fadeIn();
	}

	private void endDrag(boolean cancelled) {
		log("<432>" + cancelled + "<2>");
		lastDragEndTime = SystemClock.uptimeMillis();
		flinging = false;
		callbacks.onEnd(cancelled);
		positioner.fadeOut();
		updateVisibility();
	}

	void fling(float xRatio, float yRatio) {
		// An xRatio of -1 selects the left edge and any other value the right edge; Y scales the
		// ratio, e.g. 0.25 × 1920 gives 480.
		int x = xRatio == -1 ? 0 : screenWidth;
		int y = (int) (yRatio * screenHeight);
		log("<433>" + x + "<38>" + y + "<2>");
		positioner.setPositionAnimated(x, y);
		updateLayout();
	}

	int getSide() {
		// Integer half of the width; with a width of 1080 the threshold is 540.
		if (positioner.getAnimatedX(false) < screenWidth / 2) {
			return DIRECTION_BACKWARD;
		}
		return DIRECTION_FORWARD;
	}

	float getRatio() {
		// Inverse of the Y mapping in fling; setBounds must have set a non-zero height first.
		return positioner.getAnimatedY(false) / (float) screenHeight;
	}

	@Override
	public void setPressed(boolean pressed) {
		// Stores the flag in this class only and does not call View.setPressed.
		this.pressed = pressed;
	}

	@Override
	public boolean isPressed() {
		return this.pressed;
	}

	void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		// Flags are saved first so that the window is updated only when the FLAG_NOT_TOUCHABLE bit
		// actually changes.
		int flags = layoutParams.flags;
		if (clickable) {
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		} else {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}
		if (flags != layoutParams.flags) {
			windowManager.updateViewLayout(this, layoutParams);
		}
		log("<434>" + clickable + "<2>");
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void draw(@NotNull Canvas canvas) {
		boolean drawn = !hidden;
		if (animating) {
			// The cast holds because animating only becomes true when animatedContent is set, that
			// is, when the host is a SurfaceRenderer.
			SurfaceRenderer renderer = (SurfaceRenderer) host;
			log("<435>");
			if (hidden) {
				synchronized (renderer.acquireDrawLock(true)) {
					positioner.setVisibility(View.VISIBLE);
					// If the renderer could not draw yet, animation stays on, the snapshot is
					// still drawn and a redraw is retried after 100 ms.
					if (renderer.drawIfVisible()) {
						animating = false;
					} else {
						animating = true;
						drawn = true;
						postInvalidateDelayed(100);
					}
				}
			} else {
				synchronized (renderer.acquireDrawLock(true)) {
					// From API 16 the positioner is hidden before the renderer draws; below that
					// it is hidden after.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						positioner.setVisibility(View.INVISIBLE);
						renderer.drawIfVisible();
					} else {
						renderer.drawIfVisible();
						positioner.setVisibility(View.INVISIBLE);
					}
				}
			}
			log("<436>");
		}
		if (drawn && hideWhenIdle && positioner != null) {
			canvas.save();
			// Shifts by the positioner's position relative to the window origin, e.g. positioner X
			// 300 and window X 250 give a shift of 50.
			canvas.translate(
					positioner.getX() - layoutParams.x,
					positioner.getY() - layoutParams.y);
			positioner.drawSnapshot(canvas);
			canvas.restore();
		}
		canvas.drawColor(0);
	}

	void markHidden() {
		log("<437>");
		moved = false;
		hidden = true;
		if (animatedContent) {
			invalidate();
		} else {
			ZentaniaHelper.postInvalidateCompat(this);
		}
	}

	void updateVisibility() {
		if (hideWhenIdle) {
			// Shows the view only when no positioner animation is running and no drag is in
			// progress.
			if (!positioner.isAnyRunning() && !moved) {
				show();
			}
		} else {
			// Without hideWhenIdle, the positioner is hidden and this view is marked hidden.
			positioner.setVisibility(View.INVISIBLE);
			markHidden();
		}
	}

	void syncClickable() {
		if (hideWhenIdle != isClickable()) {
			setClickable(hideWhenIdle);
		}
	}

	void show() {
		animate(View.VISIBLE);
	}

	void hide() {
		animate(View.INVISIBLE);
	}

	void animate(int visibility) {
		final boolean showing = visibility == View.VISIBLE;
		log("<438>" + visibility + "<2>");
		Runnable action = new Runnable() {
			@Override
			public void run() {
				// Acts only when the requested state differs from the current one. For plain
				// content, the positioner takes the opposite visibility to this view.
				if (hidden == showing) {
					animating = animatedContent;
					hidden = !showing;
					if (animatedContent) {
						invalidate();
					} else {
						positioner.setVisibility(hidden ? View.VISIBLE : View.INVISIBLE);
						ZentaniaHelper.postInvalidateCompat(FloatingView.this);
					}
					log("<439>" + (hidden ? "<440>" : "<441>"));
				} else {
					log("<442>" + (hidden ? "<443>" : "<444>"));
				}
			}
		};
		// Showing waits 500 ms. Hiding prepares the host and, unless instant, activates it, then
		// waits 50 ms or 0 ms. The anonymous class is the key for every runnable this method
		// creates.
		if (showing) {
			scheduler.postKeyedToken(action, 500, action.getClass());
		} else {
			host.prepare();
			if (!instant) {
				host.activate();
			}
			scheduler.postKeyedToken(action, instant ? 0 : 50, action.getClass());
		}
	}

	void setPositionerDraggable(boolean enabled) {
		positioner.setDraggable(enabled);
	}

	int getViewWidth() {
		return layoutParams.width;
	}

	int getViewHeight() {
		return layoutParams.height;
	}

	private int getTargetY() {
		// Converts the positioner's animated centre into the window's top edge; getTargetX does
		// the same for the left edge.
		return positioner.getAnimatedY(true) - positioner.getSurfaceHeight() / 2;
	}

	private int getTargetX() {
		return positioner.getAnimatedX(true) - positioner.getViewWidth() / 2;
	}

	void setInstant(boolean enabled) {
		instant = enabled;
	}

	void setBounds(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	@Override
	public final void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		// Stored before the super call so getLayoutParams returns this object; the argument must
		// be WindowManager.LayoutParams or the cast throws.
		this.layoutParams = (WindowManager.LayoutParams) layoutParams;
		super.setLayoutParams(layoutParams);
	}

	@Override
	public final ViewGroup.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	void setContent(ContentHost content) {
		host = content;
		animatedContent = host instanceof SurfaceRenderer;
	}

	void setPositioner(FloatingBubble positioner) {
		this.positioner = positioner;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		log("<445>");
		// A detach during a press feeds a synthetic ACTION_CANCEL through onTouch, which reaches
		// the cancel branch whether or not the view is clickable.
		if (pressed) {
			onTouch(FloatingView.this,
					MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		}
		if (hideWhenIdle) {
			setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		log("<446>");
		callbacks.onAttach();
	}

	void updateLayout() {
		// Skipped during a drag, because the positioner moves under the finger until the drag
		// ends.
		if (moved) {
			return;
		}
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
		int newY = getTargetY();
		int newX = getTargetX();
		int width = positioner.getViewWidth();
		int height = positioner.getSurfaceHeight();
		log("<447>" + newX + "<38>" + newY + "<448><449>" + width + "<38>" + height + "<27>");
		// Clips the window to the screen: with width 1080, x 1000 and width 200 give width 80, and
		// x -50 gives width 150 at x 0.
		if (newX > 0 && newX < screenWidth && newX + width > screenWidth) {
			width = screenWidth - newX;
		} else if (newX < 0 && newX + width > 0) {
			width = width + newX;
			newX = 0;
		}
		if (newY > 0 && newY < screenHeight && newY + height > screenHeight) {
			height = screenHeight - newY;
		} else if (newY < 0 && newY + height > 0) {
			height = height + newY;
			newY = 0;
		}
		// Only a real change posts a window update, and that update reads the layout params when
		// it runs.
		if (newX != params.x || newY != params.y
				|| width != params.width || height != params.height) {
			params.y = newY;
			params.x = newX;
			params.width = width;
			params.height = height;
			log("<450>" + newX + "<38>" + newY + "<448><449>" + width + "<38>" + height + "<27>");
			scheduler.post(new Runnable() {
				@Override
				public void run() {
					if (windowManager != null && getLayoutParams() != null) {
						WindowManager.LayoutParams params =
								(WindowManager.LayoutParams) getLayoutParams();
						windowManager.updateViewLayout(FloatingView.this, params);
						log("<451>" + params.x + "<38>" + params.y + "<2>");
					}
				}
			});
		}
	}

	void syncSize() {
		// The window size follows the positioner's view width and surface height, and a resize
		// also refreshes position and visibility.
		if (getLayoutParams().width != positioner.getViewWidth() ||
				getLayoutParams().height != positioner.getSurfaceHeight()) {
			getLayoutParams().width = positioner.getViewWidth();
			getLayoutParams().height = positioner.getSurfaceHeight();
			setLayoutParams(getLayoutParams());
			updateLayout();
			updateVisibility();
		}
	}

	void setHideWhenIdle(boolean hideWhenIdle) {
		this.hideWhenIdle = hideWhenIdle;
	}

	boolean isHideWhenIdle() {
		return hideWhenIdle;
	}

	boolean isHidden() {
		return hidden;
	}

	void release() {
		if (scheduler != null) {
			scheduler.destroy();
		}
	}

	void log(String msg) {
		ZentaniaHelper.logWithTag("<452>", msg);
	}

	/**
	 * onPress fires on an accepted down, onRefresh when a drag starts, onEnd when a drag ends,
	 * onShow and then onRelease (for clicks only) on release, onCancel on cancel, and onAttach
	 * when the view is attached.
	 */
	interface ViewCallback {
		void onPress();

		void onRelease();

		void onShow();

		void onEnd(boolean cancelled);

		void onCancel();

		void onAttach();

		void onRefresh();
	}

}
