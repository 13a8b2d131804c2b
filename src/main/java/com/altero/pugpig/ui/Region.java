/*
 * Collects rects into a list and answers bounding extents and whether any of them overlaps a given
 * rect.
 */
package com.altero.pugpig.ui;

import java.util.ArrayList;

public class Region {
    private final ArrayList<Rect> region;
    
    public void addRect(Rect rect) {
        region.add(rect);
    }
    
    public Region() {
        region = new ArrayList<>();
    }
    
    /**
     * The running extremes start at 0, so an empty region gives 0, getMaxX and getMaxY never
     * return below 0, and getMinX and getMinY never return above 0.
     */
    public float getMaxX() {
        float max = 0;
        for (Rect rect : region) {
            max = Math.max(max, rect.origin.x + rect.size.width);
        }
        return max;
    }
    
    public float getMaxY() {
        float max = 0;
        for (Rect rect : region) {
            max = Math.max(max, rect.origin.y + rect.size.height);
        }
        return max;
    }
    
    public float getMinX() {
        float min = 0;
        for (Rect rect : region) {
            min = Math.min(min, rect.origin.x);
        }
        return min;
    }
    
    public float getMinY() {
        float min = 0;
        for (Rect rect : region) {
            min = Math.min(min, rect.origin.y);
        }
        return min;
    }
    
    /**
     * Returns this unchanged, which allows chained construction.
     */
    public Region init() {
        return this;
    }
    
    public boolean intersectsWithRect(Rect rect) {
        // Stops at the first overlapping rect; an empty region returns false.
        for (Rect r : region) {
            if (r.intersects(rect)) {
                return true;
            }
        }
        return false;
    }
}
