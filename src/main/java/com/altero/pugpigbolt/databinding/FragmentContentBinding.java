/*
 * Holds typed references to the views of the fragment_content layout and a bindable theme, and
 * offers static factories that either inflate that layout or bind a view already inflated from it.
 * Each factory without a component argument delegates to its component-taking overload with the
 * default data binding component, and a concrete subclass supplies setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

@SuppressWarnings("unchecked")
public abstract class FragmentContentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout advertContainer;

  /**
   * This is a ViewStubProxy rather than a view: the content view exists only after the stub has
   * been inflated, so callers reach it through the proxy.
   */
  @NonNull
  public final ViewStubProxy contentContainer;

  @NonNull
  public final View loadingMask;

  @NonNull
  public final FrameLayout paywallBannerContainer;

  @NonNull
  public final FrameLayout paywallContainer;

  @NonNull
  public final Space spacer;

  @Bindable
  protected BoltTheme mTheme;

  protected FragmentContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout advertContainer, ViewStubProxy contentContainer, View loadingMask,
      FrameLayout paywallBannerContainer, FrameLayout paywallContainer, Space spacer) {
    // The view arguments arrive already cast from the mapped layout; _localFieldCount tells the
    // base class how many fields it observes.
    super(_bindingComponent, _root, _localFieldCount);
    this.advertContainer = advertContainer;
    this.contentContainer = contentContainer;
    this.loadingMask = loadingMask;
    this.paywallBannerContainer = paywallBannerContainer;
    this.paywallContainer = paywallContainer;
    this.spacer = spacer;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root may be null; attachToRoot decides whether the inflated tree is added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentContentBinding>inflateInternal(inflater, R.layout.fragment_content, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller has to place the returned root
    // view itself.
    return ViewDataBinding.<FragmentContentBinding>inflateInternal(inflater, R.layout.fragment_content, null, false, component);
  }

  public static FragmentContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentContentBinding bind(@NonNull View view, @Nullable Object component) {
    // The library's bind returns a general binding for the layout id, and the cast relies on the
    // view having been inflated from fragment_content.
    return (FragmentContentBinding)bind(component, view, R.layout.fragment_content);
  }
}
