/*
 * Integer view tags that DocumentPickerSource sets on each document view's subviews and later
 * finds with findViewWithTag; the values must stay distinct.
 */
package com.altero.pugpig.ui;

public class DocumentPickerTags
{
    public static final int Cover = 1;
    public static final int CoverImage = 2;
    public static final int Label = 3;
    public static final int DownloadButton = 4;
    public static final int ProgressBar = 5;
    public static final int ActivityMonitor = 6;
};
