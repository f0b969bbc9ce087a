/*
 * Single callback that carries only the deleted theme's integer id.
 */
package com.prisanex.fourd.hd.utils;

/**
 * Told when the user deleted a downloaded theme from a list.
 */
public interface OnThemeDeletedListener {
    void onThemeDeleted(int themeId);
}
