/*
 * Abstract binding for the audio controls layout. It holds final references to the playback, track
 * and skip buttons, the download indicators, the seek slider and the time labels, plus a bindable
 * theme. The static inflate methods build a fresh view tree from R.layout.view_audio_controls, and
 * the bind methods wrap a view that has already been inflated. Each overload without a component
 * argument passes DataBindingUtil's default component to the matching deprecated overload, so both
 * paths end in the same ViewDataBinding call.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.slider.Slider;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.AudioMaterialButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ViewAudioControlsBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar buffering;

  @NonNull
  public final AudioImageButton download;

  @NonNull
  public final FrameLayout downloadContainer;

  @NonNull
  public final ImageView downloadedIndicator;

  @NonNull
  public final ImageView downloadingIndicator;

  @NonNull
  public final AudioImageButton nextTrack;

  @NonNull
  public final AudioImageButton pause;

  @NonNull
  public final AudioImageButton play;

  @NonNull
  public final FrameLayout playPauseContainer;

  @NonNull
  public final AudioMaterialButton playbackRate;

  @NonNull
  public final AudioImageButton previousTrack;

  @NonNull
  public final AudioImageButton share;

  @NonNull
  public final AudioImageButton skipAhead;

  @NonNull
  public final AudioImageButton skipBehind;

  @NonNull
  public final Slider slider;

  @NonNull
  public final TextView timeElapsed;

  @NonNull
  public final TextView trackLength;

  /**
   * Protected so a subclass can assign it in setTheme. getTheme returns it as it stands, which is
   * null until a theme has been set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view argument is the view found for its id in the inflated layout. _localFieldCount goes
   * to ViewDataBinding and sets how many observable local fields the binding tracks.
   */
  protected ViewAudioControlsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar buffering, AudioImageButton download, FrameLayout downloadContainer,
      ImageView downloadedIndicator, ImageView downloadingIndicator, AudioImageButton nextTrack,
      AudioImageButton pause, AudioImageButton play, FrameLayout playPauseContainer,
      AudioMaterialButton playbackRate, AudioImageButton previousTrack, AudioImageButton share,
      AudioImageButton skipAhead, AudioImageButton skipBehind, Slider slider, TextView timeElapsed,
      TextView trackLength) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buffering = buffering;
    this.download = download;
    this.downloadContainer = downloadContainer;
    this.downloadedIndicator = downloadedIndicator;
    this.downloadingIndicator = downloadingIndicator;
    this.nextTrack = nextTrack;
    this.pause = pause;
    this.play = play;
    this.playPauseContainer = playPauseContainer;
    this.playbackRate = playbackRate;
    this.previousTrack = previousTrack;
    this.share = share;
    this.skipAhead = skipAhead;
    this.skipBehind = skipBehind;
    this.slider = slider;
    this.timeElapsed = timeElapsed;
    this.trackLength = trackLength;
  }

  /**
   * Abstract, so each subclass decides whether and how a new theme reaches the views.
   */
  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot keep their LayoutInflater meaning. With attachToRoot false, root only
    // supplies layout parameters and the new tree is not added to it.
    return ViewDataBinding.<ViewAudioControlsBinding>inflateInternal(inflater, R.layout.view_audio_controls, root, attachToRoot, component);
  }

  @NonNull
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The parent is null and nothing is attached, so the returned root view gets no parent layout
    // parameters until a caller adds it somewhere.
    return ViewDataBinding.<ViewAudioControlsBinding>inflateInternal(inflater, R.layout.view_audio_controls, null, false, component);
  }

  public static ViewAudioControlsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioControlsBinding bind(@NonNull View view, @Nullable Object component) {
    // The binding is looked up for the view_audio_controls layout id, and the cast assumes that
    // view was inflated from that layout.
    return (ViewAudioControlsBinding)bind(component, view, R.layout.view_audio_controls);
  }
}
