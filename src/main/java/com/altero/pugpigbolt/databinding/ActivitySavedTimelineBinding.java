/*
 * Gives typed access to five views of the activity_saved_timeline layout, plus one bindable
 * BoltTheme variable. The views are the toolbar, the webview parent, the timeline container, the
 * mini audio player slot and the video background. The abstract setTheme is left to the concrete
 * binding, which stores the theme and schedules a rebind; getTheme only returns that stored field.
 * The inflate overloads build the layout from a LayoutInflater and the bind overloads wrap an
 * existing view, with the component-less versions forwarding DataBindingUtil's default component.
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
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivitySavedTimelineBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final FrameLayout timelineContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final LinearLayout webviewParent;

  /**
   * Stays null until setTheme runs; while it is null, the toolbar colours fall back to 0.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivitySavedTimelineBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout miniAudioPlayer, FrameLayout timelineContainer, MaterialToolbar toolbar,
      FrameLayout videoBackground, LinearLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.miniAudioPlayer = miniAudioPlayer;
    this.timelineContainer = timelineContainer;
    this.toolbar = toolbar;
    this.videoBackground = videoBackground;
    this.webviewParent = webviewParent;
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
  public static ActivitySavedTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySavedTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ActivitySavedTimelineBinding>inflateInternal(inflater, R.layout.activity_saved_timeline, parent, attachToParent, component);
  }

  @NonNull
  public static ActivitySavedTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySavedTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attach set to false gives a detached root that the caller must place
    // itself.
    return ViewDataBinding.<ActivitySavedTimelineBinding>inflateInternal(inflater, R.layout.activity_saved_timeline, null, false, component);
  }

  public static ActivitySavedTimelineBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySavedTimelineBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects which binding is built for view; the cast assumes the binding is of
    // this class.
    return (ActivitySavedTimelineBinding)bind(component, view, R.layout.activity_saved_timeline);
  }
}
