/*
 * Displays one slideshow image. create stores an asset path and a sample size in fields, and
 * onCreateView decodes that asset at the given scale into the layout's image view. If create was
 * never called, the path is null and the image is cleared.
 */
package com.altero.pugpig.products.slideshow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

public class SlideshowItemFragment extends Fragment {

    private String mImagePath;
    private int mImageSampleSize;

    public void create(String imagePath, int imageSampleSize) {
        mImagePath = imagePath;
        mImageSampleSize = imageSampleSize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        int inactive_margin = (int) getResources().getDimension(R.dimen.slideshow_indicator_margin);
        int default_radius = (int) getResources().getDimension(R.dimen.slideshow_indicator_radius);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(default_radius, default_radius);
        layout.setMargins(inactive_margin, inactive_margin, inactive_margin, inactive_margin);

        // Inflate the slideshow item layout.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.slideshow_item, container, false);
        
        // Set the image
        ImageView image = (ImageView)rootView.findViewById(R.id.slideshow_image);
        // Guards against a layout that has no slideshow_image view.
        if (image != null) {
            if (mImagePath != null) {
                PPLog.Log("SlideshowItemFragment: loadScaledAssetBitmap %s (scale %s)", mImagePath, mImageSampleSize);
                // The bitmap is decoded on the calling thread each time this fragment's view is
                // created, at the scale chosen by the parent fragment.
                image.setImageBitmap(PPBitmapUtils.loadScaledAssetBitmap(mImagePath, mImageSampleSize));
            } else {
                image.setImageDrawable(null);
            }
        }

        return rootView;
    }


}
