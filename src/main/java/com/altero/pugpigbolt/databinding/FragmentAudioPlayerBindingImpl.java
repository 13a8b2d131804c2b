/*
 * Applies a BoltTheme to the audio player fragment by colouring the container, the track list and
 * the header separator, and passes the same theme to the two included bindings for the now-playing
 * view and the controls. setTheme and invalidateAll set bits in mDirtyFlags and ask for a rebind.
 * executeBindings later takes and clears those bits under the lock, pushes the theme when bit 0x4
 * or 0x8 is set, and then runs the children's pending bindings. The children are observed as local
 * fields 0 and 1, and each bit is listed in the flag mapping at the end of the class.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentAudioPlayerBindingImpl extends FragmentAudioPlayerBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are five binding slots. The root at slot 0 includes view_audio_now_playing into
        // slot 1 and view_audio_controls into slot 2, which are the indices the private
        // constructor reads.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0,
            new String[] {"view_audio_now_playing", "view_audio_controls"},
            new int[] {1, 2},
            new int[] {R.layout.view_audio_now_playing,
                R.layout.view_audio_controls});
        // No view is looked up by id, so slots 3 and 4 are filled from the layout's own tags.
        sViewsWithIds = null;
    }
    // views

    public FragmentAudioPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once and returns the five-slot array, which the
        // private constructor then casts by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentAudioPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 2 reserves the two observed children: controls is field 0 and
        // playingNow is field 1, as onFieldChange expects.
        super(bindingComponent, root, 2
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.altero.pugpigbolt.databinding.ViewAudioControlsBinding) bindings[2]
            , (android.view.View) bindings[3]
            , (com.altero.pugpigbolt.databinding.ViewAudioNowPlayingBinding) bindings[1]
            );
        this.audioItemList.setTag(null);
        this.audioPlayerContainer.setTag(null);
        // Registers controls as contained by this binding, so a rebind that the child requests is
        // routed through this one.
        setContainedBinding(this.controls);
        this.headerSeparatorBottom.setTag(null);
        setContainedBinding(this.playingNow);
        setRootTag(root);
        // Marks everything dirty so that the first executeBindings applies the theme, or zero
        // colours if no theme has been set yet.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing, because 0x8 alone is enough to pass the theme block's
                // 0xc mask.
                mDirtyFlags = 0x8L;
        }
        // The children are invalidated too, so their own views are redrawn and not only the three
        // this class colours.
        playingNow.invalidateAll();
        controls.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checks its own bits under the lock, then asks the children outside it; pending work
            // in any one of them makes the result true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (playingNow.hasPendingBindings()) {
            return true;
        }
        if (controls.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable is accepted; any other id returns false so the caller can tell
        // it was not applied.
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
            // Bit 0x4 marks the theme, and ORing keeps a pending invalidate-all bit.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.theme);
        // The theme reaches the views only later, in executeBindings.
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        playingNow.setLifecycleOwner(lifecycleOwner);
        controls.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the controls binding and field 1 is the now-playing binding; any other id
        // returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeControls((com.altero.pugpigbolt.databinding.ViewAudioControlsBinding) object, fieldId);
            case 1 :
                return onChangePlayingNow((com.altero.pugpigbolt.databinding.ViewAudioNowPlayingBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeControls(com.altero.pugpigbolt.databinding.ViewAudioControlsBinding Controls, int fieldId) {
        // Only BR._all, a change to the whole child, sets bit 0x1. A single child property returns
        // false. executeBindings tests only 0xc, so this bit never re-applies the theme.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePlayingNow(com.altero.pugpigbolt.databinding.ViewAudioNowPlayingBinding PlayingNow, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and then clears under the lock, so a setTheme that arrives during this pass
            // sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int ThemeAudioplayerBackgroundcolor = 0;
        int ThemeAudioplayerTracklistBackgroundcolor = 0;
        int ThemeAudioplayerHeaderviewSeparatorbottomBackgroundcolor = 0;
        // Reads the theme once, so both blocks use the same reference even if setTheme runs
        // meanwhile.
        com.altero.pugpigbolt.domain.BoltTheme Theme = mTheme;

        // Mask 0xc is theme (0x4) or invalidate-all (0x8). After setTheme alone the flags are 0x4,
        // and 0x4 & 0xc = 4, so the colours are read. After only a child change the flags are 0x1,
        // and 0x1 & 0xc = 0, so nothing is read.
        if ((dirtyFlags & 0xcL) != 0) {



                // With a null theme all three colours stay 0, and they are still applied below.
                if (Theme != null) {
                    // read theme.audioplayer_backgroundcolor
                    ThemeAudioplayerBackgroundcolor = Theme.getAudioplayer_backgroundcolor();
                    // read theme.audioplayer_tracklist_backgroundcolor
                    ThemeAudioplayerTracklistBackgroundcolor = Theme.getAudioplayer_tracklist_backgroundcolor();
                    // read theme.audioplayer_headerview_separatorbottom_backgroundcolor
                    ThemeAudioplayerHeaderviewSeparatorbottomBackgroundcolor = Theme.getAudioplayer_headerview_separatorbottom_backgroundcolor();
                }
        }
        if ((dirtyFlags & 0xcL) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.audioItemList, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeAudioplayerTracklistBackgroundcolor));
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.audioPlayerContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeAudioplayerBackgroundcolor));
            // Both children receive the same theme, which may be null, in this pass.
            this.controls.setTheme(Theme);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.headerSeparatorBottom, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeAudioplayerHeaderviewSeparatorbottomBackgroundcolor));
            this.playingNow.setTheme(Theme);
        }
        // The children run after the parent has handed them the theme, so they bind with it in
        // this same pass.
        executeBindingsOn(playingNow);
        executeBindingsOn(controls);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): controls
        flag 1 (0x2L): playingNow
        flag 2 (0x4L): theme
        flag 3 (0x8L): null
    flag mapping end*/
}
