/*
 * Declares the binding for the fragment_audio_player layout: public handles to the item
 * RecyclerView, its ConstraintLayout container, a separator view and two nested bindings for the
 * controls and now-playing sections, plus a bindable theme. Instances come from the static inflate
 * and bind methods, which inflate or attach views of R.layout.fragment_audio_player; setTheme is
 * abstract, while getTheme returns the stored mTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentAudioPlayerBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView audioItemList;

  @NonNull
  public final ConstraintLayout audioPlayerContainer;

  /**
   * A nested binding, so the controls section's views are reached through this object rather than
   * directly.
   */
  @NonNull
  public final ViewAudioControlsBinding controls;

  @NonNull
  public final View headerSeparatorBottom;

  @NonNull
  public final ViewAudioNowPlayingBinding playingNow;

  @Bindable
  protected BoltTheme mTheme;

  protected FragmentAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView audioItemList, ConstraintLayout audioPlayerContainer,
      ViewAudioControlsBinding controls, View headerSeparatorBottom,
      ViewAudioNowPlayingBinding playingNow) {
    super(_bindingComponent, _root, _localFieldCount);
    this.audioItemList = audioItemList;
    this.audioPlayerContainer = audioPlayerContainer;
    this.controls = controls;
    this.headerSeparatorBottom = headerSeparatorBottom;
    this.playingNow = playingNow;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * Overloads without a component pass DataBindingUtil's default component; attachToRoot decides
   * whether the inflated view is added to root.
   */
  @NonNull
  public static FragmentAudioPlayerBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentAudioPlayerBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_audio_player, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAudioPlayerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentAudioPlayerBinding inflate(LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the root view itself.
    return ViewDataBinding.<FragmentAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_audio_player, null, false, component);
  }

  @NonNull
  public static FragmentAudioPlayerBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentAudioPlayerBinding bind(View view, @Nullable Object component) {
    // Binds a view already inflated from fragment_audio_player; the result is cast to this type.
    return (FragmentAudioPlayerBinding)bind(component, view, R.layout.fragment_audio_player);
  }
}
