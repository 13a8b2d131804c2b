package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.GalleryImageFragment;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.List;

public class ImageGalleryAdapter extends FragmentStateAdapter {

    public static class GalleryImage {
        final String url;
        final String caption;
        final String copyright;

        public GalleryImage(String url, String caption, String copyright) {
            this.url = url;
            this.caption = caption;
            this.copyright = copyright;
        }

        public String getUrl() {
            return url;
        }
    }

    private final List<GalleryImage> images;

    public ImageGalleryAdapter(FragmentActivity activity, List<GalleryImage> images) {
        super(activity);
        this.images = images;
    }

    @Override
    public Fragment createFragment(int position) {
        GalleryImageFragment fragment = new GalleryImageFragment();
        Bundle args = new Bundle();
        // A position past the list yields a fragment with empty arguments.
        if (position < images.size()) {
            GalleryImage image = images.get(position);
            args.putString("URL", image.url);
            // caption must be non-null, since it is trimmed here.
            args.putString("CAPTION", image.caption.trim());
            args.putString("COPYRIGHTMESSAGE", image.copyright);
            if (images.size() > 1) {
                // The label is 1-based; position 0 of four images passes 1 and 4.
                args.putString("COUNTMESSAGE", StringUtils.getLocalisableString(R.string.pugpig_label_image_position, position + 1, images.size()));
            }
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
