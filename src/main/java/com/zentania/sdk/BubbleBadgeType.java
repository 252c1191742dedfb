/*
 * Preset texts for the badge shown on an ad bubble.
 */
package com.zentania.sdk;

public enum BubbleBadgeType {
    EMPTY(""),
    NOTIFICATION("1"),
    AD("Ad"),
    /**
     * Takes NOTIFICATION's text "1", because NOTIFICATION is constructed before this constant.
     */
    DEFAULT(NOTIFICATION.toString());

    private final String badgeText;

    BubbleBadgeType(String badgeText) {
        this.badgeText = badgeText;
    }

    @Override
    public String toString() {
        return badgeText;
    }
}
