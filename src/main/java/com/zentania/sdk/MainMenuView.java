/*
 * Shows the mini-app menu as an overlay: a full-size black dim layer under a list of rows anchored
 * to the top or bottom edge. A MenuAdapter binds each MenuItem into a MenuItemView row. Row
 * touches and close-button clicks go out through MenuListener, and selections are also logged to
 * AnalyticsTracker. expand sizes the list container from this view's own layout height, slides it
 * in and fades the dim layer to 0.6 opacity. hideAnimated slides the list out, fades the dim and
 * runs a callback when the slide ends.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class MainMenuView extends FrameLayout {

	/**
	 * Callbacks into the owner, invoked from this view's touch, click and key handling.
	 */
	interface MenuListener {
		void onAppSelected(long appId);
		void onAppRemoved(long appId);
		void onBackPressed();
	}

	private static final String MAIN_MENU_TAG = "zentania_main_menu_item";

	public static final int SLIDE_DURATION_MS = 200;
	private static final float DIM_ALPHA = 0.6f;
	private ListView listView;
	private FrameLayout listContainer;
	private View dimView;
	/**
	 * Pixel height of the full menu, read from this view's layout params in expand; it is 0 until
	 * then.
	 */
	private int menuHeight;
	private MenuAdapter adapter;
	private MenuListener listener;
	private Context context;
	private int gravity;
	private PictureDrawable closeIconNormal;
	private PictureDrawable closeIconPressed;
	private BitmapDrawable separatorDrawable;
	/**
	 * Local midnight at the time of construction. It decides whether a row shows a time (today) or
	 * a date (older), and it is not updated afterwards.
	 */
	private Date startOfToday;
	private DecelerateInterpolator interpolator;
	/**
	 * Id that setItems skips. It defaults to 0, so items with appId 0 are skipped until another id
	 * is set.
	 */
	private long excludedAppId;
	private AnalyticsTracker analytics;

	public MainMenuView(MenuListener listener, Context context) {
		super(context);
		this.context = context;
		this.listener = listener;
		initFields();
		initialize();
	}
	
	private void initFields()
	{
		this.analytics = AnalyticsTracker.getInstance(context);
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		this.startOfToday = calendar.getTime();
		this.adapter = new MenuAdapter(this.context);
	}

	private void initialize() {
		createInterpolator();
		createSeparator();
		addDimView();
		addListView();	
	}

	private void createInterpolator() {
		this.interpolator =  new DecelerateInterpolator(1.0f);
		
	}

	private void addDimView() {
		dimView = new View(context);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		dimView.setLayoutParams(params);
		// params is already attached, so setting gravity after setLayoutParams still takes effect.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// Opaque black; the visible dimming comes from the alpha animations in expand and
		// hideAnimated.
		dimView.setBackgroundColor(0xff000000);
		dimView.setVisibility(View.GONE);
		addView(dimView);
	}

	private void addListView() {
		ListView list = new ListView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		list.setLayoutParams(params);
		params.gravity = Gravity.LEFT | Gravity.BOTTOM;
		
		list.setAdapter(adapter);
		list.setBackgroundColor(Color.WHITE);
		// White with its alpha cleared, giving 0x00ffffff, a fully transparent cache hint.
		list.setCacheColorHint(Color.WHITE & 0x00ffffff);
		
		FrameLayout container = new FrameLayout(context);
		// menuHeight is still 0 at this point, so the container starts with zero height until
		// expand sets the real one.
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, this.menuHeight);
		containerParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		container.setLayoutParams(containerParams);
		container.addView(list);
		
		this.listView= list;
		this.listContainer = container;
		addView(container);
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Back key down notifies the listener before the input method sees it. The event is still
		// passed on, so the default handling also runs.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
		  if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		    listener.onBackPressed();
		  }
		}
		return super.dispatchKeyEventPreIme(event);
	}

	void log(String s) {
		Utils.logMessage("<351>", s);
	}

	private class MenuAdapter extends ArrayAdapter<MenuItem> {
		Context context;
		DateFormat timeFormat;
		DateFormat dateFormat;

		public MenuAdapter(Context context) {
			super(context, 0);
			this.context = context;
			timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			dateFormat = Utils.getShortDateFormat(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are only ever created by createItemView, so a recycled view can be cast
			// directly.
			MenuItemView itemView = (MenuItemView) convertView;
			if (itemView == null) {
				itemView = createItemView();
			}
			MenuItem menuItem = getItem(position);
			
			TextView titleView = (TextView) itemView.findViewByName("zentania_title");
			titleView.setText(menuItem.app.contentTitle);
			
			TextView subtitleView = (TextView) itemView.findViewByName("zentania_subtitle");
			if (menuItem.app.contentText != null && menuItem.app.contentText.length() != 0) {
				String subtitle = menuItem.app.contentText.toString();
				if (menuItem.app.when != null) {
					// Example: an item timed today shows its time in the device's time format,
					// then " | ", then the text in grey; an item from an earlier day shows the
					// short date instead. The &nbsp; entities keep the separator from wrapping.
					if (menuItem.app.when.after(startOfToday)) {
						subtitle = timeFormat.format(menuItem.app.when) + "&nbsp;|&nbsp;<font color='#555555'>" + subtitle 
								+ "</font>";
					} else {
						subtitle = dateFormat.format(menuItem.app.when) + "&nbsp;|&nbsp;<font color='#555555'>" + subtitle 
								+ "</font>";
					}
				}
				// Html.fromHtml turns the font tag and entities into styled text.
				subtitleView.setText(Html.fromHtml(subtitle));
				subtitleView.setVisibility(TextView.VISIBLE);
			} else {
				// A null or empty content text hides the subtitle, so the title alone fills the
				// text column.
				subtitleView.setVisibility(TextView.GONE);
			}
						
			BadgeView badgeView = (BadgeView)itemView.findViewByName("zentania_icon");
			// The badge is touched only when getText() differs from the item's number as a string.
			// For example, with getText() returning "3" and a number of 3, nothing changes. The
			// badge is active only for numbers above zero.
			if (menuItem != null && badgeView.getText() != null && !badgeView.getText().equals(menuItem.app.notificationBadgeNumber + "")) {
				badgeView.setActive(menuItem.app.notificationBadgeNumber > 0);
				badgeView.setNumber(menuItem.app.notificationBadgeNumber);
			}
			Bitmap iconBitmap = null;
			byte[] iconBytes = null;
			// An internal entry's icon comes from the builder's bytes. Otherwise, or when those bytes are
			// null, the app's own icon bytes are used. A cached iconBitmap skips decoding, and a
			// failed decode is swallowed, leaving the badge as it was.
			if (menuItem != null && menuItem.isInternal) {
				iconBytes = ((MiniAppBuilder)menuItem.app).iconBytes;
			}
			if (menuItem != null && iconBytes == null) {
				iconBytes = menuItem.app.icon;
			}
			if (iconBytes != null) {
				try {
					iconBitmap = menuItem.iconBitmap;
					if (iconBitmap == null) {
						iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
					} 
					badgeView.setNormalBitmap(iconBitmap);
					badgeView.setVisibility(View.VISIBLE);
				} catch (Exception e) {}
			} else {
				badgeView.setVisibility(View.INVISIBLE);
			}

			StateDrawableLayout closeButton = (StateDrawableLayout)itemView.findViewByName("zentania_btnClose");
			if (menuItem != null && menuItem.app.dismissible) {
				closeButton.setTag(itemView);
				closeButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.INVISIBLE);
			}
			
			// The touch and close handlers read the MenuItem back from this tag.
			itemView.setTag(menuItem);
			return itemView;
		}

		private MenuItemView createItemView() {
			// Builds a row and then wraps its plain child views. loadCloseIcons runs only for the
			// first row, and every later row reuses the same two icon drawables.
			MenuItemView itemView = new MenuItemView(context, listView);
			itemView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ACTION_UP falls through into ACTION_CANCEL, so the highlight is cleared
					// after a selection too. Returning true claims the gesture, which is needed to
					// receive the ACTION_UP that follows ACTION_DOWN.
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						analytics.trackEventWithLabel(AnalyticsTracker.EventNames.Category.USER, 
								AnalyticsTracker.EventNames.Action.NAVIGATE_TO_MINIAPP, "Menu");
						listener.onAppSelected(((MenuItem)v.getTag()).appId);
						v.playSoundEffect(SoundEffectConstants.CLICK);
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundColor(Color.WHITE);
						break;
					case MotionEvent.ACTION_DOWN:
						// Highlight color shown while the row is pressed.
						v.setBackgroundColor(0xfff1c40f);
						break;
					}
					return true;
				}
			});
			if (closeIconNormal == null) {
				loadCloseIcons(itemView);
			}
			// getView casts the view under "zentania_btnClose" to StateDrawableLayout and the one
			// under "zentania_icon" to BadgeView. Both wrappings must therefore happen before a row
			// is first bound.
			StateDrawableLayout closeButton = StateDrawableLayout.createFromView(itemView.findViewByName("zentania_btnClose"), 
					context);
			closeButton.setNormalForeground(closeIconNormal);
			closeButton.setPressedForeground(closeIconPressed);
			closeButton.setNormalColor(Color.TRANSPARENT);
			closeButton.setPressedColor(Color.TRANSPARENT);
			// While the close button is pressed, its row (held in the button's tag) shows the
			// separator gradient; release returns the row to white.
			closeButton.setListener(new StateDrawableLayout.PressListener() {
				
				@Override
				public void onRelease(View v) {
					((ViewGroup)v.getTag()).setBackgroundColor(Color.WHITE);
				}
				
				@Override
				public void onPress(View v) {
					((ViewGroup)v.getTag()).setBackgroundDrawable(separatorDrawable);
				}
			});
			closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Two tag hops: the button's tag is the row, and the row's tag is its
					// MenuItem.
					listener.onAppRemoved(((MenuItem)((View)v.getTag()).getTag()).appId);
				}
			});
			BadgeView badgeView = new BadgeView(itemView.findViewByName("zentania_icon"), context);
			badgeView.setClickable(false);
			badgeView.setNormalBackground(null);
			// 10 dp badge radius and 3 dp padding on each side, converted for the screen density.
			badgeView.setRadius((int)Utils.dpToPx(10, context));
			badgeView.setPadding((int)Utils.dpToPx(3, context), (int)Utils.dpToPx(3, context), 
					(int)Utils.dpToPx(3f, context), (int)Utils.dpToPx(3, context));
			return itemView;
		}
	}

	private void loadCloseIcons(MenuItemView itemView) {
		// Both icons use the close view's inner width for width and height, grey for the normal
		// state and white for the pressed state.
		View view = itemView.findViewByName("zentania_btnClose");
		final Picture closeIconNormalPicture = PictureFactory.createPlusPicture(Utils.getInnerWidth(view), Utils.getInnerWidth(view), 
				0xff808080, Utils.dpToPx(2.5f, context));
		closeIconNormal = new PictureDrawable(closeIconNormalPicture);
		final Picture closeIconPressedPicture = PictureFactory.createPlusPicture(Utils.getInnerWidth(view), Utils.getInnerWidth(view), 
				0xffffffff, Utils.dpToPx(2.5f, context));
		closeIconPressed = new PictureDrawable(closeIconPressedPicture);
	}

	private void createSeparator() {
		// A 40 dp by 1 dp gradient, shown behind a row while its close button is pressed.
		final Bitmap bitmap = PictureFactory.createGradientBitmap((int)Utils.dpToPx(40, context), (int)Utils.dpToPx(1, context));
		separatorDrawable = new BitmapDrawable(bitmap);
	}

	@SuppressWarnings("deprecation")
	public void expand(float percent, int gravity) {
		// The full height comes from this view's own params, so they must be set before expand
		// runs. Example: a height of 800 and a percent of 0.5 give a 400 px container.
		menuHeight  = getLayoutParams().height;
		int height = (int) (percent*menuHeight);
		this.gravity = gravity;
		
		listContainer.getLayoutParams().height = height;
		((FrameLayout.LayoutParams)listContainer.getLayoutParams()).gravity = gravity;
		((FrameLayout.LayoutParams)listView.getLayoutParams()).gravity = gravity;
 						
		// Offsets are absolute pixels. Y starts menuHeight above when gravity holds both
		// Gravity.TOP bits, otherwise menuHeight below, and ends at 0. Gravity.BOTTOM gives 0x50 &
		// 0x30 = 0x10, so it slides up from below.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, 0, 
				(gravity & 0x30) == Gravity.TOP ? -menuHeight : menuHeight, 0, 0);
        anim.setFillAfter(true);
        anim.setInterpolator(interpolator);
        anim.setDuration(SLIDE_DURATION_MS);
        listContainer.startAnimation(anim);
        
		AlphaAnimation fadeInAnim = new AlphaAnimation(0, DIM_ALPHA);
		fadeInAnim.setInterpolator(interpolator);
		// The dim fades over half the slide time, 100 ms, and fill-after holds it at 0.6.
		fadeInAnim.setDuration(SLIDE_DURATION_MS/2);
		fadeInAnim.setFillAfter(true);
		// setAnimation attaches the fade without starting it right away; it plays when the dim
		// view is next drawn.
		dimView.setAnimation(fadeInAnim);
	}
	
	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	public void hideAnimated(final Runnable callback) {
		// Slides from rest to one list height past the anchored edge, the reverse of expand. The
		// callback runs only in onAnimationEnd, so the menu is still visible when this method
		// returns.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, 
				(gravity & 0x30) == Gravity.TOP ? -listView.getHeight() : listView.getHeight());
        anim.setFillAfter(true);
        anim.setInterpolator(interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				callback.run();				
			}
		});
        anim.setDuration(SLIDE_DURATION_MS);
        listContainer.startAnimation(anim);

		AlphaAnimation fadeInAnim = new AlphaAnimation(DIM_ALPHA, 0f);
		fadeInAnim.setInterpolator(interpolator);
		fadeInAnim.setDuration(SLIDE_DURATION_MS/2);
		fadeInAnim.setFillAfter(true);
		dimView.startAnimation(fadeInAnim);
	}

	public void showDim(int top) {
		((FrameLayout.LayoutParams) dimView.getLayoutParams()).setMargins(0, top, 0, 0);
		dimView.setVisibility(View.VISIBLE);
	}

	public void hideDim() {
		dimView.setVisibility(View.GONE);
	}
	
	void refresh() {
		// Rebinds the visible rows through getView without changing the adapter's contents.
		listView.invalidateViews();
	}
	
	public void setExcludedAppId(long appId) {
		this.excludedAppId  = appId;
	}

	public void addItem(MenuItem item) {
		// Unlike setItems, this does not check excludedAppId.
		adapter.add(item);		
	}

	public void setItems(ArrayList<MenuItem> menuItems) {
		adapter.clear();
		for (MenuItem item : menuItems) {
			if (item.appId != excludedAppId) {
				adapter.add(item);
			}
		}
	}

}
