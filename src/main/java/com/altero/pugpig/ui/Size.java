/*
 * A mutable pair of float width and height with value equality; the int constructor widens to
 * float and the copy constructor copies both fields.
 */
package com.altero.pugpig.ui;

public class Size {
	public float width;
	public float height;
	
	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
	
	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public Size(Size s) {
		this.width = s.width;
		this.height = s.height;
	}	
	
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;

		if (o instanceof Size) {
			Size size = (Size) o;
			return width == size.width && height == size.height;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		// Both +0 and -0 compare equal to +0.0f and hash as 0, which matches equals treating them
		// as equal.
		result = prime * result + ((width != +0.0f ? Float.floatToIntBits(width) : 0));
		result = prime * result + ((height != +0.0f ? Float.floatToIntBits(height) : 0));
		return result;
	}

}
