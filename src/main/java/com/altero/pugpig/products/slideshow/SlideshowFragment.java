/*
 * Shows the help images as a swipeable pager with a row of dot indicators and a close button.
 * onCreateView reads the theme colours and sizes the pager to the display, taking margins off on
 * tablets. It derives one bitmap sample size from the first image and gives every page an item
 * fragment built from the shared asset list and that size. Each page selection redraws the dots
 * and reports the page to analytics. On pause, the current page goes to the host activity, which
 * onAttach requires to implement SaveStateListener.
 */
package com.altero.pugpig.products.slideshow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

public class SlideshowFragment extends Fragment implements ViewPager.OnPageChangeListener {

    public interface SaveStateListener {
        public void saveCurrentPosition(int position);
    }

    /**
     * The host activity, cast in onAttach and used in onPause.
     */
    private SaveStateListener mCallback;

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * between the slides.
     */
    private ViewPager mPager;

    // max bitmap size (for rotation support)
    private Size maxImageSize = null;

    private LinearLayout progressContainer;
    /**
     * Dot diameter in pixels, set in onCreateView. Each dot gets left and right margins of a fifth
     * of this value.
     */
    private int indicatorIconDimension = 0;
    private int indicatorIconColor = Color.WHITE;
    private int selectedIndicatorIconColor = Color.BLACK;
    private int indicatorIconBorderColor = Color.BLACK;
    private int selectedIndicatorIconBorderColor = Color.BLACK;

    /**
     * Builds a filled oval with a 2-pixel border, used as the background of one indicator dot.
     */
    private GradientDrawable createCircle(int color, int borderColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setStroke(2, borderColor);
        shape.setColor(color);
        return shape;
    }

    private final View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing the activity ends the slideshow. The page is still reported, because onPause
            // runs as it closes.
            getActivity().finish();
        }
    };

    /**
     * Stays 0 until setLayoutParameters runs. onCreateView calls that before setting the adapter,
     * so pages are built with the computed value.
     */
    private int imageSampleSize = 0;

    private void setImageSampleSize() {
        // Only the first image is measured, and its factor is used for every page. With one image
        // or none, no measuring happens and the factor is 1.
        if (SlideshowActivity.assetImages().length > 1) {
            String imageFile = SlideshowActivity.assetImages()[0];
            // Requires maxImageSize, which setLayoutParameters assigns just before calling this.
            this.imageSampleSize = PPBitmapUtils.optimalAssetInSampleSize(imageFile, (int) maxImageSize.width, (int) maxImageSize.height);

            PPLog.Log("SlideshowFragment: setImageSampleSize %s -> scale %s (max required: %s x %s)",
               imageFile, this.imageSampleSize, (int) maxImageSize.width, (int) maxImageSize.height);

        } else {
            imageSampleSize = 1;
        }
    }

    private FrameLayout.LayoutParams setLayoutParameters(boolean isTablet) {

        FrameLayout.LayoutParams layout = null;

        // These margins are subtracted only in the tablet branches below.
        int widthMargin = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_width);
        int heightMargin = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_height);

        // how much space is free given the current orientation
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // On phones the limit stays the full display size, and the pager wraps its content.
        this.maxImageSize = new Size(displaySize.x, displaySize.y);

        if (!isTablet) {
            layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // invert w <-> h for landscape view
            this.maxImageSize = new Size(this.maxImageSize.width - heightMargin, this.maxImageSize.height - widthMargin);
            // The pager gets exactly the reduced size. For example, a 1280x800 landscape display
            // with a width margin of 100 and a height margin of 60 yields 1220x700.
            layout = new FrameLayout.LayoutParams((int) maxImageSize.width, (int) maxImageSize.height);
        } else {
            // Portrait subtracts each margin from its own axis. With the same margins, 800x1280
            // becomes 700x1220.
            this.maxImageSize = new Size(this.maxImageSize.width - widthMargin, this.maxImageSize.height - heightMargin);
            layout = new FrameLayout.LayoutParams((int) maxImageSize.width, (int) maxImageSize.height);
        }

        // Must follow the branches, since the sample size depends on the maxImageSize just chosen.
        setImageSampleSize();

        return layout;
    }

    private void updatePageIndicator(int currentIndex) {

        // The dots are rebuilt from scratch on every selection, and their count follows the asset
        // list length.
        progressContainer.removeAllViews();

        // One params object is shared by every dot.
        LinearLayout.LayoutParams tabDrawableSize = new LinearLayout.LayoutParams(indicatorIconDimension, indicatorIconDimension);
        tabDrawableSize.leftMargin = tabDrawableSize.rightMargin = indicatorIconDimension / 5;

        for (int i = 0; i < SlideshowActivity.assetImages().length; i++) {
            View tabProgress = new View(getContext());
            tabProgress.setLayoutParams(tabDrawableSize);

            int color = indicatorIconColor;
            int border = indicatorIconBorderColor;
            // An index outside the list leaves every dot in the unselected colours.
            if (i == currentIndex) {
                color = selectedIndicatorIconColor;
                border = selectedIndicatorIconBorderColor;
            }

            tabProgress.setBackground(createCircle(color, border));
            progressContainer.addView(tabProgress);
        }
    }
    
	@Override
    public void onAttach(Context activity) {
        super.onAttach (activity);
        
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // If the host does not implement SaveStateListener, attaching fails with a
            // ClassCastException.
            mCallback = (SaveStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		// Get the current position, if available
		int position = 0;
		// The arguments are the activity's restored state bundle, or null on first launch, which
		// means page 0.
		if (getArguments() != null)
			position = getArguments().getInt(SlideshowActivity.SAVE_POSITION, 0);

        PPTheme theme = PPTheme.currentTheme();
    	
        // Inflate the slideshow layout.
        View rootView = inflater
                .inflate(R.layout.slideshow, container, false);
        
        // Each theme key has a fallback colour used when the theme does not define it.
        PPTheme.setMaterialBackgroundColor(rootView, theme.colorForKey("Help.BackgroundColor", Color.WHITE));

        indicatorIconDimension = (int) theme.scaleToDisplayDensity(10.0f);
        indicatorIconColor = theme.colorForKey("Help.Indicator.Icon.Color", Color.WHITE);
        indicatorIconBorderColor = theme.colorForKey("Help.Indicator.Icon.BorderColor", Color.BLACK);
        selectedIndicatorIconColor = theme.colorForKey("Help.Indicator.SelectedIcon.Color", Color.BLACK);
        selectedIndicatorIconBorderColor = theme.colorForKey("Help.Indicator.SelectedIcon.BorderColor", Color.BLACK);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.page_indicator);
         
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.slideshow_close);
        PPTheme.setIconForegroundColor(closeButton, theme.colorForKey("Help.IconColor", Color.BLACK));
        closeButton.setOnClickListener(mCloseListener);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Also sets maxImageSize and imageSampleSize, so it must run before the adapter creates
        // any page.
        mPager.setLayoutParams(setLayoutParameters(PPTheme.isTablet()));
        // Uses the child manager so the page fragments belong to this fragment.
        mPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
        mPager.addOnPageChangeListener(this);	// register change listener

        // set current item in the pager
        mPager.setCurrentItem(position);
        // Called directly so the dots and analytics match the first page, because ViewPager does
        // not notify listeners when the item does not change, as with page 0.
        onPageSelected(position);

        return rootView;
	}

	@Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPager != null) {
            // Unregisters so the old pager stops calling into this fragment once its view is gone.
            mPager.removeOnPageChangeListener(this);
        }
    }

	@Override
    public void onPause() {

        // The current page is then pushed to the host, where onSaveInstanceState can store it.
        super.onPause();

        // Save the current position
        mCallback.saveCurrentPosition(mPager.getCurrentItem());
    }

	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

	@Override
    public void onPageSelected(int position) {
        // call to update unselected and selected states in tabs
        updatePageIndicator(position);
        // Analytics receives the zero-based page index.
        KGAnalyticsManager.sharedInstance().setScreenSlideshow(position);
    }

	@Override
    public void onPageScrollStateChanged(int state) {
		// Do nothing
	}


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is the length of the cached asset list.
            return SlideshowActivity.assetImages().length;
        }

        @Override
        public Fragment getItem(int position) {
            SlideshowItemFragment newFragment = new SlideshowItemFragment();
            // Each page gets its asset path and the sample size computed when this fragment's view
            // was created.
            newFragment.create(SlideshowActivity.assetImages()[position], imageSampleSize);
            return newFragment;
        }
    }
 }
