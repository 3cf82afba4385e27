package com.utils;

import java.io.Serializable;

/**
 * A view's position on screen and its size, in pixels.
 */
public class ViewPosition implements Serializable {
    public int x;
    public int y;
    public int width;
    public int height;

    public ViewPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
