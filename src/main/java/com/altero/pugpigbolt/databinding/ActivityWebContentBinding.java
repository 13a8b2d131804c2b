/*
 * Exposes the five views of activity_web_content, including a BoltWebView, as typed final fields
 * and declares no bindable variables. Instances come from the static inflate overloads, which
 * inflate the layout resource, or from bind, which wraps an existing root view. The overloads
 * without a component pass DataBindingUtil's default component on to the deprecated ones that
 * accept it. The constructor only stores the views given to it by the concrete subclass.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

public abstract class ActivityWebContentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final BoltWebView webview;

  @NonNull
  public final LinearLayout webviewParent;

  /**
   * The root FrameLayout is not among these parameters; the subclass keeps it in its own field.
   */
  protected ActivityWebContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout miniAudioPlayer, MaterialToolbar toolbar, FrameLayout videoBackground,
      BoltWebView webview, LinearLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
    this.videoBackground = videoBackground;
    this.webview = webview;
    this.webviewParent = webviewParent;
  }

  @NonNull
  public static ActivityWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component so that any component set through DataBindingUtil is
    // used.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false the parent only supplies layout parameters, and the caller adds
    // getRoot() where it is needed.
    return ViewDataBinding.<ActivityWebContentBinding>inflateInternal(inflater, R.layout.activity_web_content, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityWebContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so the root gets no container layout parameters and stays
    // detached.
    return ViewDataBinding.<ActivityWebContentBinding>inflateInternal(inflater, R.layout.activity_web_content, null, false, component);
  }

  public static ActivityWebContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityWebContentBinding bind(@NonNull View view, @Nullable Object component) {
    // Expects the root view of an inflated activity_web_content layout, because the lookup is
    // keyed on that layout id.
    return (ActivityWebContentBinding)bind(component, view, R.layout.activity_web_content);
  }
}
