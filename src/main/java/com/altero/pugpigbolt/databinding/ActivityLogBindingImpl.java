/*
 * Concrete binding that colours the log screen's toolbar background and title from the theme. The
 * constructor resolves three slots, clears tags on the root and the toolbar, and marks everything
 * dirty. setTheme stores the theme, sets bit 0x1 and schedules a rebind. executeBindings takes and
 * clears the mask under the lock, then applies the two colours if bit 0x1 or 0x2 was set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;

public class ActivityLogBindingImpl extends ActivityLogBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the web view comes from an id, in slot 2; the toolbar in slot 1 and the root in
        // slot 0 are found through their binding tags.
        sViewsWithIds.put(com.altero.pugpigbolt.R.id.log_text, 2);
    }
    /**
     * Root LinearLayout from slot 0, kept so that its tag can be cleared.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityLogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 is the array length for slots 0 through 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityLogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the superclass parameter order, web view and then toolbar, so a swapped
        // slot would throw ClassCastException.
        super(bindingComponent, root, 0
            , (android.webkit.WebView) bindings[2]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The toolbar tag is cleared because the toolbar receives bound colours; logText keeps its
        // tag.
        this.toolbar.setTag(null);
        setRootTag(root);
        // Must come last, because the rebind it schedules reads toolbar.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any pending bits with 0x2; executeBindings treats it like 0x1 because
                // it tests 0x3.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Remains true from construction until the next executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any id other than theme returns false and leaves the binding as it was.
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
        // Written before the flag, so the triggered rebind reads the new theme.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers hear first; the toolbar changes when the scheduled rebind runs.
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
            // The mask is copied and cleared in one locked step, so a setTheme made during the
            // update is kept for another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Both colours stay 0 with a null theme, giving a transparent toolbar background and
        // transparent title text.
        int settings_toolbar_backgroundColour = 0;
        int settings_toolbar_tintColour = 0;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

        // After construction the mask is 0x2 and 0x2 & 0x3 = 2, so the toolbar is coloured on the
        // first pass even without a theme.
        if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    // read theme.settings_toolbar_backgroundColour
                    settings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                    // read theme.settings_toolbar_tintColour
                    settings_toolbar_tintColour = theme.getSettings_toolbar_tintColour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // The background is a drawable built from the colour, while the title colour is
            // applied directly.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(settings_toolbar_backgroundColour));
            this.toolbar.setTitleTextColor(settings_toolbar_tintColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
    flag mapping end*/
}
