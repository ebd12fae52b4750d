/*
 * Stand-in for the app's native audio library, a device part that can't be had here. It does
 * nothing.
 */
package polis.app.callrecorder.pro.service;

public class Audio {

    public static void jniNativeInit() {
    }
}
