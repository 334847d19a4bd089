/*
 * Immutable pair of pixel dimensions; toString joins them with an x, so width 320 and height 240
 * print as 320x240.
 */
package com.valrara.manager.display;

/**
 * One mode of a monitor, in pixels.
 */
public final class DisplayMode {
    public final int width;
    public final int height;

    public DisplayMode(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }
}
