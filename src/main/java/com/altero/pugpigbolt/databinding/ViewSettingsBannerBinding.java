/*
 * Holds the six views of the settings banner layout and creates bindings for it. Unlike the audio
 * bindings it declares no theme or other variable, so nothing here writes values into these views.
 * The inflate and bind methods all resolve to R.layout.view_settings_banner through the
 * ViewDataBinding helpers.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.R;

/**
 * Every view field is final and set once in the constructor.
 */
public abstract class ViewSettingsBannerBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton settingsBannercellActionbutton;

  @NonNull
  public final TextView settingsBannercellBody;

  @NonNull
  public final ImageView settingsBannercellImage;

  @NonNull
  public final TextView settingsBannercellSubtitle;

  @NonNull
  public final TextView settingsBannercellTitle;

  @NonNull
  public final LinearLayout titleContainer;

  /**
   * The subclass passes views in this exact order; body, subtitle and title are all TextViews, so
   * swapping two still compiles but attaches the wrong views.
   */
  protected ViewSettingsBannerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton settingsBannercellActionbutton, TextView settingsBannercellBody,
      ImageView settingsBannercellImage, TextView settingsBannercellSubtitle,
      TextView settingsBannercellTitle, LinearLayout titleContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.settingsBannercellActionbutton = settingsBannercellActionbutton;
    this.settingsBannercellBody = settingsBannercellBody;
    this.settingsBannercellImage = settingsBannercellImage;
    this.settingsBannercellSubtitle = settingsBannercellSubtitle;
    this.settingsBannercellTitle = settingsBannercellTitle;
    this.titleContainer = titleContainer;
  }

  @NonNull
  public static ViewSettingsBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSettingsBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the new view is not added
    // to it.
    return ViewDataBinding.<ViewSettingsBannerBinding>inflateInternal(inflater, R.layout.view_settings_banner, root, attachToRoot, component);
  }

  @NonNull
  public static ViewSettingsBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSettingsBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the view is neither attached nor given parent layout parameters.
    return ViewDataBinding.<ViewSettingsBannerBinding>inflateInternal(inflater, R.layout.view_settings_banner, null, false, component);
  }

  public static ViewSettingsBannerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewSettingsBannerBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from this layout; the cast holds because the layout id selects
    // this binding class.
    return (ViewSettingsBannerBinding)bind(component, view, R.layout.view_settings_banner);
  }
}
