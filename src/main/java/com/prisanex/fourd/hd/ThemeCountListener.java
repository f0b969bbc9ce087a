/*
 * Stores -3 under SET_THEMES_COUNT when the dialog's positive or negative button is chosen; any
 * other choice leaves the count unchanged.
 */
package com.prisanex.fourd.hd;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class ThemeCountListener {

    final SharedPreferences prefs;

    ThemeCountListener(RecentThemesFragment recentThemesFragment, SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void onChoice(int choice) {
        if (choice == DialogInterface.BUTTON_POSITIVE || choice == DialogInterface.BUTTON_NEGATIVE) {
            prefs.edit().putInt("SET_THEMES_COUNT", -3).apply();
        }
    }
}
