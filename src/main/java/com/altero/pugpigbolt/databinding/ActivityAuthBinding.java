/*
 * Holds direct references to the views of the sign-in layout activity_auth and a bindable
 * BoltTheme. Static factories create the binding either by inflating that layout or by attaching
 * to a view already inflated from it. Every inflate and bind path ends in a ViewDataBinding helper
 * given R.layout.activity_auth, and the overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). Subclasses supply setTheme, while getTheme returns the
 * stored field.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityAuthBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton authCancel;

  @NonNull
  public final LinearLayout authContainer;

  @NonNull
  public final LinearLayout authFields;

  @NonNull
  public final MaterialButton authForgotten;

  @NonNull
  public final TextView authHelpheading;

  @NonNull
  public final ImageView authLogo;

  @NonNull
  public final TextView authMessage;

  @NonNull
  public final MaterialButton authNeedhelp;

  @NonNull
  public final ProgressBar authProgress;

  @NonNull
  public final MaterialButton authSubmit;

  @NonNull
  public final TextView authSubtitle;

  @NonNull
  public final TextView authTitle;

  /**
   * Read by getTheme and written by the subclass's setTheme. It is null until a theme is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views arrive in field-name order, not layout order, so a subclass must match each view to its
   * parameter by position. Four MaterialButton and four TextView parameters mean a swap still
   * compiles but wires the wrong view. _localFieldCount goes straight to ViewDataBinding.
   */
  protected ActivityAuthBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton authCancel, LinearLayout authContainer, LinearLayout authFields,
      MaterialButton authForgotten, TextView authHelpheading, ImageView authLogo,
      TextView authMessage, MaterialButton authNeedhelp, ProgressBar authProgress,
      MaterialButton authSubmit, TextView authSubtitle, TextView authTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.authCancel = authCancel;
    this.authContainer = authContainer;
    this.authFields = authFields;
    this.authForgotten = authForgotten;
    this.authHelpheading = authHelpheading;
    this.authLogo = authLogo;
    this.authMessage = authMessage;
    this.authNeedhelp = authNeedhelp;
    this.authProgress = authProgress;
    this.authSubmit = authSubmit;
    this.authSubtitle = authSubtitle;
    this.authTitle = authTitle;
  }

  /**
   * Abstract, so the concrete binding decides what assigning a theme triggers.
   */
  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Returns the typed binding by passing the layout id along with the caller's parent and attach
    // flag.
    return ViewDataBinding.<ActivityAuthBinding>inflateInternal(inflater, R.layout.activity_auth, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // to a hierarchy itself.
    return ViewDataBinding.<ActivityAuthBinding>inflateInternal(inflater, R.layout.activity_auth, null, false, component);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityAuthBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must have been inflated from activity_auth, since the result is cast to this type.
    return ((ActivityAuthBinding)bind(component, view, R.layout.activity_auth));
  }
}
