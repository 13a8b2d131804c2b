/*
 * Exposes the image-gallery layout's pager, mini-player frame and root container as typed fields.
 * Static inflate and bind overloads create or attach the binding through the library, and each one
 * names activity_image_gallery. The overloads without a component pass the default one. The theme
 * is kept in a bindable field, and the concrete subclass decides what setting it does.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityImageGalleryBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager2 imagepager;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final ConstraintLayout webviewParent;

  /**
   * The subclass assigns this field in setTheme, and getTheme reads it; it is null before the
   * first assignment.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Only stores views the subclass has already resolved; webviewParent is the layout's root
   * container.
   */
  protected ActivityImageGalleryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager2 imagepager, FrameLayout miniAudioPlayer, ConstraintLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imagepager = imagepager;
    this.miniAudioPlayer = miniAudioPlayer;
    this.webviewParent = webviewParent;
  }

  /**
   * Implemented by the subclass, which marks the theme dirty and schedules a rebind.
   */
  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
   */
  @Deprecated
  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is false, root only supplies layout params and the inflated view is
    // returned unattached.
    return ViewDataBinding.<ActivityImageGalleryBinding>inflateInternal(inflater, R.layout.activity_image_gallery, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with the default component and no parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #inflate(LayoutInflater)}.
   */
  @Deprecated
  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // No parent and no attaching, so the root is returned detached.
    return ViewDataBinding.<ActivityImageGalleryBinding>inflateInternal(inflater, R.layout.activity_image_gallery, null, false, bindingComponent);
  }

  @NonNull
  public static ActivityImageGalleryBinding bind(@NonNull View view) {
    // Delegates with the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This version is deprecated. Use {@link #bind(View)}.
   */
  @Deprecated
  @NonNull
  public static ActivityImageGalleryBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // Finds or creates the binding for a view of activity_image_gallery; the cast assumes the
    // library returns this layout's binding class.
    return (ActivityImageGalleryBinding)bind(bindingComponent, view, R.layout.activity_image_gallery);
  }
}
