/*
 * Declares typed handles for the timeline group layout's five views, including two tab bars, and
 * its theme variable. It also provides static ways to inflate that layout or attach to an existing
 * view. Overloads without a component supply DataBindingUtil's default component and forward to
 * the deprecated overloads. Those call ViewDataBinding.inflateInternal, or bind, with
 * R.layout.fragment_timelinegroup. The concrete subclass finds the views and implements setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
public abstract class FragmentTimelinegroupBinding extends ViewDataBinding {
  @NonNull
  public final View loadingMask;

  @NonNull
  public final TabLayout sectionTabbar;

  @NonNull
  public final TabLayout tabbar;

  @NonNull
  public final View timelinegroupError;

  @NonNull
  public final ViewPager2 viewpager;

  /**
   * Current theme, set by the subclass's setTheme and read back by getTheme.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views arrive already located and are stored once in final fields; the parameter order here
   * fixes which view each field receives.
   */
  protected FragmentTimelinegroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View loadingMask, TabLayout sectionTabbar, TabLayout tabbar, View timelinegroupError,
      ViewPager2 viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingMask = loadingMask;
    this.sectionTabbar = sectionTabbar;
    this.tabbar = tabbar;
    this.timelinegroupError = timelinegroupError;
    this.viewpager = viewpager;
  }

  /**
   * Abstract so the concrete binding controls how a new theme reaches the views.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot decides whether the inflated layout is added to root or only sized against it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentTimelinegroupBinding>inflateInternal(inflater, R.layout.fragment_timelinegroup, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment: returns a standalone view tree.
    return ViewDataBinding.<FragmentTimelinegroupBinding>inflateInternal(inflater, R.layout.fragment_timelinegroup, null, false, component);
  }

  public static FragmentTimelinegroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTimelinegroupBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from fragment_timelinegroup.
    return (FragmentTimelinegroupBinding)bind(component, view, R.layout.fragment_timelinegroup);
  }
}
