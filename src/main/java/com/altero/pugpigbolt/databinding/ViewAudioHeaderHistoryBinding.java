/*
 * Declares typed handles for the audio history header layout's separator view and title TextView,
 * plus a theme variable set by a concrete subclass. It also provides static ways to inflate
 * view_audio_header_history or attach to an existing view. Overloads without a component supply
 * DataBindingUtil's default component and forward to the deprecated overloads. Those call
 * ViewDataBinding.inflateInternal or bind.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

@SuppressWarnings("unchecked")
public abstract class ViewAudioHeaderHistoryBinding extends ViewDataBinding {
  @NonNull
  public final View headerSeparator;

  @NonNull
  public final TextView headerTitle;

  /**
   * Current theme, written by the subclass's setTheme and returned by getTheme.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The separator and title are passed in already located and stored once in final fields.
   */
  protected ViewAudioHeaderHistoryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View headerSeparator, TextView headerTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.headerSeparator = headerSeparator;
    this.headerTitle = headerTitle;
  }

  /**
   * Abstract so the concrete binding decides how the theme styles the separator and title.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioHeaderHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot chooses whether the header is added to root or returned unattached.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioHeaderHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioHeaderHistoryBinding>inflateInternal(inflater, R.layout.view_audio_header_history, root, attachToRoot, component);
  }

  @NonNull
  public static ViewAudioHeaderHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioHeaderHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment: the header is returned as a standalone view.
    return ViewDataBinding.<ViewAudioHeaderHistoryBinding>inflateInternal(inflater, R.layout.view_audio_header_history, null, false, component);
  }

  public static ViewAudioHeaderHistoryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioHeaderHistoryBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from view_audio_header_history.
    return (ViewAudioHeaderHistoryBinding)bind(component, view, R.layout.view_audio_header_history);
  }
}
