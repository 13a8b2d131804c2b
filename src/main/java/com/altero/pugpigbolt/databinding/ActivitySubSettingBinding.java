/*
 * Gives typed access to the activity_sub_setting layout's constraint container, mini audio player
 * slot, scroll container and toolbar, plus a bindable BoltTheme. setTheme is abstract; the
 * concrete binding stores the value in mTheme, which getTheme returns. The inflate overloads
 * create the layout from a LayoutInflater and the bind overloads wrap an existing view. The
 * component-less overloads pass DataBindingUtil's default component along.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivitySubSettingBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final LinearLayout scrollContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Null until setTheme runs; while it is null, the concrete binding applies colour 0 to the
   * scroll background and to the toolbar.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivitySubSettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout container, FrameLayout miniAudioPlayer, LinearLayout scrollContainer,
      MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.miniAudioPlayer = miniAudioPlayer;
    this.scrollContainer = scrollContainer;
    this.toolbar = toolbar;
  }

  /**
   * Implementations must also store the theme in mTheme, because getTheme reads only that field.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root and receives it only when attachToParent is
    // true.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ActivitySubSettingBinding>inflateInternal(inflater, R.layout.activity_sub_setting, parent, attachToParent, component);
  }

  @NonNull
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attach set to false returns the root detached.
    return ViewDataBinding.<ActivitySubSettingBinding>inflateInternal(inflater, R.layout.activity_sub_setting, null, false, component);
  }

  public static ActivitySubSettingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySubSettingBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects which binding is built for view; the cast relies on it being this
    // layout's binding.
    return (ActivitySubSettingBinding)bind(component, view, R.layout.activity_sub_setting);
  }
}
