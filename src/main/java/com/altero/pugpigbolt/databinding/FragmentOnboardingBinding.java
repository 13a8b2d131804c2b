/*
 * Typed handle for the onboarding layout: twelve final view references and no bindable variables,
 * so it only gives code direct access to the views. The static inflate overloads inflate
 * fragment_onboarding through ViewDataBinding, and the bind overloads wrap a view that already
 * exists. Each variant without a component argument passes DataBindingUtil's default component.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.R;

public abstract class FragmentOnboardingBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final MaterialButton onboardingActionbutton;

  @NonNull
  public final ImageView onboardingBackgroundImage;

  @NonNull
  public final TextView onboardingBody;

  @NonNull
  public final Space onboardingButtonspacer;

  /**
   * The ConstraintLayout at the top of the layout; the subclass fills it from slot 0.
   */
  @NonNull
  public final ConstraintLayout onboardingContainer;

  @NonNull
  public final ImageView onboardingImage;

  @NonNull
  public final MaterialButton onboardingNextbutton;

  @NonNull
  public final MaterialButton onboardingSkipbutton;

  @NonNull
  public final TextView onboardingTitle;

  @NonNull
  public final LinearLayout optionContainer;

  @NonNull
  public final TabLayout tabDotsPadding;

  /**
   * Only the view references are stored; with no variables, this class has no theme getter or
   * setter.
   */
  protected FragmentOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout buttonContainer, MaterialButton onboardingActionbutton,
      ImageView onboardingBackgroundImage, TextView onboardingBody, Space onboardingButtonspacer,
      ConstraintLayout onboardingContainer, ImageView onboardingImage,
      MaterialButton onboardingNextbutton, MaterialButton onboardingSkipbutton,
      TextView onboardingTitle, LinearLayout optionContainer, TabLayout tabDotsPadding) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonContainer = buttonContainer;
    this.onboardingActionbutton = onboardingActionbutton;
    this.onboardingBackgroundImage = onboardingBackgroundImage;
    this.onboardingBody = onboardingBody;
    this.onboardingButtonspacer = onboardingButtonspacer;
    this.onboardingContainer = onboardingContainer;
    this.onboardingImage = onboardingImage;
    this.onboardingNextbutton = onboardingNextbutton;
    this.onboardingSkipbutton = onboardingSkipbutton;
    this.onboardingTitle = onboardingTitle;
    this.optionContainer = optionContainer;
    this.tabDotsPadding = tabDotsPadding;
  }

  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot controls whether the new tree is added to root; root may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The deprecated overloads accept the component as a plain Object; inflateInternal uses the
    // layout id to obtain the matching binding instance.
    return ViewDataBinding.<FragmentOnboardingBinding>inflateInternal(inflater, R.layout.fragment_onboarding, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and attachToRoot false, so the caller gets a detached tree to add itself.
    return ViewDataBinding.<FragmentOnboardingBinding>inflateInternal(inflater, R.layout.fragment_onboarding, null, false, component);
  }

  /**
   * view must be the root of an inflated fragment_onboarding layout; the result is cast to this
   * type.
   */
  public static FragmentOnboardingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentOnboardingBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentOnboardingBinding)bind(component, view, R.layout.fragment_onboarding);
  }
}
