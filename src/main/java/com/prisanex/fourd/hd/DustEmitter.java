/*
 * Adds nothing of its own: the constructor hands every argument to WeatherRenderer unchanged, so
 * the dust's look and motion come entirely from style and weather.
 */
package com.prisanex.fourd.hd;

import android.content.Context;

import com.prisanex.fourd.hd.utils.WeatherState;

/**
 * The foreground dust of the neon FX (mode 9): the WeatherRenderer's rising dust, drawn in front of
 * the top layer with a large zoom so the grains show as big out-of-focus specks.
 */
public class DustEmitter extends WeatherRenderer {

    public DustEmitter(Context context, long startTime, int style, WeatherState weather) {
        super(context, startTime, style, weather);
    }
}
