/*
 * Hosts the help slideshow. It lists the files in the "Help" asset folder once and caches them
 * statically for the fragments, then shows a SlideshowFragment in its container. The fragment
 * reports its page through saveCurrentPosition when it pauses. The activity stores that page under
 * SAVE_POSITION in its saved state, and on recreation hands the restored bundle to the new
 * fragment as its arguments, so the pager reopens at the same page.
 */
package com.altero.pugpig.products.slideshow;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

public class SlideshowActivity extends FragmentActivity implements SlideshowFragment.SaveStateListener {
    
    static final String SAVE_POSITION = "current_position";
    private int mCurrentPosition;

    /**
     * Shared by all instances. It is filled on the first call to assetImages and never cleared, so
     * later calls reuse the same array.
     */
    private static String[] mImages = null;

    public static String[] assetImages() {
        if (mImages == null) {
            try {
                mImages = Application.assets().list("Help");
                String dir = "Help" + "/";
                // Each bare file name is replaced in place by its path under the Help folder, so
                // the cached array holds full asset paths.
                for (int pathNo = 0; pathNo < mImages.length; ++pathNo) {
                    mImages[pathNo] = StringUtils.stringByAppendingPathComponent(dir, mImages[pathNo]);
                }
            }
            catch (Exception ex) {
                // On any failure the list is empty, so the pager has zero pages and no indicator
                // dots are drawn.
                mImages = new String[0];
            }
        }

        return mImages;
    }

    private void instantiateFragment(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment newFragment = new SlideshowFragment();
        // On first launch the bundle is null, so the fragment gets no arguments and starts at page
        // 0.
        newFragment.setArguments(savedInstanceState);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(4097);	// fragment open transition
        transaction.replace(R.id.containerView, newFragment).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.slideshowview);  
        instantiateFragment(savedInstanceState);

        PPTheme.currentTheme().setOrientation(this, "Slideshow.LockOrientation");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Holds the page most recently reported by the fragment's onPause, not a value read from
        // the pager here.
        outState.putInt(SAVE_POSITION, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

   
	@Override
        public void saveCurrentPosition(int position) {
                mCurrentPosition = position;
        }
}
