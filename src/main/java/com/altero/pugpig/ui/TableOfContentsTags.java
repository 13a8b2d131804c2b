/*
 * Fixed integer tags numbered one to five, naming four border sides and a title label.
 */
package com.altero.pugpig.ui;

public class TableOfContentsTags
{
    public static final int TopBorder = 1;
    public static final int RightBorder = 2;
    public static final int BottomBorder = 3;
    public static final int LeftBorder = 4;
    public static final int TitleLabel = 5;
}
