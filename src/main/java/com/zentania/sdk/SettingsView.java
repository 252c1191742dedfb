/*
 * Shows the settings screen. It builds a SettingsLayout, replaces its two empty toggle frames with
 * ToggleSwitch views bound to the shared SidebarPrefs, and puts the stored version string into the
 * version row. A switch flips its own state on click and then calls this view's listener, which
 * saves, logs and tracks the new value. The balloon row starts hidden and is shown the first time
 * the view is attached while a flag in the "uprf" PreferenceStore is set. The RectF and Rect
 * fields are scratch objects that every ToggleSwitch draw overwrites.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

class SettingsView extends MiniAppContainerView
{
	private ToggleSwitch fullScreenToggle;
	private ToggleSwitch balloonToggle;
	private PreferenceStore userPrefs;
	private SidebarPrefs prefs;
	private boolean shown = false;
	private View balloonRow;
    private Context context;
    private AnalyticsTracker tracker;
    
    private RectF clipBounds;
	private RectF tabRect;
	private Rect textBounds;
	
	public SettingsView(Context context, AnalyticsTracker tracker) 
	{
		super(context);
		this.context = context;
		this.tracker = tracker;

		clipBounds = new RectF();
		tabRect = new RectF();
		textBounds = new Rect();
		
		prefs = SidebarPrefs.getInstance(context);
		userPrefs = new PreferenceStore("uprf", context);
		setupViews();
	}

	private void setupViews()
	{
		// Passing this view as parent gives the layout's root params of this container's
		// LayoutParams type.
		SettingsLayout settingsLayout = new SettingsLayout(context, this);
		addView(settingsLayout);

		fullScreenToggle = new ToggleSwitch(context);
		View fullScreenPlaceholder = settingsLayout.findViewByName("tglFullScreen");
		Utils.replaceView(fullScreenPlaceholder, fullScreenToggle);
		// The initial state is set before the listener is attached; setOn never calls the
		// listener.
		fullScreenToggle.setOn(prefs.isFullScreen());
		fullScreenToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Runs after ToggleSwitch.onClick has flipped the state, so isOn() already returns
				// the new value.
				logSetting("<333>" + fullScreenToggle.isOn());
				prefs.setFullScreen(fullScreenToggle.isOn());
				tracker.trackEventWithFirstRun("Settings", "Toggle full screen", String.valueOf(fullScreenToggle.isOn()), true);
			}
		});
		
		balloonToggle = new ToggleSwitch(context);
		View balloonPlaceholder = settingsLayout.findViewByName("tglHideBalloon");
		Utils.replaceView(balloonPlaceholder, balloonToggle);
		balloonToggle.setOn(prefs.isBalloonEnabled());
		balloonToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				logSetting("<333>" + balloonToggle.isOn());
				prefs.setBalloonEnabled(balloonToggle.isOn());
				tracker.trackEventWithFirstRun("Settings", "Toggle prevent text balloon", String.valueOf(balloonToggle.isOn()), true);
			}
		});
		
		balloonRow = settingsLayout.findViewByName("rowHideBalloon");
		balloonRow.setVisibility(View.GONE);
		
		TextView tvVersion = (TextView) settingsLayout.findViewByName("tvVersion");
		tvVersion.setText(prefs.getVersion());
	}
	
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();

		// Once the row has been shown it stays visible; until then, each attach reads the flag
		// again.
		if(!shown)
		{
	    	if(userPrefs.getBoolean("uiprf5", false))
	    	{
	    		shown = true;
	    		balloonRow.setVisibility(View.VISIBLE);
	    	}
		}
	}
	
	/**
	 * Draws a grey track with a tab in the left slot when OFF (grey) or the right slot when ON
	 * (blue), with the label centred in the tab. It registers itself as its own click listener
	 * through super. The overridden setOnClickListener only stores the outside listener, which
	 * runs after the flip and cannot replace it.
	 */
	class ToggleSwitch extends View implements OnClickListener 
	{
		private boolean on = false;
		private float thickness = 2f;
		private Paint bgPaint;
		private TextPaint textPaint;
		private static final String labelOn = "ON";
		private static final String labelOff = "OFF";
		
		private View.OnClickListener clickListener;
		
		public ToggleSwitch(Context context)
		{
			super(context);
			super.setOnClickListener(this);
			thickness = Utils.dpToPx(thickness, context);
			bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			
			textPaint.setColor(0xFFFFFFFF);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			clipBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			canvas.clipRect(clipBounds);
			canvas.drawColor(0xffdadada);
			
			// Two tabs and three gaps of thickness share the width; for example, 100 px of content
			// with a 3 px thickness gives (100 - 9) / 2 = 45.5 px per tab.
			float tabWidth = (clipBounds.width() - thickness * 3) / 2;
			float tabHeight= clipBounds.height() - thickness * 2;
			
			canvas.save();

			if(on)
			{
				// ON moves the tab right by one tab width plus one gap, into the right slot.
				canvas.translate(clipBounds.left + thickness + tabWidth, clipBounds.top);
				bgPaint.setColor(0xff33b5e5);
			}
			else
			{
				canvas.translate(clipBounds.left, clipBounds.top);
				bgPaint.setColor(0xff828282);
			}
			
			tabRect.left = thickness;
			tabRect.top = thickness;
			tabRect.right = thickness + tabWidth;
			tabRect.bottom = clipBounds.height() - thickness;
			
			canvas.drawRect(tabRect, bgPaint);
			
			canvas.translate(thickness, thickness);
			
			String label = on ? labelOn : labelOff;
			textPaint.setTextSize(tabRect.height() * 0.6f);
			textPaint.getTextBounds(label, 0, label.length(), textBounds);

			// Places the baseline so the middle of the text bounds meets the middle of the tab;
			// subtracting bounds.bottom accounts for the descent below the baseline.
			float y = (tabHeight + textBounds.height()) / 2 - textBounds.bottom;
			float x = tabWidth / 2;
			
			bgPaint.setColor(0xffFFFFFF);
			canvas.drawText(label, x, y, textPaint);
			
			canvas.restore();
		}
		
		@Override
		public void onClick(View v) 
		{
			on = !on;
			invalidate();
			
			if(clickListener != null)
			{
				clickListener.onClick(v);
			}
		}
		
		@Override
		public void setOnClickListener(OnClickListener l) 
		{
			clickListener = l;
		}
		
		void setOn(boolean on)
		{
			this.on = on;
			invalidate();
		}
		
		boolean isOn()
		{
			return on;
		}
	}
	
    private void logSetting(String msg)
    {
    	Utils.logMessage("<334>", msg);
    }
}
