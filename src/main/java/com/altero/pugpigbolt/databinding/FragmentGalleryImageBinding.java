package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.ZoomableImageView;

@SuppressWarnings("unchecked")
public abstract class FragmentGalleryImageBinding extends ViewDataBinding {
  @NonNull
  public final TextView galleryCaption;

  @NonNull
  public final TextView galleryCopyright;

  @NonNull
  public final TextView galleryCount;

  /**
   * Typed as the project's ZoomableImageView rather than a plain ImageView, so callers can use its
   * own methods without casting.
   */
  @NonNull
  public final ZoomableImageView galleryImage;

  @NonNull
  public final ProgressBar galleryProgress;

  @Bindable
  protected BoltTheme mTheme;

  protected FragmentGalleryImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView galleryCaption, TextView galleryCopyright, TextView galleryCount,
      ZoomableImageView galleryImage, ProgressBar galleryProgress) {
    // Every view argument is already resolved and cast by the subclass before it reaches this
    // constructor.
    super(_bindingComponent, _root, _localFieldCount);
    this.galleryCaption = galleryCaption;
    this.galleryCopyright = galleryCopyright;
    this.galleryCount = galleryCount;
    this.galleryImage = galleryImage;
    this.galleryProgress = galleryProgress;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentGalleryImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root may be null; attachToRoot controls whether the inflated tree is added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGalleryImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentGalleryImageBinding>inflateInternal(inflater, R.layout.fragment_gallery_image, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentGalleryImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGalleryImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and no attach, so the caller adds the returned root to a container.
    return ViewDataBinding.<FragmentGalleryImageBinding>inflateInternal(inflater, R.layout.fragment_gallery_image, null, false, component);
  }

  public static FragmentGalleryImageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentGalleryImageBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from fragment_gallery_image, which is the layout id passed to
    // bind.
    return (FragmentGalleryImageBinding)bind(component, view, R.layout.fragment_gallery_image);
  }
}
