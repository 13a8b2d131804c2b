/*
 * Declares the binding for the empty-queue layout. It holds the message TextView and a bindable
 * theme and leaves setTheme to a subclass. Its static inflate and bind methods inflate or attach
 * R.layout.view_audio_empty_queue and cast the result to this type.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ViewAudioEmptyQueueBinding extends ViewDataBinding {

    @NonNull
    public final TextView emptyQueueMessage;

    /**
     * getTheme reads this field back as is, possibly null; nothing in this class writes it, since
     * setTheme is abstract.
     */
    @Bindable
    protected BoltTheme mTheme;

    protected ViewAudioEmptyQueueBinding(Object _bindingComponent, View _root
        ,int _localFieldCount
        ,TextView emptyQueueMessage
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.emptyQueueMessage = emptyQueueMessage;
    }
    public abstract void setTheme(@Nullable BoltTheme Theme);
    @Nullable
    public BoltTheme getTheme() {
        return mTheme;
    }
    @NonNull
    public static ViewAudioEmptyQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ViewAudioEmptyQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast fails with ClassCastException if the binding created for the inflated layout is
        // not of this type.
        return (ViewAudioEmptyQueueBinding)ViewDataBinding.inflateInternal(inflater, R.layout.view_audio_empty_queue, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ViewAudioEmptyQueueBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ViewAudioEmptyQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent and without attaching, so the caller must add the returned
        // root view itself.
        return (ViewAudioEmptyQueueBinding)ViewDataBinding.inflateInternal(inflater, R.layout.view_audio_empty_queue, null, false, bindingComponent);
    }
    @NonNull
    public static ViewAudioEmptyQueueBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ViewAudioEmptyQueueBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // Binds an already inflated view of this layout instead of inflating a new one.
        return (ViewAudioEmptyQueueBinding)bind(bindingComponent, view, R.layout.view_audio_empty_queue);
    }
}
