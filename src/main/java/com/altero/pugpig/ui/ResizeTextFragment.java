/*
 * Builds a themed panel for choosing the reading font size from the configured font sizes.
 * onCreateView picks the control from the number of sizes: no control when resizing is disabled or
 * only one size exists, a segmented control of two or three icons for up to three sizes, and a
 * seek bar running from 0 to count-1 beyond that. Either control writes its selected index through
 * textSizeChange to PugpigProducts. themePrefix must be set before the view is created, because
 * every theme key is formatted from it.
 */
package com.altero.pugpig.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class ResizeTextFragment extends Fragment {

    private PPConfig config = PPConfig.sharedConfig();
    public String themePrefix;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        PPTheme theme = PPTheme.currentTheme();

        int backgroundColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.BackgroundColor", themePrefix));

        View rootView = inflater.inflate(R.layout.resize_text_fragment, container);
        rootView.setBackgroundColor(backgroundColor);

        TextView label = (TextView) rootView.findViewById(R.id.text_resize_label);
        theme.styleTextViewWithName(label, StringUtils.machineFormat("%s.TextResize", themePrefix), 20.0f, backgroundColor);
        PPStringUtils.setTextView(R.string.pugpig_title_textresize_dynamic, label);

        _textSize = (PPSegmentedControl) rootView.findViewById(R.id.text_resize);
        LinearLayout seekBarLayout = (LinearLayout) rootView.findViewById(R.id.text_resize_continuous);

        int numFontSizes = PPConfig.sharedConfig().fontSizes().size();
        if(config.enableTextResize() && numFontSizes > 1) {
            if(numFontSizes <= 3) {
                _textSize.setVisibility(View.VISIBLE);
                seekBarLayout.setVisibility(View.GONE);

                _textSize.spacerWidth = (int) theme.scaleToDisplaySize(32);

                // Icons map to segment indices: two sizes give small and large, three give small,
                // medium and large.
                ArrayList<Integer> images = new ArrayList<Integer>();
                images.add(R.drawable.small);
                if(numFontSizes > 2) {
                    images.add(R.drawable.medium);
                }
                images.add(R.drawable.large);
                _textSize.setItems(images);


                int normalTint = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.SegmentedControl.NormalColor", themePrefix));
                // If the theme returns 65793 for the normal tint, a text colour derived from the
                // background is used instead.
                if(normalTint == 65793)
                    normalTint = PPColorUtils.textColorForBackgroundColor(backgroundColor);
                int selectedTint = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.SegmentedControl.SelectionColor", themePrefix));

                _textSize.setNormalColor(normalTint);
                _textSize.setHighlightedColor(selectedTint);
                _textSize.setSelectedColor(selectedTint);
                // The stored font size is used directly as the segment index.
                _textSize.setSelectedItem(PugpigProducts.contentFontSize());
                _textSize.addActionForControlEvents(this,"textSizeChange", 2);

            } else {
                _textSize.setVisibility(View.GONE);

                _textSizeSeek = (SeekBar) rootView.findViewById(R.id.text_resize_seekbar);
                // Progress runs from 0 to count-1, one step per configured size, matching the
                // stored font size index.
                _textSizeSeek.setMax(numFontSizes -1);
                _textSizeSeek.setProgress(PugpigProducts.contentFontSize());

                // The listener is attached after setProgress, so the initial value is not written
                // back; after that, every change saves the size, whether or not it came from the
                // user.
                _textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textSizeChange();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                theme.styleSeekBarWithName(_textSizeSeek, themePrefix);

                // A text colour derived from the background is passed to colorForKey as the second
                // argument, alongside the slider tint key.
                int tintColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.Slider.ImageTintColor", themePrefix), PPColorUtils.textColorForBackgroundColor(backgroundColor));

                ImageView minImage = (ImageView) rootView.findViewById(R.id.text_resize_minimum);
                minImage.setImageResource(R.drawable.small);
                PPTheme.setIconForegroundColor(minImage, tintColor);

                ImageView maxImage = (ImageView) rootView.findViewById(R.id.text_resize_maximum);
                maxImage.setImageResource(R.drawable.large);
                PPTheme.setIconForegroundColor(maxImage, tintColor);

            }
        } else {
            // Resizing is off or there is only a single size, so the segmented control is hidden.
            _textSize.setVisibility(View.GONE);
        }

        return rootView;
    }

    private PPSegmentedControl _textSize;
    private SeekBar _textSizeSeek;

    /**
     * Captured when the fragment is constructed and read only by getPreferredContentSize.
     */
    private int numFontSizes = PPConfig.sharedConfig().fontSizes().size();


    // Also invoked by name from the segmented control
    private void textSizeChange() {
        // A non-null seek bar means the slider branch was built, so its progress is the chosen
        // index; otherwise the segmented control's selection is used.
        if (_textSizeSeek != null) {
            PugpigProducts.setContentFontSize(_textSizeSeek.getProgress());
        } else {
            PugpigProducts.setContentFontSize(_textSize.selectedItem().intValue());
        }
    }

    /**
     * Width is 320 dp for the slider layout (more than three sizes) or 175 dp for the segmented
     * one, converted to pixels and capped at the device width; the height is the WRAP_CONTENT
     * constant.
     */
    public Size getPreferredContentSize() {
        int width = (int) PPTheme.dpToPixels((numFontSizes > 3) ? 320f : 175f);
        if(Application.deviceWidth() < width) width =  Application.deviceWidth();
        return new Size(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
