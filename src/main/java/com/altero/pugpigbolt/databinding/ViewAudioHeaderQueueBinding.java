/*
 * Holds the views of the view_audio_header_queue layout for Android data binding, with the theme
 * as its one bindable variable. Every inflate overload ends in ViewDataBinding.inflateInternal
 * with that layout id, and bind wraps a view that is already inflated. The overloads without a
 * component pass DataBindingUtil's default one. A concrete subclass fills the final view fields
 * through this constructor.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

@SuppressWarnings("unchecked")
public abstract class ViewAudioHeaderQueueBinding extends ViewDataBinding {
  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final MaterialButton clearAllButton;

  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final FrameLayout downloadToggle;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Kept for getTheme; writing it is left to the subclass's setTheme.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views arrive in name order, from checkIcon to title. Two ImageViews and two TextViews
   * share a type, so a caller passing them by position that swaps two of them still compiles but
   * binds the wrong view.
   */
  protected ViewAudioHeaderQueueBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView checkIcon, MaterialButton clearAllButton, ImageView downloadIcon,
      FrameLayout downloadToggle, View separator, TextView subtitle, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkIcon = checkIcon;
    this.clearAllButton = clearAllButton;
    this.downloadIcon = downloadIcon;
    this.downloadToggle = downloadToggle;
    this.separator = separator;
    this.subtitle = subtitle;
    this.title = title;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioHeaderQueueBinding>inflateInternal(inflater, R.layout.view_audio_header_queue, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the caller adds the root view itself.
   */
  @NonNull
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ViewAudioHeaderQueueBinding>inflateInternal(inflater, R.layout.view_audio_header_queue, null, false, component);
  }

  /**
   * Wraps a view already inflated from view_audio_header_queue and casts the result to this type.
   */
  public static ViewAudioHeaderQueueBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioHeaderQueueBinding bind(@NonNull View view, @Nullable Object component) {
    return (ViewAudioHeaderQueueBinding)bind(component, view, R.layout.view_audio_header_queue);
  }
}
