/*
 * Stand-in for the Siemens phone light API, which no registry serves: it only keeps whether the
 * display's backlight has been switched on, so that the game's Backlight option runs on other
 * phones and in the emulator.
 */
package com.siemens.mp.game;

public class Light {

    private static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
