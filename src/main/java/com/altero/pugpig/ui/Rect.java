/*
 * A mutable float rectangle made of a top-left Point and a Size, with value equality, a hash over
 * its four components and an overlap test; the copy constructor builds new Point and Size objects,
 * so editing the copy leaves the source alone.
 */
package com.altero.pugpig.ui;

public class Rect {
    /** Origin: top-left corner. **/
    public Point origin = new Point(0,0);
    
    /** Size of this rect. **/
    public Size size = new Size(0,0);
    
    public Rect() {}
    public Rect(final float x, final float y, float width, float height) {
        origin = new Point(x, y);
        size = new Size(width,height);
    }
    public Rect(final int x, final int y, int width, int height) {
        origin = new Point(x, y);
        size = new Size(width,height);
    }
    public Rect(Rect copy) {
        origin = new Point(copy.origin.x, copy.origin.y);
        size = new Size(copy.size);
    }
    
    /** Return a copy shrunk/inflated by deltaX and deltaY horizontally and vertically respectively. **/
    static Rect inset(Rect from, float deltaX, float deltaY) {
        // Positive deltas shrink the rect on both sides and negative ones grow it; e.g. (10, 10,
        // 100, 50) inset by 5, 5 gives (15, 15, 90, 40).
        return new Rect(from.origin.x + deltaX, from.origin.y + deltaY, from.size.width - deltaX * 2, from.size.height - deltaY * 2);
    }
    
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        
        if (!(other instanceof Rect)) {
            return false;
        }
            
        Rect thatRect = (Rect) other;
        if (!this.origin.equals(thatRect.origin) || !this.size.equals(thatRect.size)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        int result = 0;
        // A zero component adds 0, so 0.0f and -0.0f hash alike; any other value folds in its
        // float bit pattern with the usual 31 multiplier.
        result = 31 * result + (origin.x != 0.0f ? Float.floatToIntBits(origin.x) : 0);
        result = 31 * result + (origin.y != 0.0f ? Float.floatToIntBits(origin.y) : 0);
        result = 31 * result + (size.width != 0.0f ? Float.floatToIntBits(size.width) : 0);
        result = 31 * result + (size.height != 0.0f ? Float.floatToIntBits(size.height) : 0);
        return result;
    }
    
    /**
     * Edges are inclusive, so rects that only touch count as intersecting: (0, 0, 10, 10) and (10,
     * 0, 5, 5) pass all four tests.
     */
    public boolean intersects(Rect other) {
        return other.origin.x <= origin.x + size.width &&
                origin.x <= other.origin.x + other.size.width &&
                other.origin.y <= origin.y + size.height &&
                origin.y <= other.origin.y + other.size.height;
    }
}
