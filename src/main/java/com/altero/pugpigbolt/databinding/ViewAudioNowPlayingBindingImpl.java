/*
 * Applies a BoltTheme to the now-playing header: the heading, the track title, subtitle and link
 * button, and the message shown when nothing plays. The constructor maps the view tree into twelve
 * slots, passes the views to the base class, clears their tags and marks everything dirty.
 * setTheme stores the theme, sets bit 0x1 and requests a rebind. executeBindings takes and clears
 * the flags under the lock and, when bit 0x1 or 0x2 is set, reads all eleven theme values and
 * writes them to the views. Unlike the track list row, no images are themed here.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Concrete binding: it keeps the dirty flags and writes theme values to the views held by the base
 * class.
 */
public class ViewAudioNowPlayingBindingImpl extends ViewAudioNowPlayingBinding {

    /**
     * No included layouts, so mapBindings creates no nested bindings.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 6 to 11 go to views found by id only; slots 0 to 5 hold the six views untagged in
        // the constructor, so a new entry needs a free slot below the 12 given to mapBindings.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image, 6);
        sViewsWithIds.put(R.id.image_space, 7);
        sViewsWithIds.put(R.id.title_container, 8);
        sViewsWithIds.put(R.id.subtitle_container, 9);
        sViewsWithIds.put(R.id.subtitle_space, 10);
        sViewsWithIds.put(R.id.url_container, 11);
    }

    public ViewAudioNowPlayingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 is the bindings array length, covering slots 0 to 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ViewAudioNowPlayingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the base constructor's parameter order: heading is slot 1, the root
        // layout slot 0, the link button slot 5.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.Space) bindings[7]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.Space) bindings[10]
            , (android.widget.TextView) bindings[2]
            , (android.widget.FrameLayout) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (android.widget.FrameLayout) bindings[11]
            );
        // Clears the binding tags now that the views sit in the array.
        this.heading.setTag(null);
        this.playingNothingMessage.setTag(null);
        this.playingNow.setTag(null);
        this.subtitle.setTag(null);
        this.title.setTag(null);
        this.url.setTag(null);
        // Lets this binding be found from the root view later.
        setRootTag(root);
        // The first pass styles the views even before a theme is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 alone passes every 0x3 test, so it forces a full pass; the assignment
                // replaces whatever bits were pending.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from invalidateAll or setTheme until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only BR.theme is handled; other ids return false, and a non-BoltTheme value fails the
        // cast.
        boolean variableSet = true;
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            // OR keeps bits already pending, such as 0x2 from invalidateAll.
            mDirtyFlags |= 0x1L;
        }
        // Observers hear of the new theme before the rebind runs.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is registered, so field changes never request a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copy and clear under one lock, so a setTheme during this pass sets new bits for a later
        // pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local; with a null theme the colours below stay 0 (transparent), the
        // sizes 0f and the typefaces null.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        android.graphics.Typeface theme_audioplayer_headerview_nowplaying_track_subtitle_font = null;
        float theme_audioplayer_headerview_nowplaying_track_subtitle_fontsize = 0f;
        int themeAudioplayer_headerview_nowplaying_track_title_textcolor = 0;
        android.graphics.Typeface theme_audioplayer_headerview_nowplaying_track_title_font = null;
        android.graphics.Typeface theme_audioplayer_headerview_nowplaying_track_url_font = null;
        int theme_audioplayer_headerview_nowplaying_track_url_textcolor = 0;
        int theme_audioplayer_headerview_nowplaying_title_textcolor = 0;
        int theme_audioplayer_headerview_nowplaying_track_subtitle_textcolor = 0;
        android.graphics.Typeface theme_audioplayer_headerview_nowplaying_title_font = null;
        float theme_audioplayer_headerview_nowplaying_track_title_fontsize = 0f;
        float themeAudioplayer_headerview_nowplaying_track_url_fontsize = 0f;

        // Either bit means all eleven values are read again; there is no per-property split.
        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.audioplayer_headerview_nowplaying_track_subtitle_fontsize
                    theme_audioplayer_headerview_nowplaying_track_subtitle_fontsize = theme.getAudioplayer_headerview_nowplaying_track_subtitle_fontsize();
                    // read theme.audioplayer_headerview_nowplaying_track_title_textcolor
                    themeAudioplayer_headerview_nowplaying_track_title_textcolor = theme.getAudioplayer_headerview_nowplaying_track_title_textcolor();
                    // read theme.audioplayer_headerview_nowplaying_track_title_font
                    theme_audioplayer_headerview_nowplaying_track_title_font = theme.getAudioplayer_headerview_nowplaying_track_title_font();
                    // read theme.audioplayer_headerview_nowplaying_track_url_font
                    theme_audioplayer_headerview_nowplaying_track_url_font = theme.getAudioplayer_headerview_nowplaying_track_url_font();
                    // read theme.audioplayer_headerview_nowplaying_track_url_textcolor
                    theme_audioplayer_headerview_nowplaying_track_url_textcolor = theme.getAudioplayer_headerview_nowplaying_track_url_textcolor();
                    // read theme.audioplayer_headerview_nowplaying_title_textcolor
                    theme_audioplayer_headerview_nowplaying_title_textcolor = theme.getAudioplayer_headerview_nowplaying_title_textcolor();
                    // read theme.audioplayer_headerview_nowplaying_track_subtitle_font
                    theme_audioplayer_headerview_nowplaying_track_subtitle_font = theme.getAudioplayer_headerview_nowplaying_track_subtitle_font();
                    // read theme.audioplayer_headerview_nowplaying_track_url_fontsize
                    themeAudioplayer_headerview_nowplaying_track_url_fontsize = theme.getAudioplayer_headerview_nowplaying_track_url_fontsize();
                    // read theme.audioplayer_headerview_nowplaying_track_subtitle_textcolor
                    theme_audioplayer_headerview_nowplaying_track_subtitle_textcolor = theme.getAudioplayer_headerview_nowplaying_track_subtitle_textcolor();
                    // read theme.audioplayer_headerview_nowplaying_track_title_fontsize
                    theme_audioplayer_headerview_nowplaying_track_title_fontsize = theme.getAudioplayer_headerview_nowplaying_track_title_fontsize();
                    // read theme.audioplayer_headerview_nowplaying_title_font
                    theme_audioplayer_headerview_nowplaying_title_font = theme.getAudioplayer_headerview_nowplaying_title_font();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The heading gets colour and typeface only; its text size is never set here and stays
            // whatever the layout gives it.
            this.heading.setTextColor(theme_audioplayer_headerview_nowplaying_title_textcolor);
            this.heading.setTypeface(theme_audioplayer_headerview_nowplaying_title_font);
            // The nothing-playing message uses the track title colour, size and font, so it is
            // styled exactly like the title.
            this.playingNothingMessage.setTextColor(themeAudioplayer_headerview_nowplaying_track_title_textcolor);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.playingNothingMessage, theme_audioplayer_headerview_nowplaying_track_title_fontsize);
            this.playingNothingMessage.setTypeface(theme_audioplayer_headerview_nowplaying_track_title_font);
            // The subtitle alone uses the subtitle colour, size and font.
            this.subtitle.setTextColor(theme_audioplayer_headerview_nowplaying_track_subtitle_textcolor);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.subtitle, theme_audioplayer_headerview_nowplaying_track_subtitle_fontsize);
            this.subtitle.setTypeface(theme_audioplayer_headerview_nowplaying_track_subtitle_font);
            this.title.setTextColor(themeAudioplayer_headerview_nowplaying_track_title_textcolor);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.title, theme_audioplayer_headerview_nowplaying_track_title_fontsize);
            this.title.setTypeface(theme_audioplayer_headerview_nowplaying_track_title_font);
            // The link button uses its own url colour, size and font.
            this.url.setTextColor(theme_audioplayer_headerview_nowplaying_track_url_textcolor);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.url, themeAudioplayer_headerview_nowplaying_track_url_fontsize);
            this.url.setTypeface(theme_audioplayer_headerview_nowplaying_track_url_font);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
