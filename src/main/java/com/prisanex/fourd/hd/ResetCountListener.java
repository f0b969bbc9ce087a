/*
 * Stores -3 in SET_THEMES_COUNT when a dialog reports its positive or negative button; any other
 * value changes nothing, and the fragment passed in is not kept.
 */
package com.prisanex.fourd.hd;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class ResetCountListener {
  private final SharedPreferences preferences;

  ResetCountListener(BrowseThemesFragment fragment, SharedPreferences preferences) {
    this.preferences = preferences;
  }
  public void onDialogButtonClick(int which) {
    if (which == DialogInterface.BUTTON_POSITIVE
        || which == DialogInterface.BUTTON_NEGATIVE) {
      preferences.edit().putInt("SET_THEMES_COUNT", -3).apply();
    }
  }
}
