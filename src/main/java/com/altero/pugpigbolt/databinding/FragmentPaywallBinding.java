/*
 * Holds typed references to the paywall's background frame, texts and three Material buttons in
 * the fragment_paywall layout, along with a bindable theme. Static factories inflate that layout
 * or bind an existing view from it. Overloads without a component delegate with the default data
 * binding component, and a concrete subclass implements setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

@SuppressWarnings("unchecked")
public abstract class FragmentPaywallBinding extends ViewDataBinding {
  @NonNull
  public final TextView paywallAlreadySubscribed;

  /**
   * Exposed as a FrameLayout, so callers can place child views in the paywall background.
   */
  @NonNull
  public final FrameLayout paywallBackground;

  @NonNull
  public final MaterialButton paywallCancelButton;

  @NonNull
  public final TextView paywallIntroduction;

  @NonNull
  public final TextView paywallMessage;

  @NonNull
  public final MaterialButton paywallPurchaseButton;

  @NonNull
  public final MaterialButton paywallSubscribeButton;

  @Bindable
  protected BoltTheme mTheme;

  protected FragmentPaywallBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView paywallAlreadySubscribed, FrameLayout paywallBackground,
      MaterialButton paywallCancelButton, TextView paywallIntroduction, TextView paywallMessage,
      MaterialButton paywallPurchaseButton, MaterialButton paywallSubscribeButton) {
    // All seven views are passed in already resolved and cast from the mapped layout, so the
    // fields are final and set exactly once here.
    super(_bindingComponent, _root, _localFieldCount);
    this.paywallAlreadySubscribed = paywallAlreadySubscribed;
    this.paywallBackground = paywallBackground;
    this.paywallCancelButton = paywallCancelButton;
    this.paywallIntroduction = paywallIntroduction;
    this.paywallMessage = paywallMessage;
    this.paywallPurchaseButton = paywallPurchaseButton;
    this.paywallSubscribeButton = paywallSubscribeButton;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root may be null; attachToRoot decides whether the inflated paywall is added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // This deprecated overload takes the component explicitly; the one above it fills in the
    // default component.
    return ViewDataBinding.<FragmentPaywallBinding>inflateInternal(inflater, R.layout.fragment_paywall, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent or attaching, so the caller must put the returned root into a
    // container.
    return ViewDataBinding.<FragmentPaywallBinding>inflateInternal(inflater, R.layout.fragment_paywall, null, false, component);
  }

  public static FragmentPaywallBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPaywallBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from fragment_paywall, which is the layout
    // id given to bind.
    return (FragmentPaywallBinding)bind(component, view, R.layout.fragment_paywall);
  }
}
