/*
 * Holds the views of the now-playing header layout and its theme variable, and creates bindings
 * for that layout. The inflate and bind methods pass R.layout.view_audio_now_playing to the
 * ViewDataBinding helpers, which return the concrete binding for that layout. The theme is applied
 * to the views by the concrete subclass through setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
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

/**
 * Every view field is final and set once by the constructor, so the references stay fixed for the
 * life of the binding.
 */
public abstract class ViewAudioNowPlayingBinding extends ViewDataBinding {
  @NonNull
  public final TextView heading;

  @NonNull
  public final ImageView image;

  @NonNull
  public final Space imageSpace;

  @NonNull
  public final TextView playingNothingMessage;

  @NonNull
  public final ConstraintLayout playingNow;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final LinearLayout subtitleContainer;

  @NonNull
  public final Space subtitleSpace;

  @NonNull
  public final TextView title;

  @NonNull
  public final FrameLayout titleContainer;

  @NonNull
  public final MaterialButton url;

  @NonNull
  public final FrameLayout urlContainer;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Parameter order is fixed: the subclass passes views by position, so reordering these would
   * attach views to the wrong fields.
   */
  protected ViewAudioNowPlayingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView heading, ImageView image, Space imageSpace, TextView playingNothingMessage,
      ConstraintLayout playingNow, TextView subtitle, LinearLayout subtitleContainer,
      Space subtitleSpace, TextView title, FrameLayout titleContainer, MaterialButton url,
      FrameLayout urlContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.heading = heading;
    this.image = image;
    this.imageSpace = imageSpace;
    this.playingNothingMessage = playingNothingMessage;
    this.playingNow = playingNow;
    this.subtitle = subtitle;
    this.subtitleContainer = subtitleContainer;
    this.subtitleSpace = subtitleSpace;
    this.title = title;
    this.titleContainer = titleContainer;
    this.url = url;
    this.urlContainer = urlContainer;
  }

  /**
   * The subclass in this package stores the theme, sets its dirty bit and requests a rebind so the
   * views pick up its values.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioNowPlayingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioNowPlayingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the new view is not added
    // to it.
    return ViewDataBinding.<ViewAudioNowPlayingBinding>inflateInternal(inflater, R.layout.view_audio_now_playing, root, attachToRoot, component);
  }

  @NonNull
  public static ViewAudioNowPlayingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioNowPlayingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the new view is neither attached nor given parent layout parameters.
    return ViewDataBinding.<ViewAudioNowPlayingBinding>inflateInternal(inflater, R.layout.view_audio_now_playing, null, false, component);
  }

  public static ViewAudioNowPlayingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioNowPlayingBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from this layout instead of inflating a new one; the cast
    // holds because the layout id selects this binding type.
    return (ViewAudioNowPlayingBinding)bind(component, view, R.layout.view_audio_now_playing);
  }
}
