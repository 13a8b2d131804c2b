/*
 * Declares typed handles for the web view layout's BoltWebView and its progress bar, plus a theme
 * variable that a concrete subclass sets. It also provides static ways to inflate fragment_webview
 * or attach to an existing view. Overloads without a component supply DataBindingUtil's default
 * component and forward to deprecated overloads, which call ViewDataBinding.inflateInternal or
 * bind.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

@SuppressWarnings("unchecked")
public abstract class FragmentWebviewBinding extends ViewDataBinding {
  @NonNull
  public final BoltWebView webview;

  @NonNull
  public final ProgressBar webviewprogress;

  /**
   * Current theme; the subclass writes it in setTheme and getTheme returns it as stored.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The two views are passed in already located and stored once in final fields.
   */
  protected FragmentWebviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BoltWebView webview, ProgressBar webviewprogress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.webview = webview;
    this.webviewprogress = webviewprogress;
  }

  /**
   * Abstract so the concrete binding decides how the theme affects the web view layout.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passing false for attachToRoot returns the layout without adding it to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentWebviewBinding>inflateInternal(inflater, R.layout.fragment_webview, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<FragmentWebviewBinding>inflateInternal(inflater, R.layout.fragment_webview, null, false, component);
  }

  public static FragmentWebviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentWebviewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from fragment_webview.
    return (FragmentWebviewBinding)bind(component, view, R.layout.fragment_webview);
  }
}
