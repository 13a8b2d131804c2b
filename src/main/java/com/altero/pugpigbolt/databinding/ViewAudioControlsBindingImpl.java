/*
 * Binds a BoltTheme onto an audio player control bar. The constructor locates the layout's views,
 * and setTheme or invalidateAll marks mDirtyFlags and requests a rebind. executeBindings then
 * reads the flags under a lock and pulls every colour, font, size and image from the theme. It
 * substitutes a bundled drawable for each image the theme leaves null, and applies all values to
 * the buttons, progress bar, root layout and text views in one pass. The mutable state is the
 * theme field and the flag word, and after construction each read or change of the flags happens
 * inside synchronized(this).
 */
package com.altero.pugpigbolt.databinding;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.google.android.material.slider.Slider;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.AudioMaterialButton;
import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ViewAudioControlsBindingImpl extends ViewAudioControlsBinding {

    /**
     * There are no included layouts, so mapBindings receives null for the include table.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Lists views that have an id but take no bound values; the numbers are their slots in the
     * bindings array, placed after the fourteen bound views in slots 0 to 13.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Filled once when the class loads and only read afterwards, by mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.slider, 14);
        sViewsWithIds.put(R.id.download_container, 15);
        sViewsWithIds.put(R.id.downloading_indicator, 16);
        sViewsWithIds.put(R.id.play_pause_container, 17);
    }
    /**
     * Root LinearLayout from slot 0; its background is the only value bound to it.
     */
    @NonNull
    private final LinearLayout mboundView0;

    /**
     * Public entry point: mapBindings walks root and fills an array of 18 views, one per slot 0 to
     * 17, which the private constructor then unpacks.
     */
    public ViewAudioControlsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    /**
     * Casts each slot to the widget type the superclass constructor expects, so the slot numbers
     * here must match the layout's numbering; a mismatch fails with ClassCastException during
     * construction.
     */
    private ViewAudioControlsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 as the local field count because no observable fields are tracked; slots 14 to
        // 17 are the id-only views from sViewsWithIds, and the rest are bound views.
        super(bindingComponent, root, 0
            , (ProgressBar) bindings[10]
            , (AudioImageButton) bindings[4]
            , (FrameLayout) bindings[15]
            , (ImageView) bindings[5]
            , (ImageView) bindings[16]
            , (AudioImageButton) bindings[12]
            , (AudioImageButton) bindings[9]
            , (AudioImageButton) bindings[8]
            , (FrameLayout) bindings[17]
            , (AudioMaterialButton) bindings[2]
            , (AudioImageButton) bindings[6]
            , (AudioImageButton) bindings[13]
            , (AudioImageButton) bindings[11]
            , (AudioImageButton) bindings[7]
            , (Slider) bindings[14]
            , (TextView) bindings[1]
            , (TextView) bindings[3]
            );
        // Clears the tags that mapBindings used to find each bound view, so those tags are free
        // once the views are located.
        this.buffering.setTag(null);
        this.download.setTag(null);
        this.downloadedIndicator.setTag(null);
        // Slot 0 is the root layout; it is held in this class rather than in the superclass.
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.nextTrack.setTag(null);
        this.pause.setTag(null);
        this.play.setTag(null);
        this.playbackRate.setTag(null);
        this.previousTrack.setTag(null);
        this.share.setTag(null);
        this.skipAhead.setTag(null);
        this.skipBehind.setTag(null);
        this.timeElapsed.setTag(null);
        this.trackLength.setTag(null);
        // Stores this binding on the root view so a later bind call for the same view can find it.
        setRootTag(root);
        // Forces the first executeBindings pass to apply every value even before setTheme is
        // called; with no theme that pass applies the fallback images and the zero defaults.
        invalidateAll();
    }

    /**
     * Overwrites the flags rather than ORing into them, which also replaces the all-ones initial
     * value. Bit 0x2 alone is enough because executeBindings treats 0x1 and 0x2 the same through
     * its 0x3 mask.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        // Asks the base class to schedule executeBindings; the flags must be set first so that
        // pass sees them.
        requestRebind();
    }

    /**
     * Returns true while any flag bit is set, meaning a rebind was requested and executeBindings
     * has not yet taken and cleared the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the BR id. Only BR.theme is accepted and routed to setTheme; any other id
     * leaves state untouched and returns false. A non-null value that is not a BoltTheme throws
     * ClassCastException at the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.theme == variableId) {
            setTheme((BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Null is accepted: executeBindings then leaves every colour, size and font at its default and
     * uses the bundled images.
     */
    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of the theme property before the rebind is scheduled.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    /**
     * No observable fields are registered, since the local field count is 0, so no field change
     * ever marks this binding dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    /**
     * Applies the theme to the views. The flags are copied and cleared under the lock, so a
     * setTheme arriving during the pass sets a fresh bit and triggers another pass instead of
     * being lost.
     */
    @Override
    protected void executeBindings() {
        // Local working copy of the flags; the branches below add bits to this copy only.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The theme is read once into a local so the whole pass uses a single theme even if
        // setTheme runs meanwhile.
        BoltTheme theme = mTheme;
        // The initial values below stay in effect when theme is null: font sizes 0.0f, colours 0
        // (fully transparent), and null typefaces and images.
        float themeAudioplayerControlTimeelapsedFontsize = 0.0f;
        Drawable themeAudioplayerControlDownloadbuttonImage = null;
        float themeAudioplayerControlPlaybackrateFontsize = 0.0f;
        Drawable themeAudioplayerControlPreviousTrackImage = null;
        float themeAudioplayerControlTracklengthFontsize = 0.0f;
        Drawable themeAudioplayerControlNexttrackbuttonImage = null;
        int themeAudioplayerControlTracklengthTextcolor = 0;
        Drawable themeAudioplayerControlSharebuttonImage = null;
        Drawable themeAudioplayerControlPlaybuttonImage = null;
        Typeface themeAudioplayerControlPlaybackrateFont = null;
        int themeAudioplayerControlTimeelapsedTextcolor = 0;
        int themeAudioplayerControlPlaybackrateOutlinecolor = 0;
        Typeface themeAudioplayerControlTimeelapsedFont = null;
        Drawable themeAudioplayerControlSkipaheadbuttonImage = null;
        Drawable themeAudioplayerControlSkipbehindbuttonImage = null;
        int themeAudioplayerControlSharebuttonTintcolor = 0;
        Drawable themeAudioplayerControlPausebuttonImage = null;
        int themeAudioplayerControlPreviousTrackTintcolor = 0;
        int themeAudioplayerControlDownloadbuttonTintcolor = 0;
        int themeAudioplayerControlPlaybackrateTextcolor = 0;
        Typeface themeAudioplayerControlTracklengthFont = null;
        int themeAudioplayerControlSkipbehindbuttonTintcolor = 0;
        int themeAudioplayerControlPlaybuttonTintcolor = 0;
        Drawable themeAudioplayerControlCheckImage = null;
        int themeAudioplayerControlBackgroundcolor = 0;
        // Final drawable for the download button: the theme's image, or R.drawable.download when
        // that is null. The other long names below follow the same pattern for their own buttons.
        Drawable themeAudioplayerControlDownloadbuttonImageNullThemeAudioplayerControlDownloadbuttonImageGetContextGetDrawableR_drawable_download = null;
        // True when the theme's download image is null, and also when the theme itself is null,
        // because the local then keeps its null default.
        boolean themeAudioplayerControlDownloadbuttonImageNull = false;
        boolean themeAudioplayerControlPlaybuttonImageNull = false;
        Drawable themeAudioplayerControlCheckImageNullThemeAudioplayerControlCheckImageGetContextGetDrawableR_drawable_check = null;
        int themeAudioplayerControlSkipaheadbuttonTintcolor = 0;
        int themeAudioplayerControlPausebuttonTintcolor = 0;
        boolean themeAudioplayerControlPausebuttonImageNull = false;
        boolean themeAudioplayerControlSharebuttonImageNull = false;
        int themeAudioplayerControlNexttrackbuttonTintcolor = 0;
        boolean themeAudioplayerControlNexttrackbuttonImageNull = false;
        boolean themeAudioplayerControlCheckImageNull = false;
        Drawable themeAudioplayerControlSharebuttonImageNullThemeAudioplayerControlSharebuttonImageGetContextGetDrawableR_drawable_audio_share1 = null;
        boolean themeAudioplayerControlPreviousTrackImageNull = false;
        boolean themeAudioplayerControlSkipbehindbuttonImageNull = false;
        Drawable themeAudioplayerControlSkipbehindbuttonImageNullThemeAudioplayerControlSkipbehindbuttonImageGetContextGetDrawableR_drawable_skip_behind_15 = null;
        Drawable themeAudioplayerControlPlaybuttonImageNullThemeAudioplayerControlPlaybuttonImageGetContextGetDrawableR_drawable_play_circle = null;
        Drawable themeAudioplayerControlPausebuttonImageNullThemeAudioplayerControlPausebuttonImageGetContextGetDrawableR_drawable_pause_circle = null;
        Drawable themeAudioplayerControlPreviousTrackImageNullThemeAudioplayerControlPreviousTrackImageGetContextGetDrawableR_drawable_previous_track = null;
        boolean themeAudioplayerControlSkipaheadbuttonImageNull = false;
        Drawable themeAudioplayerControlNexttrackbuttonImageNullThemeAudioplayerControlNexttrackbuttonImageGetContextGetDrawableR_drawable_next_track = null;
        Drawable themeAudioplayerControlSkipaheadbuttonImageNullThemeAudioplayerControlSkipaheadbuttonImageGetContextGetDrawableR_drawable_skip_ahead_15 = null;

        // Runs only when the theme changed (0x1) or everything was invalidated (0x2). For example,
        // flags 0x1 give 0x1 & 0x3 = 1, so values are read; a copy with neither bit skips this
        // block and the apply block.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null theme every getter is skipped, so each image below compares as null
                // and its bundled fallback is used.
                if (theme != null) {
                    // read theme.audioplayer_control_timeelapsed_fontsize
                    themeAudioplayerControlTimeelapsedFontsize = theme.getAudioplayer_control_timeelapsed_fontsize();
                    // read theme.audioplayer_control_downloadbutton_image
                    themeAudioplayerControlDownloadbuttonImage = theme.getAudioplayer_control_downloadbutton_image();
                    // read theme.audioplayer_control_sharebutton_image
                    themeAudioplayerControlSharebuttonImage = theme.getAudioplayer_control_sharebutton_image();
                    // read theme.audioplayer_control_backgroundcolor
                    themeAudioplayerControlBackgroundcolor = theme.getAudioplayer_control_backgroundcolor();
                    // read theme.audioplayer_control_timeelapsed_font
                    themeAudioplayerControlTimeelapsedFont = theme.getAudioplayer_control_timeelapsed_font();
                    // read theme.audioplayer_control_playbackrate_fontsize
                    themeAudioplayerControlPlaybackrateFontsize = theme.getAudioplayer_control_playbackrate_fontsize();
                    // read theme.audioplayer_control_previoustrack_image
                    themeAudioplayerControlPreviousTrackImage = theme.getAudioplayer_control_previoustrack_image();
                    // read theme.audioplayer_control_playbutton_tintcolor
                    themeAudioplayerControlPlaybuttonTintcolor = theme.getAudioplayer_control_playbutton_tintcolor();
                    // read theme.audioplayer_control_tracklength_textcolor
                    themeAudioplayerControlTracklengthTextcolor = theme.getAudioplayer_control_tracklength_textcolor();
                    // read theme.audioplayer_control_check_image
                    themeAudioplayerControlCheckImage = theme.getAudioplayer_control_check_image();
                    // read theme.audioplayer_control_playbutton_image
                    themeAudioplayerControlPlaybuttonImage = theme.getAudioplayer_control_playbutton_image();
                    // read theme.audioplayer_control_nexttrackbutton_image
                    themeAudioplayerControlNexttrackbuttonImage = theme.getAudioplayer_control_nexttrackbutton_image();
                    // read theme.audioplayer_control_playbackrate_font
                    themeAudioplayerControlPlaybackrateFont = theme.getAudioplayer_control_playbackrate_font();
                    // read theme.audioplayer_control_playbackrate_textcolor
                    themeAudioplayerControlPlaybackrateTextcolor = theme.getAudioplayer_control_playbackrate_textcolor();
                    // read theme.audioplayer_control_timeelapsed_textcolor
                    themeAudioplayerControlTimeelapsedTextcolor = theme.getAudioplayer_control_timeelapsed_textcolor();
                    // read theme.audioplayer_control_playbackrate_outlinecolor
                    themeAudioplayerControlPlaybackrateOutlinecolor = theme.getAudioplayer_control_playbackrate_outlinecolor();
                    // read theme.audioplayer_control_tracklength_font
                    themeAudioplayerControlTracklengthFont = theme.getAudioplayer_control_tracklength_font();
                    // read theme.audioplayer_control_skipaheadbutton_tintcolor
                    themeAudioplayerControlSkipaheadbuttonTintcolor = theme.getAudioplayer_control_skipaheadbutton_tintcolor();
                    // read theme.audioplayer_control_downloadbutton_tintcolor
                    themeAudioplayerControlDownloadbuttonTintcolor = theme.getAudioplayer_control_downloadbutton_tintcolor();
                    // read theme.audioplayer_control_tracklength_fontsize
                    themeAudioplayerControlTracklengthFontsize = theme.getAudioplayer_control_tracklength_fontsize();
                    // read theme.audioplayer_control_nexttrackbutton_tintcolor
                    themeAudioplayerControlNexttrackbuttonTintcolor = theme.getAudioplayer_control_nexttrackbutton_tintcolor();
                    // read theme.audioplayer_control_pausebutton_tintcolor
                    themeAudioplayerControlPausebuttonTintcolor = theme.getAudioplayer_control_pausebutton_tintcolor();
                    // read theme.audioplayer_control_skipbehindbutton_tintcolor
                    themeAudioplayerControlSkipbehindbuttonTintcolor = theme.getAudioplayer_control_skipbehindbutton_tintcolor();
                    // read theme.audioplayer_control_skipbehindbutton_image
                    themeAudioplayerControlSkipbehindbuttonImage = theme.getAudioplayer_control_skipbehindbutton_image();
                    // read theme.audioplayer_control_sharebutton_tintcolor
                    themeAudioplayerControlSharebuttonTintcolor = theme.getAudioplayer_control_sharebutton_tintcolor();
                    // read theme.audioplayer_control_pausebutton_image
                    themeAudioplayerControlPausebuttonImage = theme.getAudioplayer_control_pausebutton_image();
                    // read theme.audioplayer_control_skipaheadbutton_image
                    themeAudioplayerControlSkipaheadbuttonImage = theme.getAudioplayer_control_skipaheadbutton_image();
                    // read theme.audioplayer_control_previoustrack_tintcolor
                    themeAudioplayerControlPreviousTrackTintcolor = theme.getAudioplayer_control_previoustrack_tintcolor();
                }


                // read theme.audioplayer_control_downloadbutton_image == null
                themeAudioplayerControlDownloadbuttonImageNull = (themeAudioplayerControlDownloadbuttonImage) == (null);
                // read theme.audioplayer_control_sharebutton_image == null
                themeAudioplayerControlSharebuttonImageNull = (themeAudioplayerControlSharebuttonImage) == (null);
                // read theme.audioplayer_control_previoustrack_image == null
                themeAudioplayerControlPreviousTrackImageNull = (themeAudioplayerControlPreviousTrackImage) == (null);
                // read theme.audioplayer_control_check_image == null
                themeAudioplayerControlCheckImageNull = (themeAudioplayerControlCheckImage) == (null);
                // read theme.audioplayer_control_playbutton_image == null
                themeAudioplayerControlPlaybuttonImageNull = (themeAudioplayerControlPlaybuttonImage) == (null);
                // read theme.audioplayer_control_nexttrackbutton_image == null
                themeAudioplayerControlNexttrackbuttonImageNull = (themeAudioplayerControlNexttrackbuttonImage) == (null);
                // read theme.audioplayer_control_skipbehindbutton_image == null
                themeAudioplayerControlSkipbehindbuttonImageNull = (themeAudioplayerControlSkipbehindbuttonImage) == (null);
                // read theme.audioplayer_control_pausebutton_image == null
                themeAudioplayerControlPausebuttonImageNull = (themeAudioplayerControlPausebuttonImage) == (null);
                // read theme.audioplayer_control_skipaheadbutton_image == null
                themeAudioplayerControlSkipaheadbuttonImageNull = (themeAudioplayerControlSkipaheadbuttonImage) == (null);
            // Records in the local flag copy which source the download image takes: 0x200 for the
            // fallback and 0x100 for the theme image. The blocks that follow pair their masks the
            // same way for each other button.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlDownloadbuttonImageNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }

                // read @drawable/download
                themeAudioplayerControlDownloadbuttonImageNullThemeAudioplayerControlDownloadbuttonImageGetContextGetDrawableR_drawable_download = themeAudioplayerControlDownloadbuttonImageNull ? AppCompatResources.getDrawable(download.getContext(), R.drawable.download) : themeAudioplayerControlDownloadbuttonImage;
            // Share button: 0x8000 marks the audio_share fallback and 0x4000 the theme image.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlSharebuttonImageNull) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }

                // read @drawable/audio_share
                themeAudioplayerControlSharebuttonImageNullThemeAudioplayerControlSharebuttonImageGetContextGetDrawableR_drawable_audio_share1 = themeAudioplayerControlSharebuttonImageNull ? AppCompatResources.getDrawable(share.getContext(), R.drawable.audio_share) : themeAudioplayerControlSharebuttonImage;
            // Previous-track button: 0x20 marks the fallback and 0x10 the theme image.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlPreviousTrackImageNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }

                // read @drawable/previous_track
                themeAudioplayerControlPreviousTrackImageNullThemeAudioplayerControlPreviousTrackImageGetContextGetDrawableR_drawable_previous_track = themeAudioplayerControlPreviousTrackImageNull ? AppCompatResources.getDrawable(previousTrack.getContext(), R.drawable.previous_track) : themeAudioplayerControlPreviousTrackImage;
            // The check image is resolved with downloadedIndicator's context because that view
            // displays it; 0x8 marks the fallback and 0x4 the theme image.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlCheckImageNull) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }

                // read @drawable/check
                themeAudioplayerControlCheckImageNullThemeAudioplayerControlCheckImageGetContextGetDrawableR_drawable_check = themeAudioplayerControlCheckImageNull ? AppCompatResources.getDrawable(downloadedIndicator.getContext(), R.drawable.check) : themeAudioplayerControlCheckImage;
            // The play and pause images resolve independently. Each falls back to its own bundled
            // drawable, play_circle or pause_circle, loaded with its own button's context.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlPlaybuttonImageNull) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }

                // read @drawable/play_circle
                themeAudioplayerControlPlaybuttonImageNullThemeAudioplayerControlPlaybuttonImageGetContextGetDrawableR_drawable_play_circle = themeAudioplayerControlPlaybuttonImageNull ? AppCompatResources.getDrawable(play.getContext(), R.drawable.play_circle) : themeAudioplayerControlPlaybuttonImage;
            // Next-track button: 0x80000 marks the fallback and 0x40000 the theme image.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlNexttrackbuttonImageNull) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }
            }

                // read @drawable/next_track
                themeAudioplayerControlNexttrackbuttonImageNullThemeAudioplayerControlNexttrackbuttonImageGetContextGetDrawableR_drawable_next_track = themeAudioplayerControlNexttrackbuttonImageNull ? AppCompatResources.getDrawable(nextTrack.getContext(), R.drawable.next_track) : themeAudioplayerControlNexttrackbuttonImage;
            // Skip-behind button: 0x80 marks the skip_behind_15 fallback and 0x40 the theme image.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlSkipbehindbuttonImageNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }

                // read @drawable/skip_behind_15
                themeAudioplayerControlSkipbehindbuttonImageNullThemeAudioplayerControlSkipbehindbuttonImageGetContextGetDrawableR_drawable_skip_behind_15 = themeAudioplayerControlSkipbehindbuttonImageNull ? AppCompatResources.getDrawable(skipBehind.getContext(), R.drawable.skip_behind_15) : themeAudioplayerControlSkipbehindbuttonImage;
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlPausebuttonImageNull) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
            }

                // read @drawable/pause_circle
                themeAudioplayerControlPausebuttonImageNullThemeAudioplayerControlPausebuttonImageGetContextGetDrawableR_drawable_pause_circle = themeAudioplayerControlPausebuttonImageNull ? AppCompatResources.getDrawable(pause.getContext(), R.drawable.pause_circle) : themeAudioplayerControlPausebuttonImage;
            // Skip-ahead button: 0x2000 marks the skip_ahead_15 fallback and 0x1000 the theme
            // image.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerControlSkipaheadbuttonImageNull) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }

                // read @drawable/skip_ahead_15
                themeAudioplayerControlSkipaheadbuttonImageNullThemeAudioplayerControlSkipaheadbuttonImageGetContextGetDrawableR_drawable_skip_ahead_15 = themeAudioplayerControlSkipaheadbuttonImageNull ? AppCompatResources.getDrawable(skipAhead.getContext(), R.drawable.skip_ahead_15) : themeAudioplayerControlSkipaheadbuttonImage;
        }

        // There are no per-property bits, so any theme change or invalidation rewrites every view
        // below in one pass.
        if ((dirtyFlags & 0x3L) != 0) {

            // tint lists need API 21
            if (getBuildSdkInt() >= 21) {

                // The buffering progress bar takes the play button's tint colour rather than a
                // colour of its own.
                this.buffering.setIndeterminateTintList(Converters.convertColorToColorStateList(themeAudioplayerControlPlaybuttonTintcolor));
                // Each image button gets a single-colour tint list built from its theme colour;
                // with a null theme that colour is 0.
                this.download.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlDownloadbuttonTintcolor));
                this.nextTrack.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlNexttrackbuttonTintcolor));
                this.pause.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlPausebuttonTintcolor));
                this.play.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlPlaybuttonTintcolor));
                this.previousTrack.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlPreviousTrackTintcolor));
                this.share.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlSharebuttonTintcolor));
                this.skipAhead.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlSkipaheadbuttonTintcolor));
                this.skipBehind.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlSkipbehindbuttonTintcolor));
            }

            // A null theme image was already replaced by its bundled drawable, so each button here
            // receives either the theme image or its fallback.
            ImageViewBindingAdapter.setImageDrawable(this.download, themeAudioplayerControlDownloadbuttonImageNullThemeAudioplayerControlDownloadbuttonImageGetContextGetDrawableR_drawable_download);
            ImageViewBindingAdapter.setImageDrawable(this.downloadedIndicator, themeAudioplayerControlCheckImageNullThemeAudioplayerControlCheckImageGetContextGetDrawableR_drawable_check);
            // The background colour is wrapped in a ColorDrawable; with a null theme it is colour
            // 0, which gives a transparent background.
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themeAudioplayerControlBackgroundcolor));
            ImageViewBindingAdapter.setImageDrawable(this.nextTrack, themeAudioplayerControlNexttrackbuttonImageNullThemeAudioplayerControlNexttrackbuttonImageGetContextGetDrawableR_drawable_next_track);
            ImageViewBindingAdapter.setImageDrawable(this.pause, themeAudioplayerControlPausebuttonImageNullThemeAudioplayerControlPausebuttonImageGetContextGetDrawableR_drawable_pause_circle);
            ImageViewBindingAdapter.setImageDrawable(this.play, themeAudioplayerControlPlaybuttonImageNullThemeAudioplayerControlPlaybuttonImageGetContextGetDrawableR_drawable_play_circle);
            // playbackRate is an AudioMaterialButton, so in addition to text colour, font and size
            // it also takes an outline colour through setStrokeColor.
            this.playbackRate.setTextColor(themeAudioplayerControlPlaybackrateTextcolor);
            this.playbackRate.setTypeface(themeAudioplayerControlPlaybackrateFont);
            // TextViewBindingAdapter.setTextSize applies the value in pixels, so theme font sizes
            // must already be pixel values. For example, 42.0f gives 42px text on any screen
            // density.
            TextViewBindingAdapter.setTextSize(this.playbackRate, themeAudioplayerControlPlaybackrateFontsize);
            this.playbackRate.setStrokeColor(Converters.convertColorToColorStateList(themeAudioplayerControlPlaybackrateOutlinecolor));
            ImageViewBindingAdapter.setImageDrawable(this.previousTrack, themeAudioplayerControlPreviousTrackImageNullThemeAudioplayerControlPreviousTrackImageGetContextGetDrawableR_drawable_previous_track);
            ImageViewBindingAdapter.setImageDrawable(this.share, themeAudioplayerControlSharebuttonImageNullThemeAudioplayerControlSharebuttonImageGetContextGetDrawableR_drawable_audio_share1);
            ImageViewBindingAdapter.setImageDrawable(this.skipAhead, themeAudioplayerControlSkipaheadbuttonImageNullThemeAudioplayerControlSkipaheadbuttonImageGetContextGetDrawableR_drawable_skip_ahead_15);
            ImageViewBindingAdapter.setImageDrawable(this.skipBehind, themeAudioplayerControlSkipbehindbuttonImageNullThemeAudioplayerControlSkipbehindbuttonImageGetContextGetDrawableR_drawable_skip_behind_15);
            // timeElapsed and trackLength each receive text colour, size and typeface from their
            // own theme values.
            this.timeElapsed.setTextColor(themeAudioplayerControlTimeelapsedTextcolor);
            TextViewBindingAdapter.setTextSize(this.timeElapsed, themeAudioplayerControlTimeelapsedFontsize);
            this.timeElapsed.setTypeface(themeAudioplayerControlTimeelapsedFont);
            this.trackLength.setTextColor(themeAudioplayerControlTracklengthTextcolor);
            TextViewBindingAdapter.setTextSize(this.trackLength, themeAudioplayerControlTracklengthFontsize);
            this.trackLength.setTypeface(themeAudioplayerControlTracklengthFont);
        }
    }
    // bit 0: theme changed, bit 1: invalidate all; higher bits record the drawable fallback choices
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
