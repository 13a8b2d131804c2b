/*
 * Declares typed handles for the storefront group layout's five views and its theme variable, plus
 * static ways to inflate that layout or attach to an existing view. The overloads without a
 * component fill in DataBindingUtil's default component and forward to the deprecated overloads.
 * Those pass R.layout.fragment_storefrontgroup to ViewDataBinding.inflateInternal, or to bind for
 * an existing view. A concrete subclass locates the views and decides what setTheme does.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

@SuppressWarnings("unchecked")
public abstract class FragmentStorefrontgroupBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final View loadingMask;

  @NonNull
  public final View storefrontgroupError;

  @NonNull
  public final TabLayout tabbar;

  @NonNull
  public final ViewPager2 viewpager;

  /**
   * Holds the current theme; written by the subclass's setTheme and returned unchanged by
   * getTheme.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views arrive already located by the subclass; the fields are final, so they are assigned
   * once here.
   */
  protected FragmentStorefrontgroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, View loadingMask, View storefrontgroupError, TabLayout tabbar,
      ViewPager2 viewpager) {
    // _localFieldCount tells the base class how many observable fields this binding watches.
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.loadingMask = loadingMask;
    this.storefrontgroupError = storefrontgroupError;
    this.tabbar = tabbar;
    this.viewpager = viewpager;
  }

  /**
   * Left abstract so the concrete binding decides whether a new theme triggers a view refresh.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated layout is added to root; with a null root it is returned
    // detached.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentStorefrontgroupBinding>inflateInternal(inflater, R.layout.fragment_storefrontgroup, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the result is a standalone view tree.
    return ViewDataBinding.<FragmentStorefrontgroupBinding>inflateInternal(inflater, R.layout.fragment_storefrontgroup, null, false, component);
  }

  public static FragmentStorefrontgroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentStorefrontgroupBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from fragment_storefrontgroup.
    return (FragmentStorefrontgroupBinding)bind(component, view, R.layout.fragment_storefrontgroup);
  }
}
