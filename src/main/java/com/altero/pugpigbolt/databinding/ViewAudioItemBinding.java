/*
 * Holds the fourteen views of the view_audio_item layout for Android data binding, from the list
 * item container and image down to the download button, drag handle and spacers, with the theme as
 * its one bindable variable. The inflate overloads all reach ViewDataBinding.inflateInternal with
 * R.layout.view_audio_item, either under a parent or detached. bind attaches to a view already
 * inflated from that layout. Both paths resolve to a concrete subclass that fills the final fields
 * through the constructor.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

@SuppressWarnings("unchecked")
public abstract class ViewAudioItemBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final ImageButton download;

  @NonNull
  public final FrameLayout downloadFrame;

  @NonNull
  public final ImageView downloading;

  @NonNull
  public final TextView duration;

  @NonNull
  public final ImageView handle;

  @NonNull
  public final Space handleSpace;

  @NonNull
  public final ImageView image;

  @NonNull
  public final FrameLayout imageFrame;

  @NonNull
  public final Space imageSpace;

  @NonNull
  public final ConstraintLayout listItemContainer;

  @NonNull
  public final TextView separator;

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
   * The fourteen views come in name order, with bottomRow first and title last. ImageView,
   * FrameLayout, Space and TextView each appear more than once, so a positional caller that swaps
   * two views of the same type still compiles but binds the wrong view.
   */
  protected ViewAudioItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout bottomRow, ImageButton download, FrameLayout downloadFrame,
      ImageView downloading, TextView duration, ImageView handle, Space handleSpace,
      ImageView image, FrameLayout imageFrame, Space imageSpace, ConstraintLayout listItemContainer,
      TextView separator, TextView subtitle, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomRow = bottomRow;
    this.download = download;
    this.downloadFrame = downloadFrame;
    this.downloading = downloading;
    this.duration = duration;
    this.handle = handle;
    this.handleSpace = handleSpace;
    this.image = image;
    this.imageFrame = imageFrame;
    this.imageSpace = imageSpace;
    this.listItemContainer = listItemContainer;
    this.separator = separator;
    this.subtitle = subtitle;
    this.title = title;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * Inflates under root; when attachToRoot is false, the root only supplies layout parameters and
   * the caller adds the view.
   */
  @NonNull
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioItemBinding>inflateInternal(inflater, R.layout.view_audio_item, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and leaves the view unattached.
   */
  @NonNull
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ViewAudioItemBinding>inflateInternal(inflater, R.layout.view_audio_item, null, false, component);
  }

  /**
   * Binds to a view already inflated from view_audio_item, using DataBindingUtil's default
   * component.
   */
  public static ViewAudioItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (ViewAudioItemBinding)bind(component, view, R.layout.view_audio_item);
  }
}
