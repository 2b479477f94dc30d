// Stand-in for the Cardboard VR SDK (a device SDK served by no registry),
// written for this project so its code runs.
package com.google.vrtoolkit.cardboard;

/** A rectangle on the surface, in pixels. */
public class Viewport {

    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
