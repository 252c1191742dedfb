package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Class that provides high speed canvas drawing for Sprite objects.
 */
class ZentaniaAnimatedSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Simple interface for notifications of surface view state changes.
	 */
	interface StateListener {
		/**
		 * Called when the view changes its ready state.
		 * 
		 * @param ready
		 *            New state of the view.
		 */
		void onReadyChanged(boolean ready);
	}

	/**
	 * Construct and initialize the surface view.
	 * 
	 * @param context
	 *            Current context.
	 * @param stateListener
	 *            State listener implementation (optional).
	 */
	ZentaniaAnimatedSurfaceView(Context context, StateListener stateListener) {
		super(context);
		this.context = context;
		handler = new ZentaniaHandler(Looper.getMainLooper());
		listener = stateListener;
		// Field initializers have run by this point, so sprites is empty and the snapshot starts
		// empty.
		spriteArray = sprites.toArray(new TransformAnimator[sprites.size()]);
		frameLock = new Object();
		stateLock = new Object();
		holder = this.getHolder();
		if (holder != null) {
			holder.addCallback(this);
			holder.setFormat(PixelFormat.TRANSPARENT);
		}
		setFocusableInTouchMode(false);
		setFocusable(false);
		enableHardwareLayer();

		// Frames are drawn on the surface by the render thread, not in onDraw.
		setWillNotDraw(true);
		log("<335>");
	}

	/**
	 * Attempt to enable hardware layer for this view.
	 */
	private void enableHardwareLayer() {
		// If setLayerType is absent or throws, the exception is ignored and the view keeps its
		// default layer type.
		try {
			// Looked up by reflection; setLayerType is missing on older platforms
			Method layerMethod = ZentaniaAnimatedSurfaceView.class.getMethod(
					"setLayerType", int.class, Paint.class);
			layerMethod.invoke(this, View.LAYER_TYPE_HARDWARE, null);
			log("<336>");
		} catch (NoSuchMethodException nsme) {
		} catch (InvocationTargetException ite) {
		} catch (IllegalAccessException iae) {
		}
	}

	@Override
	public void invalidate() {
		super.invalidate();
		markSpritesDirty();
	}

	@Override
	public void invalidate(@NotNull Rect rect) {
		if (rect == null) {
			throw new IllegalArgumentException(
					"Argument 0 for @NotNull parameter of "
							+ "com/zentania/sdk/ZentaniaAnimatedSurfaceView.invalidate must not be null");
		}
		super.invalidate(rect);
		markSpritesDirty();
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		super.invalidate(l, t, r, b);
		markSpritesDirty();
	}

	private void startRenderThread() {
		// make sure any existing render thread is cleaned up
		stopRenderThread();
		renderThread = new RenderThread(holder, context);
		renderThread.start();
	}

	private void dispatchReady(final boolean ready) {
		// ready is written under stateLock. From any thread other than the main one, the listener
		// call is posted to the main looper.
		synchronized (stateLock) {
			this.ready = ready;
			if (listener != null) {
				if (Utils.isMainThread()) {
					listener.onReadyChanged(ready);
				} else {
					// Deliver the change on the main thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onReadyChanged(ready);
						}
					});
				}
			}
		}
	}

	void addSprite(TransformAnimator sprite) {
		synchronized (sprites) {
			sprites.add(sprite);
			// The array is a snapshot rebuilt on every add. The loops iterate the snapshot, not
			// the list.
			spriteArray = sprites.toArray(new TransformAnimator[sprites.size()]);
		}
	}

	void stopRenderThread() {
		if (renderThread != null) {
			// Listeners hear not-ready before the thread is stopped.
			dispatchReady(false);
			renderThread.setRunning(false);
			boolean retry = true;
			// Blocks the caller until the render thread has exited. Interrupts of the calling
			// thread are swallowed and the join is retried.
			while (retry) {
				try {
					renderThread.interrupt();
					renderThread.join();
					retry = false;
				} catch (InterruptedException e) {
					// try again
				}
			}
			renderThread = null;
			log("<337>");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder _holder) {
		log("<338>");
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int format, int width,
			int height) {
		log("<339>" + width + "<25>" + height + "<23>");
		// A width of 0 or 1 is treated as no usable surface and stops rendering.
		if (width > 1) {
			resizeSprites(width, height);
			// Keeps at most one render thread per view.
			if (renderThread == null) {
				startRenderThread();
			}
		} else {
			stopRenderThread();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder _holder) {
		log("<340>");
		stopRenderThread();
	}

	void resizeSprites(int width, int height) {
		synchronized (sprites) {
			for (TransformAnimator sprite : spriteArray) {
				sprite.setScreenSize(width, height);
			}
		}
	}

	void markSpritesDirty() {
		// The superclass constructor may invalidate before the list exists
		if (sprites != null) {
			synchronized (sprites) {
				for (TransformAnimator sprite : spriteArray) {
					sprite.setDirty(true);
				}
			}
		}
	}

	void updateTransparency() {
		if (this.getParent() != null) {
			this.getParent().requestTransparentRegion(this);
		}
		markSpritesDirty();
	}

	@Override
	protected void onAttachedToWindow() {
		if (this.getParent() != null) {
			super.onAttachedToWindow();
		}
	}

	/**
	 * Sets whether a frame is requested from the render thread.
	 * 
	 * @return The object the render thread notifies before rendering a
	 *         requested frame.
	 */
	Object requestFrame(boolean requested) {
		// Read by the render thread, which notifies frameLock once per loop while this flag is
		// set.
		frameRequested = requested;

		return frameLock;
	}

	/**
	 * Draws a frame right away if the render thread is ready.
	 * 
	 * @return Whether the render thread was ready.
	 */
	boolean resumeRendering() {
		if (renderThread != null && ready) {
			// Draws on the calling thread, not on the render thread.
			renderThread.drawFrame();
			frameRequested = false;
			return true;
		}
		return false;
	}

	public void release() {
		stopRenderThread();
		if (handler != null) {
			handler.release();
		}
		synchronized (sprites) {
			sprites.clear();
		}
		listener = null;
	}

	boolean hasVisibleSprite() {
		boolean result = false;
		synchronized (sprites) {
			for (TransformAnimator sprite : spriteArray) {
				// Returns false when there are no sprites.
				result |= (sprite.getVisibility() == View.VISIBLE);
			}
		}
		return result;
	}

	final ArrayList<TransformAnimator> sprites = new ArrayList<TransformAnimator>();
	final Object frameLock;

	private volatile boolean frameRequested;

	/**
	 * Number of canvases currently locked; used to log unbalanced lock and
	 * unlock calls.
	 */
	private static int lockDepth = 0;

	/**
	 * Class that handles created a new thread to draw all the sprites.
	 */
	class RenderThread extends Thread {
		RenderThread(SurfaceHolder _holder, Context context) {
			log("<341>");
			holder = _holder;
			// Sets the outer view's context field; the thread keeps no context of its own.
			ZentaniaAnimatedSurfaceView.this.context = context;
			lastFrameTime = System.currentTimeMillis();
		}

		void setRunning(boolean b) {
			running = b;
		}

		void drawFrame() {
			lastFrameTime = System.currentTimeMillis();

			// Update and flag presence of dirty sprites
			boolean update = false;
			synchronized (sprites) {
				for (TransformAnimator sprite : spriteArray) {
					// |= evaluates every update call, so all sprites advance even after one of
					// them reports a change.
					update |= sprite.updateState(true);
				}
			}

			if (update || needsRedraw) {
				Canvas canvas = null;
				try {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						++lockDepth;
						// Clears to fully transparent, which matches the TRANSPARENT surface
						// format.
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						// Redraw sprites using the new positions
						synchronized (sprites) {
							for (TransformAnimator sprite : spriteArray) {
								sprite.draw(canvas);
							}
						}
						// A frame with changes forces one more draw on the next call, even if no
						// sprite changes then.
						needsRedraw = update;
					}
				} finally {
					if (canvas != null) {
						if (lockDepth > 1) {
							logStatic("<342>");
						} else if (lockDepth < 1) {
							logStatic("<343>");
						}
						try {
							holder.unlockCanvasAndPost(canvas);
						} catch (IllegalArgumentException iae) {
							logStatic("<344>");
							// When the post fails, the exception is queued and the process is
							// killed.
							ErrorReporter.queueException(context, iae);
							android.os.Process.killProcess(android.os.Process.myPid());
							logStatic("<345>" + lockDepth + "<346>");
						} finally {
							// Decremented in finally so the count stays balanced even when posting
							// throws.
							--lockDepth;
						}
					} else if (running) {
						// No canvas, so nothing was drawn; clear the pending
						// flags
						logStatic("<347>");
						// Without a canvas nothing was drawn, so sprites are not left flagged for
						// that draw.
						clearSpriteDirty();
					}
				}
			}
		}

		/**
		 * Clear the sprite flags that would cause sprites to be drawn next
		 * update.
		 */
		private void clearSpriteDirty() {
			synchronized (sprites) {
				for (TransformAnimator sprite : spriteArray) {
					sprite.setDirty(false);
					needsRedraw = false;
				}
			}
		}

		@Override
		public void run() {
			initFpsHistory();
			dispatchReady(true);
			// sleep and wait clear the interrupt status when they throw, so the loop may keep
			// going until running is false. stopRenderThread sets both.
			while (running && !isInterrupted()) {
				// Don't draw faster than the frame interval
				throttleFrame();

				synchronized (frameLock) {
					if (frameRequested) {
						// There are some objects waiting for a
						// frame to be rendered - let them go
						try {
							// Wakes callers waiting on the object returned by requestFrame.
							frameLock.notifyAll();

							// Wait at most one frame interval
							frameLock.wait(FRAME_INTERVAL_MS);

							frameRequested = false;
						} catch (InterruptedException ignore) {
						}
					}

					throttleFrame();

					// Render while holding the lock
					drawFrame();
				}
			}

			log("<348>");
		}

		private void throttleFrame() {
			elapsedMs = System.currentTimeMillis() - lastFrameTime;
			// FRAME_INTERVAL_MS is 1000/60 truncated to 16. For example, 10 ms since the last
			// frame gives a 6 ms sleep; 20 ms gives none.
			sleepMs = (int) (FRAME_INTERVAL_MS - elapsedMs);
			if (sleepMs > 0) {
				try {
					sleep(sleepMs);
				} catch (InterruptedException ignore) {
				}
			}
		}

		private SurfaceHolder holder;
		private volatile boolean running = true;
		private boolean needsRedraw = false;
		private static final int TARGET_FPS = 60;
		private static final int FRAME_INTERVAL_MS = (int) (1000.0 / TARGET_FPS);

		volatile long lastFrameTime;
		long elapsedMs;
		int sleepMs;

		private static final int statsIntervalMs = 1000;
		private static final int fpsSampleCount = 10;
		private DecimalFormat fpsFormat = new DecimalFormat("0.##");
		private long windowStartMs = 0;
		private long lastStatsMs = 0;
		private long totalFrames = 0;
		private long framesInWindow = 0;
		private int frameCounter = 0;
		private long drawCount = 0;
		private double[] fpsHistory;
		private long historyIndex = 0;
		private double averageFps = 0;

		private void recordFrameStats() {
			++frameCounter;
			++drawCount;

			// Equivalent to setting the field to the current time.
			lastStatsMs += System.currentTimeMillis() - lastStatsMs;

			if (lastStatsMs >= windowStartMs + statsIntervalMs) {
				// Integer division makes 1000 / 1000 equal 1, so fps equals the number of frames
				// counted in the window.
				final double intervalsPerSecond = 1000 / statsIntervalMs;
				final double fps = frameCounter / intervalsPerSecond;

				// Store the new observation and update the average
				fpsHistory[(int) historyIndex % fpsSampleCount] = fps;
				// This is a ring of fpsSampleCount slots. Until it fills, the average divides by
				// the samples so far; with 3 samples, it is sum / 3.
				++historyIndex;
				double sum = 0;
				for (int i = 0; i < fpsSampleCount; ++i) {
					sum += fpsHistory[i];
				}

				if (historyIndex < fpsSampleCount) {
					averageFps = sum / historyIndex;
				} else {
					averageFps = sum / fpsSampleCount;
				}

				totalFrames += framesInWindow;
				framesInWindow = 0;
				lastStatsMs = 0;
				frameCounter = 0;
				lastStatsMs = System.currentTimeMillis();
				windowStartMs = lastStatsMs;
				log("<349>" + fpsFormat.format(fps));
			}
		}

		private void initFpsHistory() {
			fpsHistory = new double[fpsSampleCount];
			for (int i = 0; i < fpsSampleCount; ++i) {
				// Unfilled slots add nothing to the sum before the ring fills.
				fpsHistory[i] = 0.0;
			}
		}
	}

	private Context context;
	private SurfaceHolder holder;
	private RenderThread renderThread;
	private TransformAnimator[] spriteArray;
	private ZentaniaHandler handler;
	private StateListener listener;
	private final Object stateLock;
	private boolean ready;

	private final static boolean DEBUG_LOGGING = false;

	/**
	 * Log a string as an informational message.
	 */
	void log(String msg) {
		Utils.logMessage("<350>", msg);
	}

	/**
	 * Static log for error conditions.
	 */
	static void logStatic(String msg) {
		Utils.logEvent("<350>", msg);
	}
}
