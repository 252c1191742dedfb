/*
 * Builds the settings panel from a SettingsMenuView and puts custom ToggleSwitch views in place of
 * the layout's toggle placeholders. The full-screen and balloon toggles write to SdkSettings and
 * send an analytics event on every click. The bubble size is handled differently: taps on its row
 * only cycle a field, and the value is saved when the panel is detached from the window. The
 * balloon row starts hidden and is shown on the first attach once the "uiprf5" UI preference is
 * true. A click on the version row opens a view intent, and a long press puts the package name
 * into the version label.
 */
package com.zentania.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Hashtable;

class SettingsPanel extends AdFrameLayout {
    private Context context;
    private SdkSettings preferences;
    private PrefsStore uiPrefs;

    private ToggleSwitch fullScreenToggle;
    private ToggleSwitch hideBalloonToggle;

    private SettingsMenuView panel;
    private View hideBalloonRow;
    private int bubbleSize;

    /**
     * Keys are the selectable bubble sizes (-1 plus 20 to 40 in steps of 5) and values are their
     * labels; nextBubbleSize cycles through these keys in numeric order.
     */
    private final Hashtable<Integer, String> bubbleSizes;

    /**
     * Makes onAttachedToWindow reveal the balloon row at most once for this panel instance, even
     * if the panel is attached again.
     */
    private boolean hintShown = false;
    private AnalyticsTracker analytics;

    private SettingsListener listener;

    private static final String HOMEPAGE_URL = "http://sdk-home.example/";

    public SettingsPanel(Context context, AnalyticsTracker analytics) {
        super(context);

        this.context = context;
        this.analytics = analytics;
        this.preferences = SdkSettings.getInstance(context);
        this.uiPrefs = new PrefsStore("uprf", context);

        bubbleSizes = new Hashtable<Integer, String>();
        bubbleSizes.put(-1, ZentaniaHelper.getStringResourceOrDefault("tlp_settings_default_bubble_size", "Default", context));
        bubbleSizes.put(20, ZentaniaHelper.getStringResourceOrDefault("tlp_settings_xsmall_bubble_size", "Extra Small", context));
        bubbleSizes.put(25, ZentaniaHelper.getStringResourceOrDefault("tlp_settings_small_bubble_size", "Small", context));
        bubbleSizes.put(30, ZentaniaHelper.getStringResourceOrDefault("tlp_settings_medium_bubble_size", "Medium", context));
        bubbleSizes.put(35, ZentaniaHelper.getStringResourceOrDefault("tlp_settings_large_bubble_size", "Large", context));
        bubbleSizes.put(40, ZentaniaHelper.getStringResourceOrDefault("tlp_settings_xlarge_bubble_size", "Extra Large", context));

        // Must run after bubbleSizes is filled, because buildViews looks up the label for the
        // stored bubble size.
        buildViews();
    }

    private void buildViews() {
        panel = new SettingsMenuView(context, this);
        addView(panel);

        fullScreenToggle = new ToggleSwitch(context);
        // The layout holds a placeholder named tglFullScreen, and replaceView receives that
        // placeholder together with the new switch, which is the view that gets the state and
        // listener below.
        ZentaniaHelper.replaceView(panel.findViewByName("tglFullScreen"), fullScreenToggle);
        fullScreenToggle.setChecked(preferences.isFullScreen());

        // ToggleSwitch flips its own state before it calls this listener, so isChecked() already
        // returns the new value when it is logged and saved here.
        fullScreenToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("<454>" + fullScreenToggle.isChecked());
                preferences.setFullScreen(fullScreenToggle.isChecked());
                analytics.trackEventWithFirstRun("Settings", "Toggle full screen", String.valueOf(fullScreenToggle.isChecked()), true);
            }
        });

        // The label is replaced only when the string resource exists; otherwise the layout's own
        // text stays.
        String fullScreenText = ZentaniaHelper.getStringResource("tlp_settings_keep_bubble_in_full_screen", context);
        if (fullScreenText != null) {
            ((TextView)panel.findViewByName("tvFullScreen")).setText(fullScreenText);
        }

        final View bubbleSizeRow = panel.findViewByName("rowBubbleSize");
        final TextView bubbleSizeText = (TextView)panel.findViewByName("txtBblSize");
        bubbleSize = preferences.getBubbleSize();
        // A stored size that is not one of the bubbleSizes keys gets a null label from the table.
        bubbleSizeText.setText(bubbleSizes.get(bubbleSize));

        bubbleSizeRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new size lives only in the field until onDetachedFromWindow compares it with
                // the stored value and saves it.
                bubbleSize = nextBubbleSize(bubbleSize);
                bubbleSizeText.setText(bubbleSizes.get(bubbleSize));
            }
        });

        String selectBubbleSizeText = ZentaniaHelper.getStringResource("tlp_settings_select_bubble_size", context);
        if (selectBubbleSizeText != null) {
            ((TextView)panel.findViewByName("tvSelectBubbleSize")).setText(selectBubbleSizeText);
        }

        bindTouchFeedback(bubbleSizeRow);

        hideBalloonToggle = new ToggleSwitch(context);
        ZentaniaHelper.replaceView(panel.findViewByName("tglHideBalloon"), hideBalloonToggle);
        hideBalloonToggle.setChecked(preferences.isBalloonEnabled());

        hideBalloonToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("<454>" + hideBalloonToggle.isChecked());
                preferences.setBalloonEnabled(hideBalloonToggle.isChecked());
                analytics.trackEventWithFirstRun("Settings", "Toggle prevent text balloon", String.valueOf(hideBalloonToggle.isChecked()), true);
            }
        });

        String showTextBalloonsText = ZentaniaHelper.getStringResource("tlp_settings_show_text_balloons", context);
        if (showTextBalloonsText != null) {
            ((TextView)panel.findViewByName("tvHideBalloon")).setText(showTextBalloonsText);
        }

        hideBalloonRow = panel.findViewByName("rowHideBalloon");
        // The row stays hidden until onAttachedToWindow finds the "uiprf5" flag set.
        hideBalloonRow.setVisibility(View.GONE);

        final View versionRow = panel.findViewByName("rowVersion");
        final TextView versionText = (TextView)panel.findViewByName("tvVersion");

        versionText.setText(preferences.getVersion());
        versionRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(HOMEPAGE_URL));
                // The stored context need not be an Activity, and starting an activity from a
                // non-Activity context requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    // The listener is told only if the activity starts; when no app can handle the
                    // intent the exception is swallowed, and the analytics event below is sent in
                    // both cases.
                    context.startActivity(intent);

                    if (listener != null) {
                        listener.onVersionClick();
                    }
                } catch (ActivityNotFoundException ex) {
                }

                analytics.trackEventWithFlag("Settings", "Sdk Version Click", true);
            }
        });
        versionRow.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((TextView)panel.findViewByName("lblVersion")).setText(context.getPackageName());
                // Returning true consumes the long press, so the click handler does not also open
                // the intent.
                return true;
            }
        });

        bindTouchFeedback(versionRow);
    }

    /**
     * Highlights the row while it is pressed and restores white on release or cancel. It returns
     * false so the row's click and long-click listeners still receive the touch.
     */
    private void bindTouchFeedback(final View item) {
        item.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(0xfff1c40f);
                        break;
                    // Has no break, so ACTION_UP plays the click sound and then falls into the
                    // cancel case to reset the background.
                    case MotionEvent.ACTION_UP:
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Scans every key because Hashtable enumeration order is not sorted, tracking the smallest key
     * overall and the smallest key above currentSize.
     */
    private int nextBubbleSize(int currentSize) {
        int min = Integer.MAX_VALUE;
        int next = Integer.MAX_VALUE;

        for (Enumeration<Integer> e = bubbleSizes.keys(); e.hasMoreElements();) {
            int current = e.nextElement();
            if (current < min) {
                min = current;
            }
            if (current > currentSize && current < next) {
                next = current;
            }
        }
        // If no key is larger, the cycle wraps to the smallest key: from 30 the result is 35, and
        // from 40 it is -1.
        return (next == Integer.MAX_VALUE) ? min : next;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Requires both that the row has not been revealed yet and that the persisted flag is
        // true.
        if (!hintShown && uiPrefs.getBoolean("uiprf5", false)) {
            hintShown = true;
            hideBalloonRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Saves only when the size changed, so closing the panel without a change sends no
        // analytics event.
        if (bubbleSize != preferences.getBubbleSize()) {
            preferences.setBubbleSize(bubbleSize);
            analytics.trackEventWithFirstRun("Settings", "Change bubble size", String.valueOf(bubbleSize), true);
        }

        if (listener != null) {
            listener.onDetached();
        }
    }

    private void logEvent(String s) {
        ZentaniaHelper.logWithTag("<455>", s);
    }

    interface SettingsListener {
        void onVersionClick();
        void onDetached();
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }
}
