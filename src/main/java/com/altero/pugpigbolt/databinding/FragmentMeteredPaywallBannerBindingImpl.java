/*
 * Applies a BoltTheme's paywall banner colours and fonts to three views: a root ConstraintLayout,
 * a description TextView and a call-to-action MaterialButton. setTheme (or setVariable) stores the
 * theme and sets a dirty bit. invalidateAll sets a separate full-refresh bit, and both then ask
 * the base class to rebind. executeBindings takes and clears those bits under the object's lock,
 * reads all five theme values and pushes them to the views in one pass. A null theme still binds,
 * leaving the colours at 0 and the typefaces null.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;

@SuppressWarnings("unchecked")
public class FragmentMeteredPaywallBannerBindingImpl extends FragmentMeteredPaywallBannerBinding  {

    /**
     * There are no included layouts and no id-only views, so both lookup tables stay null and
     * mapBindings finds the three views by their layout tags alone.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentMeteredPaywallBannerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and returns an array of 3 slots, one per bound view,
        // which the private constructor below casts by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentMeteredPaywallBannerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // The tags only served to locate views during mapping, so they are cleared once each view
        // is held in a field.
        this.cta.setTag(null);
        this.description.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings applies the theme values, even
        // though no theme has been set yet.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces rather than ORs the flags; bit 0x2 alone is enough because
                // executeBindings treats either low bit as a reason to rebind every view.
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
        // Only the theme variable is known; any other id leaves the binding untouched and returns
        // false, so the caller can tell it was ignored.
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
        // The field is written outside the lock and only the flag update is synchronized, so
        // executeBindings uses whichever theme was last assigned when it runs.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of the theme property first, then asks the base class to schedule the
        // view update.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (the local field count passed up is 0), so there is
        // never a field change to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so a setTheme arriving mid-bind
            // sets a fresh bit and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int theme_paywall_banner_background_colour = 0;
        int theme_paywall_banner_cta_text_colour = 0;
        android.graphics.Typeface theme_paywall_banner_cta_font = null;
        int theme_paywall_banner_description_text_colour = 0;
        android.graphics.Typeface theme_paywall_banner_description_font = null;

        // Mask 0x3 covers both the theme bit and the full-refresh bit. For example, the flags are
        // 0x2 right after construction and include 0x1 after setTheme, and either value passes.
        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.paywall_banner_background_colour
                    theme_paywall_banner_background_colour = theme.getPaywall_banner_background_colour();
                    // read theme.paywall_banner_cta_font
                    theme_paywall_banner_cta_font = theme.getPaywall_banner_cta_font();
                    // read theme.paywall_banner_description_text_colour
                    theme_paywall_banner_description_text_colour = theme.getPaywall_banner_description_text_colour();
                    // read theme.paywall_banner_cta_text_colour
                    theme_paywall_banner_cta_text_colour = theme.getPaywall_banner_cta_text_colour();
                    // read theme.paywall_banner_description_font
                    theme_paywall_banner_description_font = theme.getPaywall_banner_description_font();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.cta.setTextColor(theme_paywall_banner_cta_text_colour);
            this.cta.setTypeface(theme_paywall_banner_cta_font);
            this.description.setTextColor(theme_paywall_banner_description_text_colour);
            this.description.setTypeface(theme_paywall_banner_description_font);
            // The int colour is wrapped in a ColorDrawable so it can serve as the root's
            // background.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_paywall_banner_background_colour));
        }
    }
    /**
     * Starts with all bits set, but the constructor's invalidateAll overwrites this with 0x2 right
     * after field initialisation.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
