/*
 * Concrete binding for activity_saved_timeline that colours the toolbar from the bound BoltTheme.
 * setTheme sets dirty bit 0x1 and invalidateAll sets bit 0x2, and each then requests a rebind.
 * executeBindings takes and clears the flags under the lock. If either bit is set, it reads the
 * saved-toolbar background and tint colours, turns the background into a Drawable and applies both
 * to the toolbar.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivitySavedTimelineBindingImpl extends ActivitySavedTimelineBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Ids map to slots 2 to 5. Slot 0 is the root and slot 1 the toolbar, which has no entry
        // here and is cast from bindings[1].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.webview_parent, 2);
        sViewsWithIds.put(R.id.timeline_container, 3);
        sViewsWithIds.put(R.id.mini_audio_player, 4);
        sViewsWithIds.put(R.id.video_background, 5);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ActivitySavedTimelineBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root, the toolbar and the four id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivitySavedTimelineBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.FrameLayout) bindings[3]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[2]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The toolbar's tag is cleared like the root's, since executeBindings updates the toolbar.
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning 0x2 replaces a pending 0x1 bit rather than adding to it, but the 0x3 mask
            // in executeBindings treats both bits alike.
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
        // Only BR.theme is accepted; any other id returns false and leaves the binding as it was.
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
        // The theme is stored before the dirty bit is set, so the rebind this triggers reads the
        // new value.
        this.mTheme = Theme;
        synchronized(this) {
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
            // Copying and zeroing under one lock means a setTheme that runs during this pass sets
            // a fresh bit for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int saved_toolbar_backgroundColour = 0;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int saved_toolbar_tintColour = 0;
        android.graphics.drawable.Drawable androidObservableServiceSavedToolbarBackgroundColour = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null theme both colours stay 0, so the toolbar gets ColorDrawable(0),
                // which is fully transparent, and title colour 0.
                if (theme != null) {
                    // read theme.saved_toolbar_backgroundColour
                    saved_toolbar_backgroundColour = theme.getSaved_toolbar_backgroundColour();
                    // read theme.saved_toolbar_tintColour
                    saved_toolbar_tintColour = theme.getSaved_toolbar_tintColour();
                }


                // read androidx.databinding.adapters.Converters.convertColorToDrawable(theme.saved_toolbar_backgroundColour)
                androidObservableServiceSavedToolbarBackgroundColour = androidx.databinding.adapters.Converters.convertColorToDrawable(saved_toolbar_backgroundColour);
        }
        // Either bit alone, for example 0x2 from invalidateAll, reapplies the current theme to the
        // toolbar.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidObservableServiceSavedToolbarBackgroundColour);
            this.toolbar.setTitleTextColor(saved_toolbar_tintColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
