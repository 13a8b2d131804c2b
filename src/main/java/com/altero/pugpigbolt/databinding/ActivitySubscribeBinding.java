/*
 * Gives typed access to the activity_subscribe layout's views, plus a bindable BoltTheme. The
 * views are the title, subtitle and notes texts, the feature and option lists, the button toggle
 * group, the cancel and retry buttons, and the already-subscribed and retry-title texts. setTheme
 * is abstract, and getTheme returns whatever mTheme the implementing class stored. The inflate
 * overloads create the layout from a LayoutInflater and the bind overloads wrap an existing view.
 * The versions without a component forward DataBindingUtil's default component.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivitySubscribeBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton subscribeCancelbutton;

  @NonNull
  public final LinearLayout subscribeFeature;

  @NonNull
  public final TextView subscribeNotes;

  @NonNull
  public final TextView subscribeRetryTitle;

  @NonNull
  public final TextView subscribeSubtitle;

  @NonNull
  public final TextView subscribeTitle;

  @NonNull
  public final MaterialButtonToggleGroup subscribeToggle;

  @NonNull
  public final TextView subscribedAlready;

  @NonNull
  public final MaterialButton subscriptionFetchRetry;

  @NonNull
  public final LinearLayout subscriptionOptions;

  /**
   * Null until setTheme runs; getTheme exposes it to callers.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view argument is stored once in its matching final field, and the int is the count of
   * observed local fields passed to ViewDataBinding.
   */
  protected ActivitySubscribeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton subscribeCancelbutton, LinearLayout subscribeFeature, TextView subscribeNotes,
      TextView subscribeRetryTitle, TextView subscribeSubtitle, TextView subscribeTitle,
      MaterialButtonToggleGroup subscribeToggle, TextView subscribedAlready,
      MaterialButton subscriptionFetchRetry, LinearLayout subscriptionOptions) {
    super(_bindingComponent, _root, _localFieldCount);
    this.subscribeCancelbutton = subscribeCancelbutton;
    this.subscribeFeature = subscribeFeature;
    this.subscribeNotes = subscribeNotes;
    this.subscribeRetryTitle = subscribeRetryTitle;
    this.subscribeSubtitle = subscribeSubtitle;
    this.subscribeTitle = subscribeTitle;
    this.subscribeToggle = subscribeToggle;
    this.subscribedAlready = subscribedAlready;
    this.subscriptionFetchRetry = subscriptionFetchRetry;
    this.subscriptionOptions = subscriptionOptions;
  }

  /**
   * Implementations must store the theme in mTheme, because getTheme reads only that field.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // With attachToParent true the root is added to parent; otherwise parent only supplies layout
    // params.
    return ViewDataBinding.<ActivitySubscribeBinding>inflateInternal(inflater, R.layout.activity_subscribe, parent, attachToParent, component);
  }

  @NonNull
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent returns the root detached and without parent layout params.
    return ViewDataBinding.<ActivitySubscribeBinding>inflateInternal(inflater, R.layout.activity_subscribe, null, false, component);
  }

  public static ActivitySubscribeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySubscribeBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells bind which binding to make for view; the cast assumes it is this class.
    return (ActivitySubscribeBinding)bind(component, view, R.layout.activity_subscribe);
  }
}
