/*
 * Applies a theme's button and toolbar colours to the settings screen's views, and uses a
 * dirty-flag bitmask to decide when to apply them again. The constructor maps the inflated
 * hierarchy into a 13-slot array, hands typed views to the superclass, clears their binding tags
 * and marks everything dirty. setTheme stores the theme, sets bit 0x1 and asks for a rebind, while
 * invalidateAll resets the mask to 0x2. executeBindings takes and clears the mask in one locked
 * step; if either bit is set, it reads four theme colours and pushes them to six buttons and the
 * toolbar.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;

public class ActivityCustomSettingsBindingImpl extends ActivityCustomSettingsBinding  {

    /**
     * No included sub-layouts, so mapBindings receives null for them.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Id-to-slot map for views that get a field but no bound value; for example
        // admin_code_input lands in bindings[8]. The other slots are found through the layout's
        // binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.altero.pugpigbolt.R.id.admin_code_input, 8);
        sViewsWithIds.put(com.altero.pugpigbolt.R.id.configuration_mode, 9);
        sViewsWithIds.put(com.altero.pugpigbolt.R.id.push_identifier_button, 10);
        sViewsWithIds.put(com.altero.pugpigbolt.R.id.log_level, 11);
        sViewsWithIds.put(com.altero.pugpigbolt.R.id.mini_audio_player, 12);
    }
    /**
     * Root LinearLayout from slot 0, held here because the superclass has no field for it.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityCustomSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the length of the bindings array, covering slots 0 through 12, so it must exceed
        // every slot number used in the id map and in the casts.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ActivityCustomSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local observable fields, matching onFieldChange, which ignores every change; the casts
        // must follow the superclass constructor's parameter order, and a wrong slot gives a
        // ClassCastException or the wrong view in a field.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (android.widget.EditText) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (com.google.android.material.button.MaterialButton) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[11]
            , (android.widget.FrameLayout) bindings[12]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        // Tags are cleared on the root and on each view that receives a bound value; views found
        // only by id keep theirs.
        this.adDebugModeButton.setTag(null);
        this.clearCache.setTag(null);
        this.consentResetButton.setTag(null);
        this.forceBackgroundDownload.setTag(null);
        this.forceCrash.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.testNotification.setTag(null);
        this.toolbar.setTag(null);
        // Links the root view to this binding so the library can find the binding again from the
        // view.
        setRootTag(root);
        // Runs last because the rebind it schedules reads the fields assigned above.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the mask instead of ORing into it, which drops a pending 0x1; that does
                // no harm because executeBindings tests 0x3, so either bit causes the same full
                // refresh.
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
        // Only the theme id is accepted; any other id returns false and changes nothing, and a
        // value that is not a BoltTheme throws ClassCastException at the cast.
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
        // The field is written before bit 0x1 is set, so the rebind triggered by the flag reads
        // the new theme.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers hear of the change first; the views themselves update later, when the
        // scheduled rebind runs executeBindings.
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
            // Because the mask is copied and zeroed together, a setTheme that arrives during the
            // view update sets its bit again and causes another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each colour defaults to 0, and with a null theme these zeros are applied: text colour 0
        // is fully transparent.
        int sign_in_sign_in_button_text_colour = 0;
        int settings_toolbar_tintColour = 0;
        int sign_in_sign_in_button_background_colour = 0;
        int settings_toolbar_backgroundColour = 0;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

        // 0x3 covers the theme bit and the invalidate-all bit; after the constructor the mask is
        // 0x2, and 0x2 & 0x3 = 2, so the first pass styles the views even before any theme is set.
        if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    sign_in_sign_in_button_text_colour = theme.getSign_in_sign_in_button_text_colour();
                    settings_toolbar_tintColour = theme.getSettings_toolbar_tintColour();
                    sign_in_sign_in_button_background_colour = theme.getSign_in_sign_in_button_background_colour();
                    settings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // background tint lists need API 21
            if (getBuildSdkInt() >= 21) {
                this.adDebugModeButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(sign_in_sign_in_button_background_colour));
                this.clearCache.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(sign_in_sign_in_button_background_colour));
                this.consentResetButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(sign_in_sign_in_button_background_colour));
                this.forceBackgroundDownload.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(sign_in_sign_in_button_background_colour));
                this.forceCrash.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(sign_in_sign_in_button_background_colour));
                this.testNotification.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(sign_in_sign_in_button_background_colour));
            }
            this.adDebugModeButton.setTextColor(sign_in_sign_in_button_text_colour);
            this.clearCache.setTextColor(sign_in_sign_in_button_text_colour);
            this.consentResetButton.setTextColor(sign_in_sign_in_button_text_colour);
            this.forceBackgroundDownload.setTextColor(sign_in_sign_in_button_text_colour);
            this.forceCrash.setTextColor(sign_in_sign_in_button_text_colour);
            this.testNotification.setTextColor(sign_in_sign_in_button_text_colour);
            // The toolbar background is a colour drawable rather than a tint list, which is why it
            // sits outside the API check.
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
