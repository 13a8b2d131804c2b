/*
 * Applies a BoltTheme to the paywall layout's views: background colour, logo, text colours, fonts
 * and button background tints. The constructor gathers the layout's views into a ten-slot array
 * with mapBindings. It passes seven of them to the parent's public fields, keeps three root-level
 * views privately, and clears their binding tags. setTheme and invalidateAll each set a bit in
 * mDirtyFlags and ask for a rebind. executeBindings later takes and clears those bits under the
 * lock, reads every paywall value from the theme once and writes all of them to the views,
 * whichever bit was set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentPaywallBindingImpl extends FragmentPaywallBinding  {

    /**
     * No included sub-layouts, so mapBindings has nothing to resolve through sIncludes.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps a view id to its slot in the bindings array, for views that are looked up by id rather
     * than by binding tag; here only the background frame, which lands in slot 9.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.paywall_background, 9);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final android.widget.ImageView mboundView2;

    public FragmentPaywallBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and fills an Object array of ten slots, 0 to
        // 9; the casts in the private constructor depend on exactly these slot numbers.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentPaywallBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The seven views go to the parent constructor by position, not by slot number, so this
        // argument order must match the parent's parameter order; for example slot 7 is passed
        // first and slot 9 second.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[7]
            , (android.widget.FrameLayout) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            );
        // The root frame, the LinearLayout and the logo ImageView are only targets for theme
        // values here, so they are held in private fields rather than public ones.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Each tag-located view has its tag cleared once it has been found; slot 9 was found by id
        // and its tag is left alone.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.paywallAlreadySubscribed.setTag(null);
        this.paywallCancelButton.setTag(null);
        this.paywallIntroduction.setTag(null);
        this.paywallMessage.setTag(null);
        this.paywallPurchaseButton.setTag(null);
        this.paywallSubscribeButton.setTag(null);
        // Links the root view back to this binding object.
        setRootTag(root);
        // Runs last, after every field is assigned, so the first binding pass can reach all views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: the 0x2 full-refresh bit replaces the all-ones starting
                // value and any pending theme bit, which loses nothing because executeBindings
                // treats both bits alike.
                mDirtyFlags = 0x2L;
        }
        // Schedules executeBindings to run later instead of updating the views now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the all-ones starting value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.theme is accepted; any other id returns false and changes nothing. A non-null
        // value that is not a BoltTheme throws ClassCastException at the cast.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Null is allowed; the next binding pass then writes colour 0 and null fonts and logo to the
     * views.
     */
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            // ORs in the theme bit so a pending refresh survives: after invalidateAll the flags
            // are 0x2, and this makes them 0x3.
            mDirtyFlags |= 0x1L;
        }
        // Tells observers of the theme property about the change before the views are refreshed.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are watched (the local field count passed to super is 0), so a
        // field change never forces a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and reset happen under the lock, so a setTheme that runs during the view writes
        // sets a fresh bit for a later pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults reach the views when no theme is set: colours 0 and null typefaces and
        // logo.
        int ThemePaywallBackgroundColour = 0;
        android.graphics.drawable.Drawable ThemePaywallLogo = null;
        int ThemePaywallTextColour = 0;
        android.graphics.Typeface ThemePaywallTextFont = null;
        int ThemePaywallSubscribeButtonBackgroundColour = 0;
        int ThemePaywallSubscribeButtonTintColour = 0;
        android.graphics.Typeface ThemePaywallSubscribeButtonFont = null;
        int ThemePaywallPurchaseButtonBackgroundColour = 0;
        int ThemePaywallPurchaseButtonTintColour = 0;
        android.graphics.Typeface ThemePaywallPurchaseButtonFont = null;
        int ThemePaywallAlreadySubscribedTextColour = 0;
        android.graphics.Typeface ThemePaywallAlreadySubscribedFont = null;
        int ThemePaywallCancelButtonTintColour = 0;
        android.graphics.Typeface ThemePaywallCancelButtonFont = null;
        // mTheme is read once into a local, so every value in this pass comes from the same theme
        // object.
        com.altero.pugpigbolt.domain.BoltTheme Theme = mTheme;

        // 0x3 is the theme bit 0x1 OR the refresh bit 0x2; flags 0x1 give 0x1 & 0x3 = 1, so the
        // values are reread, while flags 0 skip the work.
        if ((dirtyFlags & 0x3L) != 0) {



                if (Theme != null) {
                    // read theme.paywall_background_colour
                    ThemePaywallBackgroundColour = Theme.getPaywall_background_colour();
                    // read theme.paywall_logo
                    ThemePaywallLogo = Theme.getPaywall_logo();
                    // read theme.paywall_text_colour
                    ThemePaywallTextColour = Theme.getPaywall_text_colour();
                    // read theme.paywall_text_font
                    ThemePaywallTextFont = Theme.getPaywall_text_font();
                    // read theme.paywall_subscribe_button_background_colour
                    ThemePaywallSubscribeButtonBackgroundColour = Theme.getPaywall_subscribe_button_background_colour();
                    // read theme.paywall_subscribe_button_tint_colour
                    ThemePaywallSubscribeButtonTintColour = Theme.getPaywall_subscribe_button_tint_colour();
                    // read theme.paywall_subscribe_button_font
                    ThemePaywallSubscribeButtonFont = Theme.getPaywall_subscribe_button_font();
                    // read theme.paywall_purchase_button_background_colour
                    ThemePaywallPurchaseButtonBackgroundColour = Theme.getPaywall_purchase_button_background_colour();
                    // read theme.paywall_purchase_button_tint_colour
                    ThemePaywallPurchaseButtonTintColour = Theme.getPaywall_purchase_button_tint_colour();
                    // read theme.paywall_purchase_button_font
                    ThemePaywallPurchaseButtonFont = Theme.getPaywall_purchase_button_font();
                    // read theme.paywall_already_subscribed_text_colour
                    ThemePaywallAlreadySubscribedTextColour = Theme.getPaywall_already_subscribed_text_colour();
                    // read theme.paywall_already_subscribed_font
                    ThemePaywallAlreadySubscribedFont = Theme.getPaywall_already_subscribed_font();
                    // read theme.paywall_cancel_button_tint_colour
                    ThemePaywallCancelButtonTintColour = Theme.getPaywall_cancel_button_tint_colour();
                    // read theme.paywall_cancel_button_font
                    ThemePaywallCancelButtonFont = Theme.getPaywall_cancel_button_font();
                }
        }
        // The same mask as the read block, so views are only written in passes where the values
        // were actually read.
        if ((dirtyFlags & 0x3L) != 0) {

            // The colour int is wrapped as a drawable because the view's background takes a
            // Drawable.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView1, androidx.databinding.adapters.Converters.convertColorToDrawable(ThemePaywallBackgroundColour));
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mboundView2, ThemePaywallLogo);
            this.paywallAlreadySubscribed.setTextColor(ThemePaywallAlreadySubscribedTextColour);
            this.paywallAlreadySubscribed.setTypeface(ThemePaywallAlreadySubscribedFont);
            this.paywallCancelButton.setTextColor(ThemePaywallCancelButtonTintColour);
            this.paywallCancelButton.setTypeface(ThemePaywallCancelButtonFont);
            // The introduction and message text share one text colour and one font from the theme.
            this.paywallIntroduction.setTextColor(ThemePaywallTextColour);
            this.paywallIntroduction.setTypeface(ThemePaywallTextFont);
            this.paywallMessage.setTextColor(ThemePaywallTextColour);
            this.paywallMessage.setTypeface(ThemePaywallTextFont);
            this.paywallPurchaseButton.setTextColor(ThemePaywallPurchaseButtonTintColour);
            this.paywallPurchaseButton.setTypeface(ThemePaywallPurchaseButtonFont);
            this.paywallSubscribeButton.setTextColor(ThemePaywallSubscribeButtonTintColour);
            this.paywallSubscribeButton.setTypeface(ThemePaywallSubscribeButtonFont);
            // setBackgroundTintList exists on View only from API 21; on older devices the two
            // buttons keep their layout background, though their text colours and fonts are still
            // applied.
            if(getBuildSdkInt() >= 21) {

                this.paywallPurchaseButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(ThemePaywallPurchaseButtonBackgroundColour));
                this.paywallSubscribeButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(ThemePaywallSubscribeButtonBackgroundColour));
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
