/*
 * Callback contract for short and long presses of Home.
 */
package com.cyvazo.capture.utils;

public interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}
