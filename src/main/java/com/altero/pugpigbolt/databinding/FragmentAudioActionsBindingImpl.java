/*
 * Applies a BoltTheme's colours, fonts, font sizes and icons to an audio actions panel: a header
 * with an icon, title, subtitle and duration, and six MaterialButtons (add to queue, go to parent,
 * go to queue, play next, play now, share). The constructor unpacks the mapped view slots, clears
 * their tags and calls invalidateAll, so the first pass restyles every view. setTheme, directly or
 * through setVariable, stores the theme, raises bit 0x1 in mDirtyFlags and requests a rebind.
 * executeBindings later takes and clears those flags under the object lock and, when bit 0x1 or
 * 0x2 is set, reads each theme value and pushes it onto the views. A button with no theme icon
 * falls back to a built-in drawable, and a null theme leaves every colour and size at zero and
 * every font null.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Binds one variable, theme, and observes no fields, so only setTheme, setVariable and
 * invalidateAll can lead to a new pass.
 */
public class FragmentAudioActionsBindingImpl extends FragmentAudioActionsBinding {

    /**
     * The layout has no included layouts, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that no binding writes to are located by id and put in fixed slots: header_container
     * in slot 11, header_icon_frame in 12 and button_layout in 13; slots 0 to 10 hold the views
     * this class styles.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.header_container, 11);
        sViewsWithIds.put(R.id.header_icon_frame, 12);
        sViewsWithIds.put(R.id.button_layout, 13);
    }
    /**
     * Slot 0, the root LinearLayout, is not among the views handed to the superclass, so it is
     * kept here; it receives the panel background colour.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * mapBindings walks the root into a 14-element array, slots 0 to 13, which the private
     * constructor unpacks.
     */
    public FragmentAudioActionsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentAudioActionsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each slot is cast to its view type and passed in the order the superclass constructor
        // declares its parameters; a wrong order or type fails with ClassCastException at
        // construction. The 0 means no observable fields are tracked, matching onFieldChange,
        // which always returns false.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (android.widget.LinearLayout) bindings[13]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[11]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.FrameLayout) bindings[12]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            );
        // Tags are reset to null once the views have been mapped, so none of the bound views keeps
        // a leftover tag value.
        this.addToQueue.setTag(null);
        this.goToParent.setTag(null);
        this.goToQueue.setTag(null);
        this.headerDuration.setTag(null);
        this.headerIcon.setTag(null);
        this.headerSubtitle.setTag(null);
        this.headerTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.playNext.setTag(null);
        this.playNow.setTag(null);
        this.share.setTag(null);
        // Records this binding on the root view, so a later lookup from that view returns this
        // instance.
        setRootTag(root);
        // Marks everything dirty and schedules the first pass, so the views get styled even before
        // a theme is set, then with zero colours, zero sizes, null fonts and the fallback icons.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: the starting all-ones value and any pending 0x1 bit are
                // replaced by 0x2, which alone already passes the 0x3 mask in executeBindings and
                // rebinds every view.
                mDirtyFlags = 0x2L;
        }
        // Scheduling happens outside the lock; the views are only touched later, when
        // executeBindings runs.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means a pass is owed; for example, right after setTheme the flags
            // hold at least 0x1 until executeBindings clears them.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.theme is handled; a non-null value that is not a BoltTheme throws
        // ClassCastException on the cast. Any other id leaves the binding untouched and returns
        // false, so the caller can tell the variable was not applied.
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
        // The field is written before the flag is raised, so the pass that sees bit 0x1 reads the
        // new theme. Null is accepted and produces the same default styling as an unset theme.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers of this binding hear that theme changed; requestRebind then schedules
        // executeBindings instead of running it here.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields were registered (the count passed to super is 0), so there is never a change
        // to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and reset happen in one locked step, so a setTheme arriving mid-pass sets fresh
        // bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Defaults that stay in force when theme is null: 0 for every colour, 0.0f for every font
        // size, null for every font and drawable.
        float themeAudioplayerActionsHeaderDurationFontsize = 0.0f;
        int themeAudioplayerActionsButtonTextcolor = 0;
        int themeAudioplayerActionsBackgroundcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerActionsShareurlIcon = null;
        android.graphics.drawable.Drawable themeAudioplayerActionsHeaderIcon = null;
        android.graphics.Typeface themeAudioplayerActionsButtonFont = null;
        int themeAudioplayerActionsHeaderDurationTextcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerActionsAddtoqueueIcon = null;
        float themeAudioplayerActionsHeaderSubtitleFontsize = 0.0f;
        android.graphics.Typeface themeAudioplayerActionsHeaderTitleFont = null;
        int themeAudioplayerActionsHeaderSubtitleTextcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerActionsPlaynextIcon = null;
        android.graphics.drawable.Drawable themeAudioplayerActionsGotoqueueIcon = null;
        android.graphics.Typeface themeAudioplayerActionsHeaderDurationFont = null;
        android.graphics.drawable.Drawable themeAudioplayerActionsPlaynowIcon = null;
        android.graphics.drawable.Drawable themeAudioplayerActionsGotoparentIcon = null;
        android.graphics.Typeface themeAudioplayerActionsHeaderSubtitleFont = null;
        int themeAudioplayerActionsHeaderTitleTextcolor = 0;
        // Read once into a local, so the whole pass works from a single theme even if setTheme
        // swaps it meanwhile.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        float themeAudioplayerActionsHeaderTitleFontsize = 0.0f;
        int themeAudioplayerActionsButtonBackgroundcolor = 0;
        // One flag per button, true when the theme supplies no icon for it; each decides below
        // whether the built-in drawable is used.
        boolean shareUrlIconNull = false;
        boolean gotoParentIconNull = false;
        boolean addToQueueIconNull = false;
        boolean gotoQueueIconNull = false;
        boolean playNowIconNull = false;
        boolean playNextIconNull = false;

        // Mask 0x3 covers both the theme-changed and the full-rebind bits; with neither set
        // nothing is read or written. Example: the constructor leaves 0x2, a later setTheme adds
        // 0x1, and 0x3 & 0x3 is nonzero, so one pass applies everything.
        if ((dirtyFlags & 0x3L) != 0) {

                // With a null theme every getter is skipped, the defaults above remain, and all
                // six icon flags come out true.
                if (theme != null) {
                    // read theme.audioplayerActionsShareurlIcon
                    themeAudioplayerActionsShareurlIcon = theme.getAudioplayer_actions_shareurl_icon();
                    // read theme.audioplayerActionsHeaderTitleFont
                    themeAudioplayerActionsHeaderTitleFont = theme.getAudioplayer_actions_header_title_font();
                    // read theme.audioplayerActionsButtonBackgroundcolor
                    themeAudioplayerActionsButtonBackgroundcolor = theme.getAudioplayer_actions_button_backgroundcolor();
                    // read theme.audioplayerActionsHeaderDurationFontsize
                    themeAudioplayerActionsHeaderDurationFontsize = theme.getAudioplayer_actions_header_duration_fontsize();
                    // read theme.audioplayerActionsButtonTextcolor
                    themeAudioplayerActionsButtonTextcolor = theme.getAudioplayer_actions_button_textcolor();
                    // read theme.audioplayerActionsGotoparentIcon
                    themeAudioplayerActionsGotoparentIcon = theme.getAudioplayer_actions_gotoparent_icon();
                    // read theme.audioplayerActionsAddtoqueueIcon
                    themeAudioplayerActionsAddtoqueueIcon = theme.getAudioplayer_actions_addtoqueue_icon();
                    // read theme.audioplayerActionsBackgroundcolor
                    themeAudioplayerActionsBackgroundcolor = theme.getAudioplayer_actions_backgroundcolor();
                    // read theme.audioplayerActionsHeaderSubtitleFontsize
                    themeAudioplayerActionsHeaderSubtitleFontsize = theme.getAudioplayer_actions_header_subtitle_fontsize();
                    // read theme.audioplayerActionsHeaderSubtitleFont
                    themeAudioplayerActionsHeaderSubtitleFont = theme.getAudioplayer_actions_header_subtitle_font();
                    // read theme.audioplayerActionsHeaderDurationTextcolor
                    themeAudioplayerActionsHeaderDurationTextcolor = theme.getAudioplayer_actions_header_duration_textcolor();
                    // read theme.audioplayerActionsHeaderDurationFont
                    themeAudioplayerActionsHeaderDurationFont = theme.getAudioplayer_actions_header_duration_font();
                    // read theme.audioplayerActionsHeaderSubtitleTextcolor
                    themeAudioplayerActionsHeaderSubtitleTextcolor = theme.getAudioplayer_actions_header_subtitle_textcolor();
                    // read theme.audioplayerActionsGotoqueueIcon
                    themeAudioplayerActionsGotoqueueIcon = theme.getAudioplayer_actions_gotoqueue_icon();
                    // read theme.audioplayerActionsHeaderIcon
                    themeAudioplayerActionsHeaderIcon = theme.getAudioplayer_actions_header_icon();
                    // read theme.audioplayerActionsPlaynowIcon
                    themeAudioplayerActionsPlaynowIcon = theme.getAudioplayer_actions_playnow_icon();
                    // read theme.audioplayerActionsHeaderTitleFontsize
                    themeAudioplayerActionsHeaderTitleFontsize = theme.getAudioplayer_actions_header_title_fontsize();
                    // read theme.audioplayerActionsHeaderTitleTextcolor
                    themeAudioplayerActionsHeaderTitleTextcolor = theme.getAudioplayer_actions_header_title_textcolor();
                    // read theme.audioplayerActionsButtonFont
                    themeAudioplayerActionsButtonFont = theme.getAudioplayer_actions_button_font();
                    // read theme.audioplayerActionsPlaynextIcon
                    themeAudioplayerActionsPlaynextIcon = theme.getAudioplayer_actions_playnext_icon();
                }


                // read themeAudioplayerActionsShareurlIcon == null
                shareUrlIconNull = (themeAudioplayerActionsShareurlIcon) == (null);
                // read themeAudioplayerActionsGotoparentIcon == null
                gotoParentIconNull = (themeAudioplayerActionsGotoparentIcon) == (null);
                // read themeAudioplayerActionsAddtoqueueIcon == null
                addToQueueIconNull = (themeAudioplayerActionsAddtoqueueIcon) == (null);
                // read themeAudioplayerActionsGotoqueueIcon == null
                gotoQueueIconNull = (themeAudioplayerActionsGotoqueueIcon) == (null);
                // read themeAudioplayerActionsPlaynowIcon == null
                playNowIconNull = (themeAudioplayerActionsPlaynowIcon) == (null);
                // read themeAudioplayerActionsPlaynextIcon == null
                playNextIconNull = (themeAudioplayerActionsPlaynextIcon) == (null);
            // Each icon check sets one of a pair of bits in the local copy of the flags: share
            // 0x20 when null, else 0x10; go to parent 0x8 or 0x4; add to queue 0x200 or 0x100; go
            // to queue 0x2000 or 0x1000; play now 0x800 or 0x400; play next 0x80 or 0x40.
            if((dirtyFlags & 0x3L) != 0) {
                if(shareUrlIconNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(gotoParentIconNull) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(addToQueueIconNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(gotoQueueIconNull) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(playNowIconNull) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(playNextIconNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
        }

        // Final icon for each button, either the theme drawable or a fallback; they stay null when
        // the pass skips rebinding, and then they are never applied.
        android.graphics.drawable.Drawable addToQueueTopDrawable = null;
        android.graphics.drawable.Drawable goToParentTopDrawable = null;
        android.graphics.drawable.Drawable playNextTopDrawable = null;
        android.graphics.drawable.Drawable goToQueueTopDrawable = null;
        android.graphics.drawable.Drawable shareTopDrawable = null;
        android.graphics.drawable.Drawable playNowTopDrawable = null;

        // Fallbacks are loaded through AppCompatResources with each button's own context. Go to
        // parent, play now and play next share the play_now drawable, add to queue uses
        // add_to_queue_black, go to queue uses queue_black and share uses audio_share.
        if ((dirtyFlags & 0x3L) != 0) {

                // read themeAudioplayerActionsShareurlIcon == null ? @drawable/audio_share : themeAudioplayerActionsShareurlIcon
                shareTopDrawable = shareUrlIconNull ? androidx.appcompat.content.res.AppCompatResources.getDrawable(share.getContext(), R.drawable.audio_share) : themeAudioplayerActionsShareurlIcon;
                // read themeAudioplayerActionsGotoparentIcon == null ? @drawable/play_now : themeAudioplayerActionsGotoparentIcon
                goToParentTopDrawable = gotoParentIconNull ? androidx.appcompat.content.res.AppCompatResources.getDrawable(goToParent.getContext(), R.drawable.play_now) : themeAudioplayerActionsGotoparentIcon;
                // read themeAudioplayerActionsAddtoqueueIcon == null ? @drawable/add_to_queue_black : themeAudioplayerActionsAddtoqueueIcon
                addToQueueTopDrawable = addToQueueIconNull ? androidx.appcompat.content.res.AppCompatResources.getDrawable(addToQueue.getContext(), R.drawable.add_to_queue_black) : themeAudioplayerActionsAddtoqueueIcon;
                // read themeAudioplayerActionsGotoqueueIcon == null ? @drawable/queue_black : themeAudioplayerActionsGotoqueueIcon
                goToQueueTopDrawable = gotoQueueIconNull ? androidx.appcompat.content.res.AppCompatResources.getDrawable(goToQueue.getContext(), R.drawable.queue_black) : themeAudioplayerActionsGotoqueueIcon;
                // read themeAudioplayerActionsPlaynowIcon == null ? @drawable/play_now : themeAudioplayerActionsPlaynowIcon
                playNowTopDrawable = playNowIconNull ? androidx.appcompat.content.res.AppCompatResources.getDrawable(playNow.getContext(), R.drawable.play_now) : themeAudioplayerActionsPlaynowIcon;
                // read themeAudioplayerActionsPlaynextIcon == null ? @drawable/play_now : themeAudioplayerActionsPlaynextIcon
                playNextTopDrawable = playNextIconNull ? androidx.appcompat.content.res.AppCompatResources.getDrawable(playNext.getContext(), R.drawable.play_now) : themeAudioplayerActionsPlaynextIcon;
        }
        // Every button gets the same text colour, font and background tint, and the text colour
        // doubles as the icon tint, so icons match their labels. Only the header icon, not the
        // buttons, is set straight from the theme with no fallback, so a null header icon clears
        // that image.
        if ((dirtyFlags & 0x3L) != 0) {

            // read theme.audioplayerActionsAddtoqueueIcon == null ? @drawable/add_to_queue_black : theme.audioplayerActionsAddtoqueueIcon
            this.addToQueue.setTextColor(themeAudioplayerActionsButtonTextcolor);
            // A null typeface from the theme is passed straight to setTypeface.
            this.addToQueue.setTypeface(themeAudioplayerActionsButtonFont);
            // convertColorToColorStateList wraps the single int colour into a ColorStateList, so
            // the same tint applies in every button state.
            this.addToQueue.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonTextcolor));
            // Receives the drawable chosen above, so a theme without this icon shows
            // add_to_queue_black rather than nothing.
            this.addToQueue.setIcon(addToQueueTopDrawable);
            // read theme.audioplayerActionsGotoparentIcon == null ? @drawable/play_now : theme.audioplayerActionsGotoparentIcon
            this.goToParent.setTextColor(themeAudioplayerActionsButtonTextcolor);
            this.goToParent.setTypeface(themeAudioplayerActionsButtonFont);
            this.goToParent.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonTextcolor));
            this.goToParent.setIcon(goToParentTopDrawable);
            // read theme.audioplayerActionsGotoqueueIcon == null ? @drawable/queue_black : theme.audioplayerActionsGotoqueueIcon
            this.goToQueue.setTextColor(themeAudioplayerActionsButtonTextcolor);
            this.goToQueue.setTypeface(themeAudioplayerActionsButtonFont);
            this.goToQueue.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonTextcolor));
            this.goToQueue.setIcon(goToQueueTopDrawable);
            // read theme.audioplayerActionsHeaderDurationTextcolor
            this.headerDuration.setTextColor(themeAudioplayerActionsHeaderDurationTextcolor);
            // read theme.audioplayerActionsHeaderDurationFontsize
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.headerDuration, themeAudioplayerActionsHeaderDurationFontsize);
            // read theme.audioplayerActionsHeaderDurationFont
            this.headerDuration.setTypeface(themeAudioplayerActionsHeaderDurationFont);
            // read theme.audioplayerActionsHeaderIcon
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.headerIcon, themeAudioplayerActionsHeaderIcon);
            // read theme.audioplayerActionsHeaderSubtitleTextcolor
            this.headerSubtitle.setTextColor(themeAudioplayerActionsHeaderSubtitleTextcolor);
            // read theme.audioplayerActionsHeaderSubtitleFontsize
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.headerSubtitle, themeAudioplayerActionsHeaderSubtitleFontsize);
            // read theme.audioplayerActionsHeaderSubtitleFont
            this.headerSubtitle.setTypeface(themeAudioplayerActionsHeaderSubtitleFont);
            // read theme.audioplayerActionsHeaderTitleTextcolor
            this.headerTitle.setTextColor(themeAudioplayerActionsHeaderTitleTextcolor);
            // read theme.audioplayerActionsHeaderTitleFontsize
            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.headerTitle, themeAudioplayerActionsHeaderTitleFontsize);
            // read theme.audioplayerActionsHeaderTitleFont
            this.headerTitle.setTypeface(themeAudioplayerActionsHeaderTitleFont);
            // read theme.audioplayerActionsBackgroundcolor
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(themeAudioplayerActionsBackgroundcolor));
            // read theme.audioplayerActionsPlaynextIcon == null ? @drawable/play_now : theme.audioplayerActionsPlaynextIcon
            this.playNext.setTextColor(themeAudioplayerActionsButtonTextcolor);
            // Play next is styled exactly like the other buttons; only its icon source differs.
            this.playNext.setTypeface(themeAudioplayerActionsButtonFont);
            this.playNext.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonTextcolor));
            this.playNext.setIcon(playNextTopDrawable);
            // read theme.audioplayerActionsPlaynowIcon == null ? @drawable/play_now : theme.audioplayerActionsPlaynowIcon
            this.playNow.setTextColor(themeAudioplayerActionsButtonTextcolor);
            this.playNow.setTypeface(themeAudioplayerActionsButtonFont);
            this.playNow.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonTextcolor));
            // With a null theme icon this is the play_now drawable, the same one used for play
            // next and go to parent.
            this.playNow.setIcon(playNowTopDrawable);
            // read theme.audioplayerActionsShareurlIcon == null ? @drawable/audio_share : theme.audioplayerActionsShareurlIcon
            this.share.setTextColor(themeAudioplayerActionsButtonTextcolor);
            this.share.setTypeface(themeAudioplayerActionsButtonFont);
            this.share.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonTextcolor));
            // With a null theme icon share shows audio_share, the only button with its own share
            // fallback.
            this.share.setIcon(shareTopDrawable);
            // View.setBackgroundTintList exists only from API 21, so on older devices the button
            // background colour is not applied, while text colour, font, icon and icon tint still
            // are.
            if(getBuildSdkInt() >= 21) {
                // read theme.audioplayerActionsButtonBackgroundcolor
                this.addToQueue.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonBackgroundcolor));
                // All six buttons use the same background colour, wrapped into a state list the
                // same way as the icon tint.
                this.goToParent.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonBackgroundcolor));
                this.goToQueue.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonBackgroundcolor));
                this.playNext.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonBackgroundcolor));
                this.playNow.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonBackgroundcolor));
                this.share.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerActionsButtonBackgroundcolor));
            }
        }
    }
    // dirty flag: 0x1L theme changed, 0x2L full rebind requested
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
