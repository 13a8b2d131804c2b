/*
 * Typed handle for the mini audio player layout: one final field per view the code needs, plus a
 * bindable theme, all filled by the subclass constructor. The static inflate overloads inflate the
 * layout through ViewDataBinding, and the bind overloads wrap a view that is already inflated.
 * Each overload without a component argument passes DataBindingUtil's default component, and the
 * concrete subclass decides how setTheme updates the views.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentMiniAudioPlayerBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar buffering;

  @NonNull
  public final ImageButton dismiss;

  @NonNull
  public final View dismissShield;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ConstraintLayout miniPlayer;

  @NonNull
  public final AudioImageButton pause;

  @NonNull
  public final AudioImageButton play;

  @NonNull
  public final FrameLayout playPauseContainer;

  @NonNull
  public final FrameLayout pocket;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final FrameLayout progressFrame;

  /**
   * The MotionLayout at the top of the layout; the subclass fills it from slot 0 of the mapped
   * views.
   */
  @NonNull
  public final MotionLayout root;

  @NonNull
  public final AudioImageButton skipBehind;

  @NonNull
  public final TextView title;

  /**
   * Holds the last theme handed to setTheme; it is read through getTheme and stays null until one
   * is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * _localFieldCount tells the base class how many observable fields to track; the subclass passes
   * 0.
   */
  protected FragmentMiniAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar buffering, ImageButton dismiss, View dismissShield, ImageView image,
      ConstraintLayout miniPlayer, AudioImageButton pause, AudioImageButton play,
      FrameLayout playPauseContainer, FrameLayout pocket, ProgressBar progress,
      FrameLayout progressFrame, MotionLayout root, AudioImageButton skipBehind, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buffering = buffering;
    this.dismiss = dismiss;
    this.dismissShield = dismissShield;
    this.image = image;
    this.miniPlayer = miniPlayer;
    this.pause = pause;
    this.play = play;
    this.playPauseContainer = playPauseContainer;
    this.pocket = pocket;
    this.progress = progress;
    this.progressFrame = progressFrame;
    this.root = root;
    this.skipBehind = skipBehind;
    this.title = title;
  }

  /**
   * Implemented by the subclass, which stores the theme and schedules the views to be re-themed.
   */
  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot decides whether the inflated tree is added to root; root may be null, in which
    // case no parent layout params are applied.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The deprecated overloads take the component as a plain Object; inflateInternal uses the
    // layout id to obtain the matching binding instance.
    return ViewDataBinding.<FragmentMiniAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_mini_audio_player, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and attachToRoot false, so the caller receives a detached tree to add
    // itself.
    return ViewDataBinding.<FragmentMiniAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_mini_audio_player, null, false, component);
  }

  /**
   * view must be the root of an inflated fragment_mini_audio_player layout; the base bind resolves
   * the binding from that layout id, and the result is cast.
   */
  public static FragmentMiniAudioPlayerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentMiniAudioPlayerBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentMiniAudioPlayerBinding)bind(component, view, R.layout.fragment_mini_audio_player);
  }
}
