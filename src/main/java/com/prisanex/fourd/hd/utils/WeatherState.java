/*
 * Plain constants with no fields or methods; each ordinal follows the declaration order, with
 * NORMAL_RAIN at 0.
 */
package com.prisanex.fourd.hd.utils;

/**
 * The kind of particles a WeatherRenderer emits.
 */
public enum WeatherState {
    NORMAL_RAIN, SLOW_MOTION_RAIN, LIGHT_RAIN, SNOW, FALLING_STARS, BUBBLES, DUST
}
