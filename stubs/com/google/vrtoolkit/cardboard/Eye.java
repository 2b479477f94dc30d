// Stand-in for the Cardboard VR SDK (a device SDK served by no registry),
// written for this project so its code runs.
package com.google.vrtoolkit.cardboard;

/** One eye of a stereo frame. */
public class Eye {

    /** Eye type constants. */
    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int type;

    public Eye(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
