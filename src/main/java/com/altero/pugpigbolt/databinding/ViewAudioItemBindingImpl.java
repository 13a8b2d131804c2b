/*
 * Applies a BoltTheme to one audio track list row: text colours, typefaces and sizes, the row
 * background, and the download and drag icons. The constructor maps the inflated view tree into
 * fourteen slots, passes the views to the base class, clears their tags and marks the whole
 * binding dirty. setTheme stores the theme, sets bit 0x1 and asks for a rebind. executeBindings
 * later takes and clears the dirty bits under the lock and, when bit 0x1 or 0x2 is set, copies
 * every theme value onto the views. When the theme gives no download or drag image, drawables
 * bundled with the app are shown instead.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Concrete binding: it owns the dirty-bit state and the code that writes theme values into the
 * views the base class holds.
 */
public class ViewAudioItemBindingImpl extends ViewAudioItemBinding {

    /**
     * No other layouts are included, so mapBindings has no included bindings to create.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Views that have an id but get no bound value are found through this table, keyed by id and
     * giving their slot in the bindings array.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 7 to 13 are used here because slots 0 to 6 hold the seven views that are tagged
        // for binding and untagged in the constructor; a new entry needs a free slot below the 14
        // passed to mapBindings.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_frame, 7);
        sViewsWithIds.put(R.id.image, 8);
        sViewsWithIds.put(R.id.download_frame, 9);
        sViewsWithIds.put(R.id.downloading, 10);
        sViewsWithIds.put(R.id.image_space, 11);
        sViewsWithIds.put(R.id.bottom_row, 12);
        sViewsWithIds.put(R.id.handle_space, 13);
    }

    public ViewAudioItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 is the length of the bindings array, one slot for each view in slots 0 to 13.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private ViewAudioItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the slot filled for that view and the base constructor's parameter
        // order, so bindings[12] is the bottom row and bindings[0] the root layout; 0 local fields
        // because nothing observable is watched, as onFieldChange shows.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.ImageButton) bindings[1]
            , (android.widget.FrameLayout) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.Space) bindings[13]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.Space) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            );
        // Removes the tags that marked these views for binding, now that mapBindings has placed
        // them in the array.
        this.download.setTag(null);
        this.duration.setTag(null);
        this.handle.setTag(null);
        this.listItemContainer.setTag(null);
        this.separator.setTag(null);
        this.subtitle.setTag(null);
        this.title.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Forces a first pass, so the views get default styling and icons even if setTheme is
        // never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 is the full-invalidation bit; since every check in executeBindings tests
                // 0x3, it alone is enough for a complete pass, and assigning rather than OR-ing
                // drops bits left from earlier.
                mDirtyFlags = 0x2L;
        }
        // Schedules executeBindings rather than running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit counts, so after invalidateAll or setTheme this stays true until
            // executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only BR.theme is accepted; any other id returns false so the caller knows the value was
        // not used, and a non-BoltTheme value for theme fails the cast.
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
        // A null theme is allowed; executeBindings then keeps its zero and null defaults.
        this.mTheme = Theme;
        synchronized(this) {
            // OR keeps any bits already pending, such as 0x2 from invalidateAll.
            mDirtyFlags |= 0x1L;
        }
        // Observers of this binding hear that the theme property changed before the views are
        // rebound.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared in one locked step, so a setTheme call during this pass
        // sets fresh bits and gets its own later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The theme is read once into a local; the values below keep these zero or null defaults
        // when it is null.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        float theme_audioplayer_tracklist_cell_title_fontsize = 0f;
        android.graphics.Typeface theme_audioplayer_tracklist_cell_subtitle_font = null;
        int theme_audioplayer_tracklist_cell_backgroundcolor = 0;
        int theme_audioplayer_tracklist_cell_subtitle_textcolor = 0;
        android.graphics.drawable.Drawable theme_audioplayer_tracklist_cell_downloadbutton_imageAndroidDrawableFree = null;
        android.graphics.drawable.Drawable BoltThemegetAudioplayer_tracklist_cell_dragbutton_image1 = null;
        boolean downloadDrawableNull = false;
        boolean dragDrawableNull = false;
        android.graphics.Typeface theme_audioplayer_tracklist_cell_title_font = null;
        int themeAudioplayer_tracklist_cell_title_textcolor = 0;
        android.graphics.drawable.Drawable BoltThemegetAudioplayer_tracklist_cell_downloadbutton_image1 = null;
        float theme_audioplayer_tracklist_cell_subtitle_fontsize = 0f;
        android.graphics.drawable.Drawable BoltThemegetAudioplayer_tracklist_cell_dragbutton_image = null;

        // Bit 0x1 (theme set) or 0x2 (full invalidation) means every value is read again; there is
        // no finer split by property.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null theme the colours stay 0, which is fully transparent, the sizes stay
                // 0f, and the typefaces and both images stay null, so both icons fall back to the
                // bundled drawables.
                if (theme != null) {
                    // read theme.audioplayer_tracklist_cell_title_fontsize
                    theme_audioplayer_tracklist_cell_title_fontsize = theme.getAudioplayer_tracklist_cell_title_fontsize();
                    // read theme.audioplayer_tracklist_cell_subtitle_font
                    theme_audioplayer_tracklist_cell_subtitle_font = theme.getAudioplayer_tracklist_cell_subtitle_font();
                    // read theme.audioplayer_tracklist_cell_backgroundcolor
                    theme_audioplayer_tracklist_cell_backgroundcolor = theme.getAudioplayer_tracklist_cell_backgroundcolor();
                    // read theme.audioplayer_tracklist_cell_subtitle_textcolor
                    theme_audioplayer_tracklist_cell_subtitle_textcolor = theme.getAudioplayer_tracklist_cell_subtitle_textcolor();
                    // read theme.getAudioplayer_tracklist_cell_downloadbutton_image()
                    BoltThemegetAudioplayer_tracklist_cell_downloadbutton_image1 = theme.getAudioplayer_tracklist_cell_downloadbutton_image();
                    // read theme.getAudioplayer_tracklist_cell_dragbutton_image()
                    BoltThemegetAudioplayer_tracklist_cell_dragbutton_image1 = theme.getAudioplayer_tracklist_cell_dragbutton_image();
                    // read theme.audioplayer_tracklist_cell_title_font
                    theme_audioplayer_tracklist_cell_title_font = theme.getAudioplayer_tracklist_cell_title_font();
                    // read theme.audioplayer_tracklist_cell_title_textcolor
                    themeAudioplayer_tracklist_cell_title_textcolor = theme.getAudioplayer_tracklist_cell_title_textcolor();
                    // read theme.audioplayer_tracklist_cell_subtitle_fontsize
                    theme_audioplayer_tracklist_cell_subtitle_fontsize = theme.getAudioplayer_tracklist_cell_subtitle_fontsize();
                }


                // read (theme.getAudioplayer_tracklist_cell_downloadbutton_image() == null)
                downloadDrawableNull = ((BoltThemegetAudioplayer_tracklist_cell_downloadbutton_image1) == (null));
                // read (theme.getAudioplayer_tracklist_cell_dragbutton_image() == null)
                dragDrawableNull = ((BoltThemegetAudioplayer_tracklist_cell_dragbutton_image1) == (null));
            // Records in the local copy which download image source is used: 0x8 for the bundled
            // icon, 0x4 for the theme's; for example a theme without a download image sets 0x8.
            if((dirtyFlags & 0x3L) != 0) {
                if(downloadDrawableNull) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            // Same for the drag image: 0x20 for the bundled reorder icon, 0x10 for the theme's.
            if((dirtyFlags & 0x3L) != 0) {
                if(dragDrawableNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
        }
        // Each fallback drawable is loaded through AppCompatResources with the context of the view
        // that shows it.
        if ((dirtyFlags & 0x3L) != 0) {
                // fall back to the bundled icons when the theme has none
                theme_audioplayer_tracklist_cell_downloadbutton_imageAndroidDrawableFree = ((downloadDrawableNull) ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(this.download.getContext(), R.drawable.download)) : (BoltThemegetAudioplayer_tracklist_cell_downloadbutton_image1));
                // The two choices are made separately, so a theme with a download image but no
                // drag image shows its own download icon beside the bundled reorder icon.
                BoltThemegetAudioplayer_tracklist_cell_dragbutton_image = ((dragDrawableNull) ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(this.handle.getContext(), R.drawable.reorder)) : (BoltThemegetAudioplayer_tracklist_cell_dragbutton_image1));
        }
        // Every view is written whenever either bit is set, even if only one theme value changed.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.download, theme_audioplayer_tracklist_cell_downloadbutton_imageAndroidDrawableFree);
            // Duration, separator and subtitle share the subtitle colour, font and size, so
            // changing those theme values restyles all three.
            this.duration.setTextColor(theme_audioplayer_tracklist_cell_subtitle_textcolor);
            this.duration.setTypeface(theme_audioplayer_tracklist_cell_subtitle_font);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.duration, theme_audioplayer_tracklist_cell_subtitle_fontsize);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.handle, BoltThemegetAudioplayer_tracklist_cell_dragbutton_image);
            // The colour int is wrapped in a drawable before being set as the row background.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.listItemContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_audioplayer_tracklist_cell_backgroundcolor));
            this.separator.setTextColor(theme_audioplayer_tracklist_cell_subtitle_textcolor);
            this.separator.setTypeface(theme_audioplayer_tracklist_cell_subtitle_font);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.separator, theme_audioplayer_tracklist_cell_subtitle_fontsize);
            this.subtitle.setTextColor(theme_audioplayer_tracklist_cell_subtitle_textcolor);
            this.subtitle.setTypeface(theme_audioplayer_tracklist_cell_subtitle_font);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.subtitle, theme_audioplayer_tracklist_cell_subtitle_fontsize);
            // Only the title uses the title colour, font and size.
            this.title.setTextColor(themeAudioplayer_tracklist_cell_title_textcolor);
            this.title.setTypeface(theme_audioplayer_tracklist_cell_title_font);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.title, theme_audioplayer_tracklist_cell_title_fontsize);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
        flag 2 (0x4L): download image from theme
        flag 3 (0x8L): default download image
        flag 4 (0x10L): drag image from theme
        flag 5 (0x20L): default reorder image
    flag mapping end*/
}
