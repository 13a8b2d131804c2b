/*
 * Concrete binding for the analytics consent screen that copies colours, fonts and a header image
 * from a BoltTheme onto its views. The constructor collects seven views into an indexed array,
 * clears their tags and marks everything dirty. setTheme records the theme and sets a dirty bit.
 * executeBindings, which the binding framework runs later, snapshots and clears the dirty bits and
 * applies every theme value in one pass. Bit 0x1 means the theme changed and 0x2 means a full
 * rebind.
 */
package com.altero.pugpigbolt.databinding;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivityAnalyticsConsentBindingImpl extends ActivityAnalyticsConsentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // A view with an id but no binding expression still gets a fixed slot in the bindings
        // array; the buttons row is slot 6.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.analytics_consent_buttons, 6);
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;

    private long mDirtyFlags = -1L;

    public ActivityAnalyticsConsentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        // Seven slots: 0 is the root ConstraintLayout, 1 to 5 are the image, title, body, toggle
        // and confirm button, and 6 is the buttons row.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 7, sIncludes, sViewsWithIds));
    }

    private ActivityAnalyticsConsentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, because no observable objects are watched; onFieldChange reports no
        // change to match.
        super(bindingComponent, root, 0
                , (TextView) bindings[3]
                , (LinearLayout) bindings[6]
                , (ImageView) bindings[1]
                , (TextView) bindings[2]
                , (MaterialButton) bindings[5]
                , (SwitchMaterial) bindings[4]
        );
        // The tags only served to locate the views during mapping, so they are cleared here.
        this.analyticsConsentBody.setTag(null);
        this.analyticsConsentImage.setTag(null);
        this.analyticsConsentTitle.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.trackingConfirm.setTag(null);
        this.trackingToggle.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first binding pass styles the views even if setTheme is
        // never called, in which case a null theme is applied.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than OR-ed: 0x2 already covers every binding, so a pending theme bit
            // adds nothing.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any dirty bit, whether theme or full rebind, means a binding pass is still owed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable is known; any other id returns false and nothing is set.
        if (BR.theme == variableId) {
            setTheme((BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        // The field is written before the dirty bit is set under the lock, so a pass that takes
        // the lock and sees the bit also sees the new theme.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of the theme property, then asks the framework to schedule
        // executeBindings.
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
        // The flags are copied and cleared under the lock, so a setTheme that arrives during a
        // pass sets a fresh bit and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        Drawable themeAnalyticsConsentHeaderImage = null;
        Typeface themeAnalyticsConsentCloseButtonFont = null;
        int themeAnalyticsConsentCloseButtonBackgroundColour = 0;
        int themeAnalyticsConsentBodyFontColour = 0;
        Typeface themeAnalyticsConsentSwitchLabelFont = null;
        int themeAnalyticsConsentSwitchLabelFontColour = 0;
        int themeAnalyticsConsentCloseButtonTintColour = 0;
        int themeAnalyticsConsentTitleFontColour = 0;
        int themeAnalyticsConsentBackgroundColour = 0;
        Typeface themeAnalyticsConsentTitleFont = null;
        Typeface themeAnalyticsConsentBodyFont = null;

        // Mask 0x3 matches a theme change or a full rebind; e.g. after invalidateAll the flags are
        // 0x2, and 0x2 & 0x3 is nonzero.
        if ((dirtyFlags & 0x3L) != 0) {



                    // With a null theme each value keeps its default: null drawables and
                    // typefaces, and colour 0, which is fully transparent.
                    if (theme != null) {
                        // read theme.analyticsConsentBodyFont
                        themeAnalyticsConsentBodyFont = theme.getAnalytics_consent_body_font();
                        // read theme.analyticsConsentCloseButtonFont
                        themeAnalyticsConsentCloseButtonFont = theme.getAnalytics_consent_close_button_font();
                        // read theme.analyticsConsentHeaderImage
                        themeAnalyticsConsentHeaderImage = theme.getAnalytics_consent_header_image();
                        // read theme.analyticsConsentTitleFont
                        themeAnalyticsConsentTitleFont = theme.getAnalytics_consent_title_font();
                        // read theme.analyticsConsentCloseButtonTintColour
                        themeAnalyticsConsentCloseButtonTintColour = theme.getAnalytics_consent_close_button_tint_colour();
                        // read theme.analyticsConsentBackgroundColour
                        themeAnalyticsConsentBackgroundColour = theme.getAnalytics_consent_background_colour();
                        // read theme.analyticsConsentTitleFontColour
                        themeAnalyticsConsentTitleFontColour = theme.getAnalytics_consent_title_font_colour();
                        // read theme.analyticsConsentSwitchLabelFontColour
                        themeAnalyticsConsentSwitchLabelFontColour = theme.getAnalytics_consent_switch_label_font_colour();
                        // read theme.analyticsConsentCloseButtonBackgroundColour
                        themeAnalyticsConsentCloseButtonBackgroundColour = theme.getAnalytics_consent_close_button_background_colour();
                        // read theme.analyticsConsentSwitchLabelFont
                        themeAnalyticsConsentSwitchLabelFont = theme.getAnalytics_consent_switch_label_font();
                        // read theme.analyticsConsentBodyFontColour
                        themeAnalyticsConsentBodyFontColour = theme.getAnalytics_consent_body_font_colour();
                    }


        }
        // All views are updated together, because both dirty bits cover the whole theme.
        if ((dirtyFlags & 0x3L) != 0) {

            this.analyticsConsentBody.setTextColor(themeAnalyticsConsentBodyFontColour);
            this.analyticsConsentBody.setTypeface(themeAnalyticsConsentBodyFont);
            ImageViewBindingAdapter.setImageDrawable(this.analyticsConsentImage, themeAnalyticsConsentHeaderImage);
            this.analyticsConsentTitle.setTextColor(themeAnalyticsConsentTitleFontColour);
            this.analyticsConsentTitle.setTypeface(themeAnalyticsConsentTitleFont);
            // The background colour is wrapped in a drawable, since setBackground takes a
            // Drawable.
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themeAnalyticsConsentBackgroundColour));
            this.trackingConfirm.setTypeface(themeAnalyticsConsentCloseButtonFont);
            this.trackingConfirm.setTextColor(themeAnalyticsConsentCloseButtonTintColour);
            this.trackingToggle.setTypeface(themeAnalyticsConsentSwitchLabelFont);
            this.trackingToggle.setTextColor(themeAnalyticsConsentSwitchLabelFontColour);
            // Background tint lists need API 21, so builds below that keep the button's default
            // background.
            if(getBuildSdkInt() >= 21) {
                this.trackingConfirm.setBackgroundTintList(Converters.convertColorToColorStateList(themeAnalyticsConsentCloseButtonBackgroundColour));
            }
        }
    }
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
