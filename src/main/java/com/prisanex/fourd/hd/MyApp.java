/*
 * Keeps the Application instance in a static field when onCreate runs; getAppContext returns null
 * before that.
 */
package com.prisanex.fourd.hd;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

public class MyApp extends MultiDexApplication {
    private static Context instance;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        instance = this;
    }

}
