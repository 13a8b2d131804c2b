/*
 * Exposes the log layout's web view and toolbar as typed fields, with static inflate and bind
 * entry points. Each entry point goes through the library using activity_log, and the short forms
 * supply the default binding component. The bindable theme field is set through an abstract setter
 * that the subclass implements.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityLogBinding extends ViewDataBinding {
  @NonNull
  public final WebView logText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Assigned by the subclass's setTheme and returned by getTheme; it is null until set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Receives views the subclass has already found and cast, and stores them.
   */
  protected ActivityLogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      WebView logText, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.logText = logText;
    this.toolbar = toolbar;
  }

  /**
   * The subclass's implementation marks the theme dirty and schedules a rebind that recolours the
   * toolbar.
   */
  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
   */
  @Deprecated
  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // If attachToRoot is false, root is used only for layout params and the view is not added to
    // it.
    return ViewDataBinding.<ActivityLogBinding>inflateInternal(inflater, R.layout.activity_log, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with the default component and no parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #inflate(LayoutInflater)}.
   */
  @Deprecated
  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Inflates with no parent, so the root is returned detached.
    return ViewDataBinding.<ActivityLogBinding>inflateInternal(inflater, R.layout.activity_log, null, false, bindingComponent);
  }

  @NonNull
  public static ActivityLogBinding bind(@NonNull View view) {
    // Delegates with the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #bind(View)}.
   */
  @Deprecated
  @NonNull
  public static ActivityLogBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // Returns the binding for a view inflated from activity_log; the cast assumes the library
    // returns this layout's binding class.
    return (ActivityLogBinding)bind(bindingComponent, view, R.layout.activity_log);
  }
}
