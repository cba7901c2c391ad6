package com.cysadex.global.frontend;

/**
 * Supplies the number shown on the app icon badge. Called on a background thread.
 */
public interface BadgeNumberChanger
{
    int getBadgeCount();
}
