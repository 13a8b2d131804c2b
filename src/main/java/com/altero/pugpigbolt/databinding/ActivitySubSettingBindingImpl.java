/*
 * Concrete binding for activity_sub_setting that colours the settings screen from the bound
 * BoltTheme. The NestedScrollView gets the settings background, and the toolbar gets its own
 * background and title colour. setTheme sets dirty bit 0x1 and invalidateAll sets 0x2, and each is
 * followed by requestRebind. executeBindings swaps the flags to 0 under the lock. If either bit
 * was set, it reads three colours from the theme, converts the two backgrounds to Drawables and
 * applies all three.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivitySubSettingBindingImpl extends ActivitySubSettingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Id-mapped views take slots 3 to 5. Slots 1 (toolbar) and 2 (scroll view) are bound
        // without an id entry, and slot 0 is the root.
        sViewsWithIds.put(R.id.container, 3);
        sViewsWithIds.put(R.id.scroll_container, 4);
        sViewsWithIds.put(R.id.mini_audio_player, 5);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final androidx.core.widget.NestedScrollView mboundView2;

    public ActivitySubSettingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots in total, indexes 0 through 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivitySubSettingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The scroll view is held privately because it has no public field; executeBindings sets
        // its background.
        this.mboundView2 = (androidx.core.widget.NestedScrollView) bindings[2];
        this.mboundView2.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning 0x2 drops a pending 0x1 bit, but the 0x3 mask in executeBindings treats
            // either bit the same.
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
        // Only BR.theme is recognized; any other id returns false.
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
            // ORing keeps a pending invalidate bit, and the rebind that follows reads the mTheme
            // stored just above.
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
            // Copying and then zeroing under the lock means a theme set during this pass marks the
            // next pass instead of being cleared.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int settings_toolbar_tintColour = 0;
        int settings_backgroundColour = 0;
        int settings_toolbar_backgroundColour = 0;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        android.graphics.drawable.Drawable androidObservableServiceSettingsBackgroundColour = null;
        android.graphics.drawable.Drawable androidObservableServiceSettingsToolbarBackgroundColour = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null theme all three colours stay 0: the scroll view and the toolbar get
                // ColorDrawable(0), which is transparent, and the title colour is 0.
                if (theme != null) {
                    // read theme.settings_toolbar_tintColour
                    settings_toolbar_tintColour = theme.getSettings_toolbar_tintColour();
                    // read theme.settings_backgroundColour
                    settings_backgroundColour = theme.getSettings_backgroundColour();
                    // read theme.settings_toolbar_backgroundColour
                    settings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                }


                // read androidx.databinding.adapters.Converters.convertColorToDrawable(theme.settings_backgroundColour)
                androidObservableServiceSettingsBackgroundColour = androidx.databinding.adapters.Converters.convertColorToDrawable(settings_backgroundColour);
                // read androidx.databinding.adapters.Converters.convertColorToDrawable(theme.settings_toolbar_backgroundColour)
                androidObservableServiceSettingsToolbarBackgroundColour = androidx.databinding.adapters.Converters.convertColorToDrawable(settings_toolbar_backgroundColour);
        }
        // Both mask checks use 0x3, so any dirty state reapplies all three values; for example,
        // flags 0x2 from invalidateAll alone still reapply the current theme.
        if ((dirtyFlags & 0x3L) != 0) {

            // The background goes on the NestedScrollView, not on the root LinearLayout.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView2, androidObservableServiceSettingsBackgroundColour);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidObservableServiceSettingsToolbarBackgroundColour);
            this.toolbar.setTitleTextColor(settings_toolbar_tintColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
