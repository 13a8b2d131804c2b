/*
 * Declares what a paged document view offers its callers: a data source and an image store feeding
 * its pages, and navigation by page, pane or unique page token. It also covers text size and zoom
 * settings, body classes and custom data for zip content, and progressive updates while a document
 * downloads. Lifecycle calls such as releaseMemory and destroy are part of it too. It extends
 * Observable so callers can watch it, and innerPagedDocControlEx exposes the underlying
 * PagedDocControlEx.
 */
package com.altero.pugpig.ui;

import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

public interface PPPagedDocControl extends Observable {

	/* Data source and image store */
	DocumentDataSource dataSource();
	void setDataSource(DocumentDataSource value);

	DocumentImageStore imageStore();
	void setImageStore(DocumentImageStore value);

	boolean isZoomable();
	void setZoomable(boolean value);

	void setPageSeparation(EdgeInsets sep);

	/* Paging */
	int pageNumber();
	void setPageNumber (int value);
	void setPageNumber (int value, boolean animated);

	/**
	 * Pages and panes are counted separately, and each has integer and fractional position getters
	 * below.
	 */
	int numberOfPages();
	int numberOfPanes();

	void setFontSize(float size);
	float fontSize();

	void setDelegate(PagedDocControlDelegate delegate);
	
	/** Document's HTML body element class lists for zip content */
	void addBodyClass(String classNames);
	void removeBodyClass(String classNames);
		
	/** Dictionary of data to be made accessible in the HTML DOM for zip content */
	Dictionary customDataDictionary();
	void setCustomDataDictionary(Dictionary dict);

	/**
	 * Same signatures as View.getWidth and getHeight, so a View subclass implementing this
	 * interface already satisfies them.
	 */
	public int getWidth();
	public int getHeight();
	
	public void releaseMemory();
	public void initFontSizeFromUserDefaults();
	public boolean isFullPageMode();
	public void setFullPageMode(boolean fullPageMode);
	public void setFullPageMode(boolean v, boolean animated);
	public boolean goToPageForUniqueToken(PPUniquePageToken pageToken, String sectionID, boolean adjacentIfApplicable);
	public boolean goToPageForUniqueToken(PPUniquePageToken pageToken, boolean adjacentIfApplicable);
    PPUniquePageToken uniqueTokenForCurrentPage();
	/**
	 * The saved position is an untyped Object; callers should treat it as opaque and pass it back
	 * to restorePosition.
	 */
	public Object savePosition();
	public void restorePosition(Object pos);
	public void startSnapshotting();
	public void stopSnapshotting();
	public void setProgressiveUpdates(Document doc);
	public void setUserInteractionEnabled(boolean enabled);
	public void setPaywall(PaywallView p);
	public void setBackgroundColor(int color);
	public void setImageViewingEnabled(boolean enabled);
	public float thumbPageNumber();
	public void setThumbnailPositionWithTop(float pos, float height);
	public void destroy();
	public ImageView coverView();
	public float fractionalPageNumber();
	public int paneNumber();
	public float fractionalPaneNumber();
	public int activeOrientation();
	public void setScrollEnabled(boolean v);
	
	public void layoutSubviews();
	public void updateActiveOrientation();
	
	public void setMonitorPageUpdates(boolean v);

	PagedDocControlEx innerPagedDocControlEx();

}
