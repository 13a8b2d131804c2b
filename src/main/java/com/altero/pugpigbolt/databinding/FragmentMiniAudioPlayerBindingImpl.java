/*
 * Binds a mini audio player layout to a BoltTheme, painting its background, progress bar, title
 * text and play, pause and skip-behind buttons from the theme's miniplayer settings. The public
 * constructor finds the 14 views, hands them to the superclass fields, clears their tags and calls
 * invalidateAll, which marks everything dirty and asks for a rebind. setTheme or setVariable
 * stores a new theme and sets dirty bit 0x1. executeBindings later takes and clears the dirty bits
 * under the object lock and, when bit 0x1 or 0x2 is set, reads every theme value once and applies
 * it. Icons absent from the theme are replaced by bundled drawables, and tints are applied only on
 * API 21 and later.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

@SuppressWarnings("unchecked")
public class FragmentMiniAudioPlayerBindingImpl extends FragmentMiniAudioPlayerBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No layouts are included, so no included-layout table is needed.
        sIncludes = null;
        // Views without binding tags are found by resource id, and each id maps to a fixed slot in
        // the bindings array, here slots 9 to 13.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.pocket, 9);
        sViewsWithIds.put(R.id.dismiss, 10);
        sViewsWithIds.put(R.id.dismiss_shield, 11);
        sViewsWithIds.put(R.id.progress_frame, 12);
        sViewsWithIds.put(R.id.play_pause_container, 13);
    }

    public FragmentMiniAudioPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a 14-slot array: slots 0 to 8 come from the views' layout tags and
        // slots 9 to 13 from sViewsWithIds, so each slot index must match a cast in the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentMiniAudioPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observable local fields, which matches onFieldChange never
        // reporting a change; each cast picks its view by slot, for example slot 0 is the
        // MotionLayout root and slot 10 the dismiss ImageButton.
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[8]
            , (android.widget.ImageButton) bindings[10]
            , (android.view.View) bindings[11]
            , (android.widget.ImageView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[7]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[6]
            , (android.widget.FrameLayout) bindings[13]
            , (android.widget.FrameLayout) bindings[9]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.FrameLayout) bindings[12]
            , (androidx.constraintlayout.motion.widget.MotionLayout) bindings[0]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[5]
            , (android.widget.TextView) bindings[4]
            );
        // Clearing the tags that were used to locate the views leaves those tags free once binding
        // has found them.
        this.buffering.setTag(null);
        this.image.setTag(null);
        this.miniPlayer.setTag(null);
        this.pause.setTag(null);
        this.play.setTag(null);
        this.progress.setTag(null);
        this.root.setTag(null);
        this.skipBehind.setTag(null);
        this.title.setTag(null);
        // Links the root view back to this binding object.
        setRootTag(root);
        // With no theme set yet, the first executeBindings shows the bundled icons and zero
        // colors.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: bit 0x2 alone is enough because executeBindings treats
                // 0x1 and 0x2 alike under mask 0x3, and this also replaces the all-ones starting
                // value of mDirtyFlags.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is still owed; executeBindings resets the word to zero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable is accepted; an object that is not a BoltTheme makes the cast
        // throw ClassCastException, while any other id returns false and changes nothing.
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
        // The field is written outside the lock, but the dirty bit set below makes the next
        // executeBindings read whatever theme is current then; a null theme is allowed and falls
        // back to defaults.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers are told the theme property changed, and requestRebind schedules
        // executeBindings rather than running it here.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so changes made inside a BoltTheme never trigger a
        // rebind; only a new setTheme call does.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing under the lock means a setTheme arriving during the bind sets its
        // bit again and gets its own rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.drawable.Drawable themeMiniplayer_skipbehind_icon = null;
        int themeMiniplayer_backgroundColor = 0;
        // The theme is read once into a local so every value below comes from the same object even
        // if setTheme runs concurrently.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        android.graphics.Typeface themeMiniplayer_track_title_font = null;
        int themeMiniplayer_progress_indicator_color = 0;
        int themeMiniplayer_track_title_textColor = 0;
        android.graphics.drawable.Drawable themeMiniplayer_default_image = null;
        int themeMiniplayer_progress_indicator_backgroundcolor = 0;
        android.graphics.drawable.Drawable themeMiniplayer_pause_icon = null;
        android.graphics.drawable.Drawable themeMiniplayer_play_icon = null;
        int themeMiniplayer_iconColor = 0;
        boolean themeMiniplayer_skipbehind_iconNull = false;
        boolean themeMiniplayer_default_imageNull = false;
        boolean themeMiniplayer_play_iconNull = false;
        boolean themeMiniplayer_pause_iconNull = false;

        // Bit 0x1 (new theme) or 0x2 (invalidateAll) triggers a full reread; with a null theme
        // every local keeps its default, 0 for colors and null for the font and drawables.
        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.miniplayer_backgroundColor
                    themeMiniplayer_backgroundColor = theme.getMiniplayer_backgroundColor();
                    // read theme.miniplayer_skipbehind_icon
                    themeMiniplayer_skipbehind_icon = theme.getMiniplayer_skipbehind_icon();
                    // read theme.miniplayer_track_title_font
                    themeMiniplayer_track_title_font = theme.getMiniplayer_track_title_font();
                    // read theme.miniplayer_progress_indicator_color
                    themeMiniplayer_progress_indicator_color = theme.getMiniplayer_progress_indicator_color();
                    // read theme.miniplayer_track_title_textColor
                    themeMiniplayer_track_title_textColor = theme.getMiniplayer_track_title_textColor();
                    // read theme.miniplayer_default_image
                    themeMiniplayer_default_image = theme.getMiniplayer_default_image();
                    // read theme.miniplayer_progress_indicator_backgroundcolor
                    themeMiniplayer_progress_indicator_backgroundcolor = theme.getMiniplayer_progress_indicator_backgroundcolor();
                    // read theme.miniplayer_pause_icon
                    themeMiniplayer_pause_icon = theme.getMiniplayer_pause_icon();
                    // read theme.miniplayer_play_icon
                    themeMiniplayer_play_icon = theme.getMiniplayer_play_icon();
                    // read theme.miniplayer_iconColor
                    themeMiniplayer_iconColor = theme.getMiniplayer_iconColor();
                }


                // icons missing from the theme fall back to bundled drawables
                themeMiniplayer_skipbehind_iconNull = (themeMiniplayer_skipbehind_icon) == (null);
                themeMiniplayer_default_imageNull = (themeMiniplayer_default_image) == (null);
                themeMiniplayer_play_iconNull = (themeMiniplayer_play_icon) == (null);
                themeMiniplayer_pause_iconNull = (themeMiniplayer_pause_icon) == (null);
            // Each icon's choice, bundled drawable or theme drawable, is also recorded in the
            // local flag word using bits 0x4 to 0x200.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeMiniplayer_skipbehind_iconNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(themeMiniplayer_default_imageNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(themeMiniplayer_pause_iconNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(themeMiniplayer_play_iconNull) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
        }

        if ((dirtyFlags & 0x3L) != 0) {

            // Example: a theme whose default image is null gives the image view the audio_waves
            // drawable, loaded through AppCompatResources with the view's own context; a non-null
            // image is used as is.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.image, themeMiniplayer_default_imageNull ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(this.image.getContext(), R.drawable.audio_waves)) : themeMiniplayer_default_image);
            // Colors become ColorDrawable backgrounds; a color of 0, as with a null theme, is
            // fully transparent.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.miniPlayer, androidx.databinding.adapters.Converters.convertColorToDrawable(themeMiniplayer_backgroundColor));
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.pause, themeMiniplayer_pause_iconNull ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(this.pause.getContext(), R.drawable.pause)) : themeMiniplayer_pause_icon);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.play, themeMiniplayer_play_iconNull ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(this.play.getContext(), R.drawable.play)) : themeMiniplayer_play_icon);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.progress, androidx.databinding.adapters.Converters.convertColorToDrawable(themeMiniplayer_progress_indicator_backgroundcolor));
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.skipBehind, themeMiniplayer_skipbehind_iconNull ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(this.skipBehind.getContext(), R.drawable.rewind)) : themeMiniplayer_skipbehind_icon);
            // With a null theme the title gets text color 0, which is transparent, and a null
            // typeface.
            this.title.setTextColor(themeMiniplayer_track_title_textColor);
            this.title.setTypeface(themeMiniplayer_track_title_font);
        }
        // The tint-list setters used below exist only from API 21, so older devices keep the views
        // untinted.
        if (getBuildSdkInt() >= 21) {
            if ((dirtyFlags & 0x3L) != 0) {

                // One icon color tints the buffering spinner and the three buttons, while the
                // progress bar takes its own indicator color.
                this.buffering.setIndeterminateTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeMiniplayer_iconColor));
                this.pause.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeMiniplayer_iconColor));
                this.play.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeMiniplayer_iconColor));
                this.progress.setProgressTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeMiniplayer_progress_indicator_color));
                this.skipBehind.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeMiniplayer_iconColor));
            }
        }
    }
    /**
     * Starts with every bit set; the constructor's invalidateAll replaces this with 0x2 before
     * requesting the first bind.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
