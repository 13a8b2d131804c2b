/*
 * Gives typed access to the two views of the activity_onboarding layout, a ViewPager2 and a
 * TabLayout, held as final fields that are set once in the constructor. The static inflate
 * overloads build the layout from a LayoutInflater, and the bind overloads wrap a view that
 * already exists. The overloads that take no component pass DataBindingUtil's default component on
 * to the overloads that do.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.R;

public abstract class ActivityOnboardingBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager2 onboardingpager;

  @NonNull
  public final TabLayout tabDots;

  /**
   * The int is handed to ViewDataBinding as the number of observed local fields;
   * ActivityOnboardingBindingImpl passes 0 because its layout has no variables.
   */
  protected ActivityOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager2 onboardingpager, TabLayout tabDots) {
    super(_bindingComponent, _root, _localFieldCount);
    this.onboardingpager = onboardingpager;
    this.tabDots = tabDots;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // The layout id decides what is inflated, and the cast holds only if the binding made for that
    // id is this type.
    return ViewDataBinding.<ActivityOnboardingBinding>inflateInternal(inflater, R.layout.activity_onboarding, parent, attachToParent, component);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToParent false returns the root detached, so the caller has to
    // place it, for example with setContentView.
    return ViewDataBinding.<ActivityOnboardingBinding>inflateInternal(inflater, R.layout.activity_onboarding, null, false, component);
  }

  public static ActivityOnboardingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityOnboardingBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells the lookup which binding to build for view.
    return (ActivityOnboardingBinding)bind(component, view, R.layout.activity_onboarding);
  }
}
