package com.calvoto.videotomp3.rangeseekbar;

import java.util.List;
import java.util.Vector;

/**
 * One of the two handles of the range seek bar. The index tells the handles apart: 0 or 1.
 */
public class Thumb {
    private int index;
    private float minValue=0;
    private float position = 0;
    private float value = 0;

    /**
     * Private so thumbs can only be made through createPair.
     */
    private Thumb() {}

    /**
     * Factory method to create a Thumb pair. This prevents the user from creating more than
     * 2 Thumbs.
     * @return list holding the two thumbs
     */
    public static List<Thumb> createPair() {
        // Index 0 is always the first element and index 1 the second.
        List<Thumb> thumbs = new Vector<Thumb>();

        for (int i=0; i<2; i++) {
            Thumb thumb = new Thumb();
            thumb.setIndex(i);
            thumbs.add(thumb);
        }

        return thumbs;
    }

    public int getIndex() {
        return index;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float pos) {
        position = pos;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
