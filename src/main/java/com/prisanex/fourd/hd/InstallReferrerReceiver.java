/*
 * Records in the default shared preferences that an install referrer broadcast arrived, by setting
 * "hasReferrer" to true. FbConversionBroadcastReceiver reads that flag to decide whether to call
 * logEvent. A null intent is ignored.
 */
package com.prisanex.fourd.hd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean("hasReferrer", true).apply();
    }
}
