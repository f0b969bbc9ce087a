/*
 * Fixes WeatherRenderer to style 4 and LIGHT_RAIN and starts its clock at construction through
 * System.nanoTime(), so only a Context is needed.
 */
package com.prisanex.fourd.hd;

import android.content.Context;

import com.prisanex.fourd.hd.utils.WeatherState;

/**
 * The "light" special FX (modes 3 and 4): small specks of light that drift down slowly and fade
 * over about half a minute. It is the WeatherRenderer's style 4 with light-rain pacing.
 */
public class LightFx extends WeatherRenderer {

    public LightFx(Context context) {
        super(context, System.nanoTime(), 4, WeatherState.LIGHT_RAIN);
    }
}
