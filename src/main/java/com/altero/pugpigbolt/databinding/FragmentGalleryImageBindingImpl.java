package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentGalleryImageBindingImpl extends FragmentGalleryImageBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the image and the progress bar are located by id, into slots 5 and 6. Slots 0 to 4
        // come from the layout's tags, and no layouts are included.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.gallery_image, 5);
        sViewsWithIds.put(R.id.gallery_progress, 6);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView2;

    public FragmentGalleryImageBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentGalleryImageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means nothing is observed, which is why onFieldChange always
        // returns false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (com.altero.pugpigbolt.ui.views.ZoomableImageView) bindings[5]
            , (android.widget.ProgressBar) bindings[6]
            );
        this.galleryCaption.setTag(null);
        this.galleryCopyright.setTag(null);
        this.galleryCount.setTag(null);
        // The root frame and the caption strip are themed but not exposed by the base class, so
        // they are kept in private fields.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        // Marks everything dirty so that the first executeBindings runs, applying zero colours and
        // a null typeface if no theme has been set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites with 0x2, because that bit alone passes the 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable is accepted; any other id returns false.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            // Bit 0x1 marks the theme, and ORing keeps a pending invalidate-all bit.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and then clears under the lock, so a setTheme that arrives during this pass
            // leaves bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int ThemeContentImageBackgroundColour = 0;
        int ThemeContentImageCaptionBackgroundColour = 0;
        int ThemeContentImageCaptionFontColour = 0;
        int ThemeContentImageCopyrightBackgroundColour = 0;
        android.graphics.Typeface ThemeContentImageCopyrightFont = null;
        int ThemeContentImageCopyrightFontColour = 0;
        com.altero.pugpigbolt.domain.BoltTheme Theme = mTheme;

        // Mask 0x3 covers theme (0x1) and invalidate-all (0x2). Every non-zero state this class
        // sets passes it, so each pass re-applies all seven values.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null theme every colour stays 0 and the typeface stays null, and all of
                // them are applied below.
                if (Theme != null) {
                    // read theme.content_image_backgroundColour
                    ThemeContentImageBackgroundColour = Theme.getContent_image_backgroundColour();
                    // read theme.content_image_caption_background_colour
                    ThemeContentImageCaptionBackgroundColour = Theme.getContent_image_caption_background_colour();
                    // read theme.content_image_caption_font_colour
                    ThemeContentImageCaptionFontColour = Theme.getContent_image_caption_font_colour();
                    // read theme.content_image_copyright_background_colour
                    ThemeContentImageCopyrightBackgroundColour = Theme.getContent_image_copyright_background_colour();
                    // read theme.content_image_copyright_font
                    ThemeContentImageCopyrightFont = Theme.getContent_image_copyright_font();
                    // read theme.content_image_copyright_font_colour
                    ThemeContentImageCopyrightFontColour = Theme.getContent_image_copyright_font_colour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.galleryCaption.setTextColor(ThemeContentImageCaptionFontColour);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.galleryCopyright, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeContentImageCopyrightBackgroundColour));
            this.galleryCopyright.setTextColor(ThemeContentImageCopyrightFontColour);
            this.galleryCopyright.setTypeface(ThemeContentImageCopyrightFont);
            // The count uses the caption font colour, so it always matches the caption text.
            this.galleryCount.setTextColor(ThemeContentImageCaptionFontColour);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeContentImageBackgroundColour));
            // The strip behind the caption and count gets the caption background colour.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView2, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeContentImageCaptionBackgroundColour));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
