/*
 * Styles the one message TextView in the empty audio queue layout with the theme's no-tracks text
 * colour, font and size. No views are looked up by id. Both the root frame and the message come
 * from binding tags in a two-slot array, and both tags are cleared. setTheme and invalidateAll set
 * dirty bits and request a rebind. executeBindings clears the bits under the lock and, when either
 * was set, rereads all three values and applies them together.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;

public class ViewAudioEmptyQueueBindingImpl extends ViewAudioEmptyQueueBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null because every view in this layout is located by binding tag, none by id alone.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ViewAudioEmptyQueueBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: 0 is the root frame and 1 is the message TextView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ViewAudioEmptyQueueBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent constructor receives only the message view, from slot 1.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        // emptyQueueMessage is assigned by the super call, so its tag can be cleared here before
        // the root frame's.
        this.emptyQueueMessage.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones starting value and any theme bit with the refresh bit;
                // either bit causes the same full restyle.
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
            // ORs in the theme bit so a pending refresh is kept: 0x2 becomes 0x3.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        // Schedules executeBindings rather than restyling immediately.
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
            // Taken and cleared under the lock so a theme set during the restyle marks a new pass
            // instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Without a theme the message gets colour 0, a null typeface and size 0f.
        int ThemeAudioplayerTracklistNotracksTitleTextcolor = 0;
        android.graphics.Typeface ThemeAudioplayerTracklistNotracksTitleFont = null;
        float ThemeAudioplayerTracklistNotracksTitleFontsize = 0f;
        com.altero.pugpigbolt.domain.BoltTheme Theme = mTheme;

        // 0x3 matches either the theme bit or the refresh bit; flags 0 skip the reads.
        if ((dirtyFlags & 0x3L) != 0) {



                if (Theme != null) {
                    // read theme.audioplayer_tracklist_notracks_title_textcolor
                    ThemeAudioplayerTracklistNotracksTitleTextcolor = Theme.getAudioplayer_tracklist_notracks_title_textcolor();
                    // read theme.audioplayer_tracklist_notracks_title_font
                    ThemeAudioplayerTracklistNotracksTitleFont = Theme.getAudioplayer_tracklist_notracks_title_font();
                    // read theme.audioplayer_tracklist_notracks_title_fontsize
                    ThemeAudioplayerTracklistNotracksTitleFontsize = Theme.getAudioplayer_tracklist_notracks_title_fontsize();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.emptyQueueMessage.setTextColor(ThemeAudioplayerTracklistNotracksTitleTextcolor);
            this.emptyQueueMessage.setTypeface(ThemeAudioplayerTracklistNotracksTitleFont);
            // The data binding adapter applies this float as a pixel size, so a theme value of 48f
            // sets 48 pixels, not 48 scaled units.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.emptyQueueMessage, ThemeAudioplayerTracklistNotracksTitleFontsize);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
