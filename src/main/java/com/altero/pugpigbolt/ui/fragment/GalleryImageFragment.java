package com.altero.pugpigbolt.ui.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBinding;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;

import java.io.InputStream;

public class GalleryImageFragment extends Fragment {

    /**
     * Argument keys the creator puts in the fragment's Bundle; every value is read back as a
     * String.
     */
    public static final String URL = "URL";
    public static final String CAPTION = "CAPTION";
    public static final String COPYRIGHTMESSAGE = "COPYRIGHTMESSAGE";
    public static final String COUNTMESSAGE = "COUNTMESSAGE";
    /**
     * Set from the arguments in onCreateView and read by startFetchImage, so the fetch must start
     * after the arguments are read; empty or null means no download and the progress view stays.
     */
    private String                       url = null;
    private FragmentGalleryImageBinding  binding = null;

    public GalleryImageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_gallery_image, container, false);
        binding.setTheme(App.getTheme());

        // --- get passed in arguments ---
        final Bundle args       = getArguments();
              url            = args != null ? args.getString(URL) : null;
        final String caption    = args != null ? args.getString(CAPTION) : "";
        final String copyright  = args != null ? args.getString(COPYRIGHTMESSAGE) : "";
        final String countmsg   = args != null ? args.getString(COUNTMESSAGE) : "";

        // --- apply contents ---
        binding.galleryCaption.setMaxLines(3);
        binding.galleryCaption.setText(caption);
        binding.galleryCopyright.setText(copyright);
        binding.galleryCount.setText(countmsg);

        // --- setup interactions ---
        binding.galleryCaption.setOnClickListener(v -> {
            // Animates the caption's height change; getView() is the root that onCreateView
            // returned.
            TransitionManager.beginDelayedTransition((ViewGroup) getView(), new AutoTransition());
            // Toggles between the collapsed 3 lines set above and 100 lines as the expanded limit;
            // the test only matches the exact value 3, so both literals must change together.
            binding.galleryCaption.setMaxLines(binding.galleryCaption.getMaxLines() == 3 ? 100 : 3);
        });

        // --- setup async image fetch
        startFetchImage();

        return binding.getRoot();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        positionCopyright();
    }

    void startFetchImage() {
        if (!TextUtils.isEmpty(url)) {
            // The callback does not touch views directly; it hands the bitmap to the activity's UI
            // thread.
            App.getDownloader().download(url, (result, download_error) -> {
                if (result != null) {
                    if (result.isSuccessful() && result.body() != null) {
                        final InputStream  stream = result.body().byteStream();
                        final Bitmap       bmp = BitmapFactory.decodeStream(stream);

                        // BoltFactory-free path: BitmapFactory returns null for undecodable data,
                        // in which case nothing is shown and the progress view keeps spinning.
                        if (bmp != null) {
                            final FragmentActivity activity = getActivity();

                            // A detached fragment has no activity, so the decoded image is
                            // dropped.
                            if (activity != null) {
                                activity.runOnUiThread(() -> {
                                    showImage(bmp);
                                });
                            }
                        }
                    }

                    // Closed on every non-null result, including failures and undecodable bodies,
                    // which releases the response body.
                    result.close();
                }
            });
        }
    }

    /**
     * The progress view is removed from its parent, not only hidden.
     */
    void showImage(Bitmap bmp) {

        // --- hide progress ---
        binding.galleryProgress.setVisibility(View.GONE);
        ((ViewGroup)binding.galleryProgress.getParent()).removeView(binding.galleryProgress);

        // --- hide empty sections ---
        binding.galleryCaption.setVisibility(TextUtils.isEmpty(binding.galleryCaption.getText()) ? View.INVISIBLE : View.VISIBLE);
        // An empty caption stays INVISIBLE and keeps its space, while an empty count is GONE and
        // collapses.
        binding.galleryCount.setVisibility(TextUtils.isEmpty(binding.galleryCount.getText()) ? View.GONE : View.VISIBLE);
        final boolean hasCopyright  = !TextUtils.isEmpty(binding.galleryCopyright.getText());
        binding.galleryCopyright.setVisibility(hasCopyright ? View.VISIBLE : View.GONE);

        // --- conditionally organise sidebar copyright text
        if (hasCopyright) {
           positionCopyright();
        }

        binding.galleryImage.setVisibility(View.VISIBLE);
        binding.galleryImage.setImageBitmap(bmp);
        // Dismissing the image finishes the whole hosting activity.
        binding.galleryImage.setOnDismiss(() -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }

    private void positionCopyright() {
        if (getView() != null &&
            getView().getRootWindowInsets() != null &&
            binding.galleryCopyright.getVisibility() == View.VISIBLE ) {

            final int top = getView().getRootWindowInsets().getSystemWindowInsetTop();
            // Sidebar length: e.g. screen minor size 1080, top inset 60 and caption height 150
            // give a max width of 870 px.
            final int minWidth = App.getDevice().getScreenMinorSize() - top -  binding.galleryCaption.getMeasuredHeight();
            binding.galleryCopyright.setMaxWidth(minWidth);
            binding.galleryCopyright.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // cw and ch are the unrotated width and height, bounded by the max width just set.
            final int cw = binding.galleryCopyright.getMeasuredWidth();
            final int ch = binding.galleryCopyright.getMeasuredHeight();

            // Rotating +90° about the top-left corner moves the text left of its origin by its
            // height, so translating right by ch puts it back inside.
            if (LayoutDirectionUtils.isRtl()) {
                binding.galleryCopyright.setPivotX(0);
                binding.galleryCopyright.setPivotY(0);
                binding.galleryCopyright.setRotation(90);
                binding.galleryCopyright.setTranslationX(ch);
            }
            else {
                binding.galleryCopyright.setPivotX(0);
                binding.galleryCopyright.setPivotY(0);
                binding.galleryCopyright.setRotation(-90);
                binding.galleryCopyright.setTranslationY(cw);
                // After -90° about the top-left corner the text spans x 0..ch and y -cw..0;
                // shifting down cw and right cw-ch puts it in the right strip, e.g. cw 300, ch 40
                // ends at x 260–300, y 0–300.
                binding.galleryCopyright.setTranslationX(cw - ch);
            }
        }
    }
}
