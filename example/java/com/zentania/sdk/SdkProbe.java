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
        ViewGroup nav = (ViewGroup) field(field(service, "sidebar"), "navMenuLayout");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < nav.getChildCount(); i++) {
            MenuItem item = (MenuItem) nav.getChildAt(i).getTag();
            titles.add(item.appId + ":" + item.app.contentText);
        }
        return titles;
    }

    /** The number on the bubble's badge ("" when none was set) and whether it shows. */
    public static String bubbleBadge(ZentaniaUIService service) {
        Object bubble = field(field(service, "sidebar"), "bubbleWidget");
        return field(bubble, "label") + (Boolean.TRUE.equals(field(bubble, "expanded")) ? " shown" : " hidden");
    }

    /** The balloon's text beside the bubble. */
    public static String balloonText(ZentaniaUIService service) {
        return (String) field(field(field(service, "sidebar"), "tooltipView"), "text");
    }

    public static boolean sidebarOpen(ZentaniaUIService service) {
        return (Boolean) field(field(service, "sidebar"), "sidebarOpen");
    }
}
