/*
 * Exposes the thirteen views of the fragment_audio_actions layout, namely a header with an icon,
 * title, subtitle and duration plus a row of action buttons, as typed final fields, and holds one
 * bindable theme value. Callers obtain an instance by inflating the layout through the static
 * inflate overloads or by wrapping an inflated root view with bind. The overloads without a
 * component forward DataBindingUtil's default component to the deprecated overloads that take one,
 * so every path reaches the same library call with the layout id. setTheme is left to a subclass;
 * the constructor only stores the views passed in, so each field keeps the same view for the life
 * of the binding.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentAudioActionsBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton addToQueue;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final MaterialButton goToParent;

  @NonNull
  public final MaterialButton goToQueue;

  @NonNull
  public final ConstraintLayout headerContainer;

  @NonNull
  public final TextView headerDuration;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final FrameLayout headerIconFrame;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final MaterialButton playNext;

  @NonNull
  public final MaterialButton playNow;

  @NonNull
  public final MaterialButton share;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * The thirteen views arrive in alphabetical parameter order, not layout order; a subclass must
   * pass them in exactly this order or the fields point at the wrong views.
   */
  protected FragmentAudioActionsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton addToQueue, LinearLayout buttonLayout, MaterialButton goToParent,
      MaterialButton goToQueue, ConstraintLayout headerContainer, TextView headerDuration,
      ImageView headerIcon, FrameLayout headerIconFrame, TextView headerSubtitle,
      TextView headerTitle, MaterialButton playNext, MaterialButton playNow, MaterialButton share) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addToQueue = addToQueue;
    this.buttonLayout = buttonLayout;
    this.goToParent = goToParent;
    this.goToQueue = goToQueue;
    this.headerContainer = headerContainer;
    this.headerDuration = headerDuration;
    this.headerIcon = headerIcon;
    this.headerIconFrame = headerIconFrame;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.playNext = playNext;
    this.playNow = playNow;
    this.share = share;
  }

  /**
   * A subclass stores the theme and decides how it reaches the views.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component so that any app-wide component set through DataBindingUtil is
    // also used here.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false the parent only lends layout parameters, and the caller adds
    // getRoot() to the hierarchy itself.
    return ViewDataBinding.<FragmentAudioActionsBinding>inflateInternal(inflater, R.layout.fragment_audio_actions, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the root has no container layout parameters and is not attached
    // anywhere.
    return ViewDataBinding.<FragmentAudioActionsBinding>inflateInternal(inflater, R.layout.fragment_audio_actions, null, false, component);
  }

  public static FragmentAudioActionsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAudioActionsBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated fragment_audio_actions layout, since the lookup is
    // keyed on that layout id.
    return (FragmentAudioActionsBinding)bind(component, view, R.layout.fragment_audio_actions);
  }
}
