/*
 * A mutable 2D point with float coordinates, compared by value.
 */
package com.altero.pugpig.ui;

public class Point {
	public float x;
	public float y;

	public Point() {
		this.x = 0;
		this.y = 0;
	}

	public Point(float x, float y) {
		this.x = x;
	    this.y = y;
	}
	
	public Point(int x, int y){
		this.x = x;
		this.y = y;
	}
	
	public Point(Point other) {
	    this.x = other.x;
	    this.y = other.y;
	}

	@Override
	public boolean equals(Object other) {
	    if (other == this)
	        return true;
	    if (other instanceof Point) {
	        Point o = (Point) other;
	        return (((Point)o).x == this.x && ((Point)o).y == this.y);
	    }
	    return false;
	}

	/**
	 * Zero coordinates hash as 0, so 0.0f and -0.0f, which equals treats as equal, give the same
	 * hash.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		hash = 31 * hash + (x != 0 ? Float.floatToIntBits(x) : 0);
		hash = 31 * hash + (y != 0 ? Float.floatToIntBits(y) : 0);
		return hash;
	}
}
