/*
 * Abstract data binding for the analytics consent layout. It holds that layout's views as final
 * fields plus a bindable theme, and leaves setTheme to a subclass that applies the theme to those
 * views. The static inflate overloads build a new view tree from the layout, and the bind
 * overloads attach to a tree that already exists. Overloads without a component pass
 * DataBindingUtil's default component.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

@SuppressWarnings("unchecked")
public abstract class ActivityAnalyticsConsentBinding extends ViewDataBinding {
  @NonNull
  public final TextView analyticsConsentBody;

  @NonNull
  public final LinearLayout analyticsConsentButtons;

  @NonNull
  public final ImageView analyticsConsentImage;

  @NonNull
  public final TextView analyticsConsentTitle;

  @NonNull
  public final MaterialButton trackingConfirm;

  @NonNull
  public final SwitchMaterial trackingToggle;

  /**
   * Null until setTheme is called; getTheme returns the value that was last set.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivityAnalyticsConsentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView analyticsConsentBody, LinearLayout analyticsConsentButtons,
      ImageView analyticsConsentImage, TextView analyticsConsentTitle,
      MaterialButton trackingConfirm, SwitchMaterial trackingToggle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.analyticsConsentBody = analyticsConsentBody;
    this.analyticsConsentButtons = analyticsConsentButtons;
    this.analyticsConsentImage = analyticsConsentImage;
    this.analyticsConsentTitle = analyticsConsentTitle;
    this.trackingConfirm = trackingConfirm;
    this.trackingToggle = trackingToggle;
  }

  /**
   * The subclass in this package stores the theme and schedules a rebind instead of styling the
   * views right away.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * With attachToRoot false, root only supplies layout parameters, and the returned binding's root
   * is not added to it.
   */
  @NonNull
  public static ActivityAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAnalyticsConsentBinding>inflateInternal(inflater, R.layout.activity_analytics_consent, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attaching, so the caller adds getRoot() to a container.
   */
  @NonNull
  public static ActivityAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityAnalyticsConsentBinding>inflateInternal(inflater, R.layout.activity_analytics_consent, null, false, component);
  }

  /**
   * Binds a view tree already inflated from the analytics consent layout instead of inflating a
   * new one.
   */
  public static ActivityAnalyticsConsentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAnalyticsConsentBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityAnalyticsConsentBinding)bind(component, view, R.layout.activity_analytics_consent);
  }
}
