/*
 * Concrete binding that paints the gallery's root container with the theme's content background
 * colour. The constructor resolves three views, clears the root's tag and marks the binding dirty.
 * setTheme stores the theme, sets bit 0x1 and schedules a rebind. executeBindings then takes and
 * clears the mask under the lock and, when bit 0x1 or 0x2 is present, sets the background.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;

public class ActivityImageGalleryBindingImpl extends ActivityImageGalleryBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Pager and mini player come from slots 1 and 2; slot 0 is the root, found without an id
        // entry.
        sViewsWithIds.put(com.altero.pugpigbolt.R.id.imagepager, 1);
        sViewsWithIds.put(com.altero.pugpigbolt.R.id.mini_audio_player, 2);
    }

    public ActivityImageGalleryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 is the array length for slots 0 through 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityImageGalleryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // webviewParent is slot 0, the root itself, so this class needs no separate root field.
        super(bindingComponent, root, 0
            , (androidx.viewpager2.widget.ViewPager2) bindings[1]
            , (android.widget.FrameLayout) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        // The root's tag is cleared because it is the one view that receives a bound value.
        this.webviewParent.setTag(null);
        setRootTag(root);
        // Must follow the field assignments, because the scheduled rebind reads webviewParent.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Reset to 0x2 rather than ORed; because executeBindings tests 0x3, the result is
                // still a full refresh.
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
        // Only the theme id is handled; other ids return false, and a value of the wrong type
        // throws ClassCastException.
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
        // Written before the bit is set, so the rebind that the bit triggers sees the new theme.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers are told first; the background changes later, when the scheduled rebind runs.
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
            // Copying and zeroing together means a setTheme made during this pass is kept for the
            // next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Stays 0 when the theme is null, and then a fully transparent background is applied.
        int contentBackgroundColour = 0;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

        // Example: right after construction the mask is 0x2 and 0x2 & 0x3 = 2, so this runs even
        // with no theme set.
        if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    // read theme.content_backgroundColour
                    contentBackgroundColour = theme.getContent_backgroundColour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // The colour becomes a colour drawable that is set as the background.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.webviewParent, androidx.databinding.adapters.Converters.convertColorToDrawable(contentBackgroundColour));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
    flag mapping end*/
}
