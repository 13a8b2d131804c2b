/*
 * Binds the subscribe screen's views to a BoltTheme's colours and typefaces. The constructor maps
 * the layout's views into the base class's fields and schedules a first bind. setTheme stores the
 * theme, marks it dirty and requests a rebind. executeBindings later reads every theme value and
 * applies it to the background, titles, labels and buttons. Pending work lives in mDirtyFlags,
 * guarded by the instance lock. No observable fields are tracked, so a theme whose values change
 * must be set again to take effect.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivitySubscribeBindingImpl extends ActivitySubscribeBinding  {

    /**
     * The layout has no included layouts to map.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Views with ids but no bound expressions still get slots, 9 and 10, so the base class can
        // hold the toggle group and the options layout.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.subscribe_toggle, 9);
        sViewsWithIds.put(R.id.subscription_options, 10);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public ActivitySubscribeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 is the number of view slots: the root at 0, the themed views at 1 to 8 and the two
        // id-only views at 9 and 10.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivitySubscribeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observable local fields, which is why onFieldChange never reacts
        // to anything.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (com.google.android.material.button.MaterialButtonToggleGroup) bindings[9]
            , (android.widget.TextView) bindings[7]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (android.widget.LinearLayout) bindings[10]
            );
        // The root ScrollView gets the background colour, so it is kept in its own field.
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // The tags that mapBindings used to find the views are cleared. setRootTag then tags the
        // root so the binding can be recovered from its view.
        this.mboundView0.setTag(null);
        this.subscribeCancelbutton.setTag(null);
        this.subscribeFeature.setTag(null);
        this.subscribeNotes.setTag(null);
        this.subscribeRetryTitle.setTag(null);
        this.subscribeSubtitle.setTag(null);
        this.subscribeTitle.setTag(null);
        this.subscribedAlready.setTag(null);
        this.subscriptionFetchRetry.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first bind applies theme values. With no theme set yet,
        // that means colour 0 and null typefaces.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the all-views flag. It replaces any pending theme flag, which is
                // harmless because executeBindings treats both bits the same way.
                mDirtyFlags = 0x2L;
        }
        // Schedules executeBindings instead of running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the all-ones starting value, means a bind is still pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Lets code that knows only the BR id set the theme. Any other id returns false, so the
        // caller knows the variable was not taken.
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
            // Flag 0 makes the next executeBindings reread every theme value.
            mDirtyFlags |= 0x1L;
        }
        // Observers of this binding's theme property are told it changed before the rebind is
        // scheduled.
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
            // The flags are read and cleared together under the lock, so a setTheme arriving
            // during this bind sets a fresh flag and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are what the views receive when the theme is null: colour 0 and null
        // typefaces.
        int ThemeSubscribeBackgroundColour = 0;
        int ThemeSubscribeTitleColour = 0;
        android.graphics.Typeface ThemeSubscribeTitleFont = null;
        int ThemeSubscribeSubtitleColour = 0;
        android.graphics.Typeface ThemeSubscribeSubtitleFont = null;
        int ThemeSubscribeLevelsFeaturesBackgroundColour = 0;
        int ThemeSubscribeLabelColour = 0;
        android.graphics.Typeface ThemeSubscribeLabelFont = null;
        int ThemeSubscribeReloadProductsButtonTintColour = 0;
        android.graphics.Typeface ThemeSubscribeReloadProductsButtonFont = null;
        int ThemeSubscribeAlreadySubscribedColour = 0;
        android.graphics.Typeface ThemeSubscribeAlreadySubscribedFont = null;
        int ThemeSubscribeCancelButtonTintColour = 0;
        int ThemeSubscribeCancelButtonBackgroundColour = 0;
        int ThemeSubscribeCancelButtonBorderColour = 0;
        android.graphics.Typeface ThemeSubscribeCancelButtonFont = null;
        // mTheme is read once into a local, so all values in this pass come from the same theme
        // object.
        com.altero.pugpigbolt.domain.BoltTheme Theme = mTheme;

        // 0x3 covers the theme flag and the all-views flag, and both lead to the same reads.
        if ((dirtyFlags & 0x3L) != 0) {



                if (Theme != null) {
                    // read theme.subscribe_background_colour
                    ThemeSubscribeBackgroundColour = Theme.getSubscribe_background_colour();
                    // read theme.subscribe_title_colour
                    ThemeSubscribeTitleColour = Theme.getSubscribe_title_colour();
                    // read theme.subscribe_title_font
                    ThemeSubscribeTitleFont = Theme.getSubscribe_title_font();
                    // read theme.subscribe_subtitle_colour
                    ThemeSubscribeSubtitleColour = Theme.getSubscribe_subtitle_colour();
                    // read theme.subscribe_subtitle_font
                    ThemeSubscribeSubtitleFont = Theme.getSubscribe_subtitle_font();
                    // read theme.subscribe_levels_features_background_colour
                    ThemeSubscribeLevelsFeaturesBackgroundColour = Theme.getSubscribe_levels_features_background_colour();
                    // read theme.subscribe_label_colour
                    ThemeSubscribeLabelColour = Theme.getSubscribe_label_colour();
                    // read theme.subscribe_label_font
                    ThemeSubscribeLabelFont = Theme.getSubscribe_label_font();
                    // read theme.subscribe_reload_products_button_tint_colour
                    ThemeSubscribeReloadProductsButtonTintColour = Theme.getSubscribe_reload_products_button_tint_colour();
                    // read theme.subscribe_reload_products_button_font
                    ThemeSubscribeReloadProductsButtonFont = Theme.getSubscribe_reload_products_button_font();
                    // read theme.subscribe_already_subscribed_colour
                    ThemeSubscribeAlreadySubscribedColour = Theme.getSubscribe_already_subscribed_colour();
                    // read theme.subscribe_already_subscribed_font
                    ThemeSubscribeAlreadySubscribedFont = Theme.getSubscribe_already_subscribed_font();
                    // read theme.subscribe_cancel_button_tint_colour
                    ThemeSubscribeCancelButtonTintColour = Theme.getSubscribe_cancel_button_tint_colour();
                    // read theme.subscribe_cancel_button_background_colour
                    ThemeSubscribeCancelButtonBackgroundColour = Theme.getSubscribe_cancel_button_background_colour();
                    // read theme.subscribe_cancel_button_border_colour
                    ThemeSubscribeCancelButtonBorderColour = Theme.getSubscribe_cancel_button_border_colour();
                    // read theme.subscribe_cancel_button_font
                    ThemeSubscribeCancelButtonFont = Theme.getSubscribe_cancel_button_font();
                }
        }
        // The views are updated only when a bit of 0x3 is set.
        if ((dirtyFlags & 0x3L) != 0) {

            // convertColorToDrawable wraps the int colour in a drawable that setBackground
            // accepts. Colour 0 is fully transparent.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeSubscribeBackgroundColour));
            // The cancel button's text takes the tint colour; its border and fill take separate
            // theme colours.
            this.subscribeCancelbutton.setTextColor(ThemeSubscribeCancelButtonTintColour);
            this.subscribeCancelbutton.setTypeface(ThemeSubscribeCancelButtonFont);
            // Stroke colour takes a ColorStateList, so the single colour is converted into one
            // that applies in every state.
            this.subscribeCancelbutton.setStrokeColor(androidx.databinding.adapters.Converters.convertColorToColorStateList(ThemeSubscribeCancelButtonBorderColour));
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.subscribeFeature, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemeSubscribeLevelsFeaturesBackgroundColour));
            // The notes and the retry title share the label colour and font.
            this.subscribeNotes.setTextColor(ThemeSubscribeLabelColour);
            this.subscribeNotes.setTypeface(ThemeSubscribeLabelFont);
            this.subscribeRetryTitle.setTextColor(ThemeSubscribeLabelColour);
            this.subscribeRetryTitle.setTypeface(ThemeSubscribeLabelFont);
            this.subscribeSubtitle.setTextColor(ThemeSubscribeSubtitleColour);
            this.subscribeSubtitle.setTypeface(ThemeSubscribeSubtitleFont);
            this.subscribeTitle.setTextColor(ThemeSubscribeTitleColour);
            this.subscribeTitle.setTypeface(ThemeSubscribeTitleFont);
            this.subscribedAlready.setTextColor(ThemeSubscribeAlreadySubscribedColour);
            this.subscribedAlready.setTypeface(ThemeSubscribeAlreadySubscribedFont);
            // The reload-products control's text uses the reload button's tint colour.
            this.subscriptionFetchRetry.setTextColor(ThemeSubscribeReloadProductsButtonTintColour);
            this.subscriptionFetchRetry.setTypeface(ThemeSubscribeReloadProductsButtonFont);
            // setBackgroundTintList exists only from API 21, so older devices skip the cancel
            // button's fill colour while every other setting still applies.
            if(getBuildSdkInt() >= 21) {

                this.subscribeCancelbutton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(ThemeSubscribeCancelButtonBackgroundColour));
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
