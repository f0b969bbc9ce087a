/*
 * A one-method callback with no arguments; it only signals completion.
 */
package com.prisanex.fourd.hd;

/**
 * Told by the renderer once every layer of the theme is loaded.
 */
public interface OnThemeLoadedListener {
    void onThemeLoaded();
}
