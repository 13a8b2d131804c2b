/*
 * Gives typed access to the twelve views of the settings layout activity_custom_settings and holds
 * a bindable BoltTheme. Static factories create the binding either by inflating that layout or by
 * binding a view already inflated from it. Each factory ends in a ViewDataBinding helper given
 * R.layout.activity_custom_settings, and the overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). The concrete subclass fills the view fields through the
 * constructor and supplies setTheme, while getTheme returns the stored field.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityCustomSettingsBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton adDebugModeButton;

  /**
   * A plain EditText, unlike logLevel. logLevel is a TextInputLayout container whose text sits in
   * the edit field it wraps, reached through getEditText().
   */
  @NonNull
  public final EditText adminCodeInput;

  @NonNull
  public final MaterialButton clearCache;

  /**
   * A SwitchMaterial, so it carries a checked state rather than only click events like the
   * buttons.
   */
  @NonNull
  public final SwitchMaterial configurationMode;

  @NonNull
  public final MaterialButton consentResetButton;

  @NonNull
  public final MaterialButton forceBackgroundDownload;

  @NonNull
  public final MaterialButton forceCrash;

  @NonNull
  public final TextInputLayout logLevel;

  /**
   * Same name and type as the frame in ActivityContentBinding, but each binding holds its own
   * instance from its own layout.
   */
  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final MaterialButton pushIdentifierButton;

  @NonNull
  public final MaterialButton testNotification;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Written by the subclass's setTheme and returned by getTheme. It is null until a theme is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The twelve views come in field-name order after the base arguments. Seven of them are
   * MaterialButton, so swapping two of those still compiles but points a field at the wrong
   * button.
   */
  protected ActivityCustomSettingsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialButton adDebugModeButton, EditText adminCodeInput,
      MaterialButton clearCache, SwitchMaterial configurationMode,
      MaterialButton consentResetButton, MaterialButton forceBackgroundDownload,
      MaterialButton forceCrash, TextInputLayout logLevel, FrameLayout miniAudioPlayer,
      MaterialButton pushIdentifierButton, MaterialButton testNotification,
      MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adDebugModeButton = adDebugModeButton;
    this.adminCodeInput = adminCodeInput;
    this.clearCache = clearCache;
    this.configurationMode = configurationMode;
    this.consentResetButton = consentResetButton;
    this.forceBackgroundDownload = forceBackgroundDownload;
    this.forceCrash = forceCrash;
    this.logLevel = logLevel;
    this.miniAudioPlayer = miniAudioPlayer;
    this.pushIdentifierButton = pushIdentifierButton;
    this.testNotification = testNotification;
    this.toolbar = toolbar;
  }

  /**
   * Abstract, so the concrete binding decides what a new theme triggers.
   */
  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Returns the typed binding by passing the layout id along with the caller's parent and attach
    // flag.
    return ViewDataBinding.<ActivityCustomSettingsBinding>inflateInternal(inflater, R.layout.activity_custom_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the returned root to a
    // hierarchy.
    return ViewDataBinding.<ActivityCustomSettingsBinding>inflateInternal(inflater, R.layout.activity_custom_settings, null, false, component);
  }

  @NonNull
  public static ActivityCustomSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCustomSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must have been inflated from activity_custom_settings, since the result is cast to
    // this type.
    return ((ActivityCustomSettingsBinding)bind(component, view, R.layout.activity_custom_settings));
  }
}
