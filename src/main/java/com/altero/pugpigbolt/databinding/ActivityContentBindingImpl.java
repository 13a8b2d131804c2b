/*
 * Binds the content screen layout to a BoltTheme and paints the root frame with the theme's
 * content background colour. The constructor maps nine view slots, passes seven named ones to the
 * parent, keeps the root FrameLayout and an inner CoordinatorLayout, and requests a first pass.
 * setTheme and invalidateAll raise dirty bits and request a rebind. executeBindings then takes and
 * clears those bits under the lock, reads the colour once and sets the root's background.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityContentBindingImpl extends ActivityContentBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Ids fill slots 2 to 8. Slots 0 and 1, the root frame and the coordinator, have no entry
        // here and are found through their tags.
        sViewsWithIds.put(R.id.content_error, 2);
        sViewsWithIds.put(R.id.appbar, 3);
        sViewsWithIds.put(R.id.toolbar, 4);
        sViewsWithIds.put(R.id.viewpager, 5);
        sViewsWithIds.put(R.id.alternate_button, 6);
        sViewsWithIds.put(R.id.mini_audio_player, 7);
        sViewsWithIds.put(R.id.video_background, 8);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView1;

    public ActivityContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots cover indexes 0 to 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ActivityContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.altero.pugpigbolt.ui.views.CrossFadingRippleImageView) bindings[6]
            , (com.google.android.material.appbar.AppBarLayout) bindings[3]
            , (android.view.View) bindings[2]
            , (android.widget.FrameLayout) bindings[7]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[4]
            , (android.widget.FrameLayout) bindings[8]
            , (androidx.viewpager2.widget.ViewPager2) bindings[5]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Slot 1 holds the CoordinatorLayout; its tag is cleared once mapping has found it.
        this.mboundView1 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the initial all-ones value with bit 1, which passes the 0x3 mask and
                // forces a first paint.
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
        // Bit 0 marks a new theme. ORing keeps a bit 1 still pending from invalidateAll.
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers of BR.theme hear of the change before the rebind is requested.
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
            // Snapshot then reset under the lock, so a setTheme during the pass raises a new bit
            // and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int ThemeContentBackgroundColour = 0;
        com.altero.pugpigbolt.domain.BoltTheme Theme = mTheme;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null theme leaves the colour at 0. For example, right after construction the
                // flags are 0x2 with no theme, so the root gets a transparent background.
                if (Theme != null) {
                    // read theme.content_backgroundColour
                    ThemeContentBackgroundColour = Theme.getContent_backgroundColour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Only the root frame mboundView0 is painted; the toolbar and the other views are not
            // touched by the theme in this pass.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeContentBackgroundColour));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
