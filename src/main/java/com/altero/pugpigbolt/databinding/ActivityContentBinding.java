/*
 * Exposes references to the views of the content screen layout activity_content, together with a
 * bindable BoltTheme. Static factories build the binding either by inflating that layout or by
 * binding a view already inflated from it. Each factory ends in a ViewDataBinding helper given
 * R.layout.activity_content, and those without a component pass
 * DataBindingUtil.getDefaultComponent(). The concrete subclass supplies setTheme and fills the
 * view fields through the constructor.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.CrossFadingRippleImageView;

public abstract class ActivityContentBinding extends ViewDataBinding {
  @NonNull
  public final CrossFadingRippleImageView alternateButton;

  @NonNull
  public final AppBarLayout appbar;

  /**
   * Typed as a plain View, so callers get only View methods on it unless they cast.
   */
  @NonNull
  public final View contentError;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final ViewPager2 viewpager;

  /**
   * Set by the subclass's setTheme and returned by getTheme. It is null until set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Parameters follow field-name order, and the subclass casts each mapped slot to the matching
   * type. The two FrameLayout parameters, miniAudioPlayer and videoBackground, must not be
   * swapped, since the types alone would still compile.
   */
  protected ActivityContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CrossFadingRippleImageView alternateButton, AppBarLayout appbar, View contentError,
      FrameLayout miniAudioPlayer, MaterialToolbar toolbar, FrameLayout videoBackground,
      ViewPager2 viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alternateButton = alternateButton;
    this.appbar = appbar;
    this.contentError = contentError;
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
    this.videoBackground = videoBackground;
    this.viewpager = viewpager;
  }

  /**
   * Abstract, so the concrete binding decides whether a new theme marks views dirty.
   */
  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityContentBinding>inflateInternal(inflater, R.layout.activity_content, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attach, so the caller must place the returned root view itself.
    return ViewDataBinding.<ActivityContentBinding>inflateInternal(inflater, R.layout.activity_content, null, false, component);
  }

  @NonNull
  public static ActivityContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityContentBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result, so the view must come from activity_content.
    return ((ActivityContentBinding)bind(component, view, R.layout.activity_content));
  }
}
