/*
 * Exposes the views of the activity_tabcontainer layout as typed final fields and holds one
 * bindable theme value that a subclass applies to those views. Callers get an instance either by
 * inflating the layout through the static inflate overloads or by wrapping an already inflated
 * root view with bind. The overloads without a component pass DataBindingUtil's default component
 * on to the deprecated overloads that take one, so both paths end in the same library call. The
 * constructor only stores the views it is handed, so each field keeps the same view for the life
 * of the binding.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityTabcontainerBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout contentview;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final BottomNavigationView navigationbar;

  @NonNull
  public final LinearLayout outerFrame;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks; the view arguments
   * must arrive in this parameter order, which is not the order the views appear in the layout.
   */
  protected ActivityTabcontainerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout contentview, FrameLayout miniAudioPlayer, BottomNavigationView navigationbar,
      LinearLayout outerFrame, MaterialToolbar toolbar, FrameLayout toolbarCustomView,
      FrameLayout toolbarFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentview = contentview;
    this.miniAudioPlayer = miniAudioPlayer;
    this.navigationbar = navigationbar;
    this.outerFrame = outerFrame;
    this.toolbar = toolbar;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
  }

  /**
   * The subclass stores the theme, marks it dirty and schedules a rebind, so the views change only
   * when bindings next execute, not during this call.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityTabcontainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component, so any component set through DataBindingUtil also
    // applies here.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityTabcontainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false the root ViewGroup only supplies layout parameters, and the caller
    // must add getRoot() to a parent itself.
    return ViewDataBinding.<ActivityTabcontainerBinding>inflateInternal(inflater, R.layout.activity_tabcontainer, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityTabcontainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityTabcontainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent the inflated root gets no layout parameters from a container and is left
    // unattached.
    return ViewDataBinding.<ActivityTabcontainerBinding>inflateInternal(inflater, R.layout.activity_tabcontainer, null, false, component);
  }

  public static ActivityTabcontainerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityTabcontainerBinding bind(@NonNull View view, @Nullable Object component) {
    // The view passed in should be the root of an inflated activity_tabcontainer layout, since the
    // lookup is keyed on that layout id.
    return (ActivityTabcontainerBinding)bind(component, view, R.layout.activity_tabcontainer);
  }
}
