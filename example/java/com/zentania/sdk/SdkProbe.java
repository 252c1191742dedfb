package com.zentania.sdk;

import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Reads what the UI service shows, for the example's output and the tests (not part of the SDK). */
public final class SdkProbe {
    private SdkProbe() {
    }

    static Object field(Object owner, String name) {
        try {
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(owner);
                    }
                }
            }
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The titles of the mini-apps in the sidebar's footer, in their order there. */
    public static List<String> sidebarTitles(ZentaniaUIService service) {
        List<String> titles = new ArrayList<>();
        if (field(service, "sidebar") == null) return titles;
        ViewGroup nav = (ViewGroup) field(field(service, "sidebar"), "navMenuLayout");
        for (int i = 0; i < nav.getChildCount(); i++) {
            MenuItem item = (MenuItem) nav.getChildAt(i).getTag();
            titles.add(item.appId + ":" + item.app.contentTitle + "/" + item.app.contentText);
        }
        return titles;
    }

    /** The number on the bubble's badge ("" when none was set) and whether it shows. */
    public static String bubbleBadge(ZentaniaUIService service) {
        Object bubble = field(field(service, "sidebar"), "bubbleWidget");
        return field(bubble, "label") + (Boolean.TRUE.equals(field(bubble, "badgeShown")) ? " shown" : " hidden");
    }

    /** The balloon's text beside the bubble. */
    public static String balloonText(ZentaniaUIService service) {
        return (String) field(field(field(service, "sidebar"), "tooltipView"), "text");
    }

    /** Draws what an overlay window shows: a sprite surface's sprites, any other view itself. */
    public static void draw(android.view.View window, android.graphics.Canvas canvas) {
        if (window instanceof ZentaniaAnimatedSurfaceView) {
            for (TransformAnimator sprite : (TransformAnimator[]) field(window, "spriteArray")) {
                sprite.draw(canvas);
            }
        } else {
            window.draw(canvas);
        }
    }

    /** The mini-app id that a sidebar view stands for, or null. */
    public static Long itemId(android.view.View view) {
        return view.getTag() instanceof MenuItem ? ((MenuItem) view.getTag()).appId : null;
    }

    /** Whether an activity on a ZentaniaActivities base runs as a mini-app, and which one. */
    public static String hosting(android.app.Activity activity) {
        ZentaniaStartInfo info = (ZentaniaStartInfo) activity;
        return "started by Zentania " + info.isStartedByZentania() + " as mini-app " + info.getZentaniaAppId();
    }

    /** The footer's menu button. */
    public static android.view.View menuButton(ZentaniaUIService service) {
        return (android.view.View) field(field(service, "sidebar"), "menuButton");
    }

    /** The footer's settings button (the last view of its alt menu, shown with the menu). */
    public static android.view.View settingsButton(ZentaniaUIService service) {
        ViewGroup altMenu = (ViewGroup) field(field(service, "sidebar"), "altMenuLayout");
        return altMenu.getChildAt(altMenu.getChildCount() - 1);
    }

    /** The pages shown in the sidebar's apps area (search, settings). */
    public static List<String> shownPages(ZentaniaUIService service) {
        ViewGroup area = (ViewGroup) field(field(service, "sidebar"), "appsArea");
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
                pages.add(area.getChildAt(i).getClass().getSimpleName());
            }
        }
        return pages;
    }

    /** What a killed process loses: the SDK's singletons and its services' static state. */
    public static void killProcess() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {Zentania.class, MiniAppAgent.class, AnalyticsTracker.class,
                CrashReporter.class, SidebarPrefs.class, ActivityLifecycleTracker.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String flag : new String[] {"serviceCreated", "serviceReady", "serviceDestroyed"}) {
            Field f = ZentaniaUIService.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        Field running = ZentaniaAppService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
    }

    public static boolean sidebarOpen(ZentaniaUIService service) {
        return (Boolean) field(field(service, "sidebar"), "sidebarOpen");
    }

    /** The height of the sidebar's header, below which the panel opens. */
    public static int headerHeight(ZentaniaUIService service) {
        return ((ZentaniaMainUI) field(service, "sidebar")).getHeaderHeight();
    }
}
