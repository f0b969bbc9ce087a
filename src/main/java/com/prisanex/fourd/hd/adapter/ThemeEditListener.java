/*
 * Callback that receives a theme's folder name, title and special-effects value when the user asks
 * to edit that theme.
 */
package com.prisanex.fourd.hd.adapter;

public interface ThemeEditListener {
    void onEditTheme(String folderName, String title, int specialFX);
}
