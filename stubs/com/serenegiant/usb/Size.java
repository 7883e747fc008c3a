/*
 * Stand-in for the UVC camera library's frame size, which no registry serves: a stream format's type,
 * frame size and frame rates, as the app builds it.
 */
package com.serenegiant.usb;

import java.util.List;

public class Size {
    public final int type;
    public final int width;
    public final int height;
    public final int fps;
    public final List<Integer> fpsList;

    public Size(int type, int width, int height, int fps, List<Integer> fpsList) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.fpsList = fpsList;
    }
}
