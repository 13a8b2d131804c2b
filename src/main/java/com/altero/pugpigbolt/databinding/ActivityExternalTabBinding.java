/*
 * Exposes the external-tab layout's views as typed fields, along with static ways to get a binding
 * by inflating the layout or by attaching to a view that already exists. Each inflate and bind
 * overload ends in a library call that names activity_external_tab, and the shorter forms supply
 * the default binding component. The theme lives in a bindable field whose setter is left to the
 * concrete subclass.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityExternalTabBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  /**
   * Written by the subclass's setTheme; getTheme returns it as is, so it is null until a theme is
   * set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views arrive already found and cast by the subclass; this constructor only stores them.
   */
  protected ActivityExternalTabBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, FrameLayout miniAudioPlayer, MaterialToolbar toolbar,
      FrameLayout toolbarCustomView, FrameLayout toolbarFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
  }

  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component so that callers need not supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
   */
  @Deprecated
  @NonNull
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // With attachToRoot false the new root is not added to root, which then serves only to size
    // its layout params.
    return ViewDataBinding.<ActivityExternalTabBinding>inflateInternal(inflater, R.layout.activity_external_tab, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so this path goes through the overload that inflates with a null parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #inflate(LayoutInflater)}.
   */
  @Deprecated
  @NonNull
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Null parent and false, so the inflated root comes back detached from any view group.
    return ViewDataBinding.<ActivityExternalTabBinding>inflateInternal(inflater, R.layout.activity_external_tab, null, false, bindingComponent);
  }

  @NonNull
  public static ActivityExternalTabBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #bind(View)}.
   */
  @Deprecated
  @NonNull
  public static ActivityExternalTabBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // Returns the binding for a view inflated from activity_external_tab; the cast assumes the
    // library returns this layout's binding class.
    return (ActivityExternalTabBinding)bind(bindingComponent, view, R.layout.activity_external_tab);
  }
}
