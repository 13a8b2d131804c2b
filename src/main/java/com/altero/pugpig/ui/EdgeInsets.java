/*
 * Mutable value holding four integer insets, equal when all four fields match.
 */
package com.altero.pugpig.ui;

public class EdgeInsets
{
    public int top;
    public int left;
    public int bottom;
    public int right;

    public EdgeInsets(int top, int left, int bottom, int right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result;

        if (obj == this)
        {
            result = true;
        }
        else if (obj instanceof EdgeInsets)
        {
            EdgeInsets other = (EdgeInsets)obj;

            result = (left == other.left ) && (right == other.right) && (top == other.top) && (bottom == other.bottom);
        }
        else
        {
            result = false;
        }

       return result;
    }

    @Override
    public int hashCode()
    {
        int result;

        // The hash folds each side's float bit pattern, in the order left, top, right, bottom,
        // with multiplier 31, so equal insets hash equally. Because the fields are public,
        // changing one changes the hash, so an instance must not be changed while used as a map
        // key.
        result = left != 0.0f ? Float.floatToIntBits(left) : 0;
        result = 31 * result + (top != 0.0f ? Float.floatToIntBits(top) : 0);
        result = 31 * result + (right != 0.0f ? Float.floatToIntBits(right) : 0);
        result = 31 * result + (bottom != 0.0f ? Float.floatToIntBits(bottom) : 0);

        return result;
    }
}
