/*
 * Binds a frame layout holding a web view and a progress bar. The constructor finds all three
 * views through the static id table, then marks every binding dirty so a rebind is scheduled. A
 * theme can be stored, but executeBindings only clears the dirty flags and writes nothing to the
 * views.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentWebviewBindingImpl extends FragmentWebviewBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // The web view and progress bar fill slots 1 and 2 of the bindings array, and slot 0 is
        // the root frame, which is why mapBindings is asked for 3 slots.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.webview, 1);
        sViewsWithIds.put(R.id.webviewprogress, 2);
    }

    @NonNull
    private final android.widget.FrameLayout mboundView0;
    private long mDirtyFlags = -1;

    public FragmentWebviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FragmentWebviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields, so onFieldChange never has a field to
        // report on.
        super(bindingComponent, root, 0
                , (com.altero.pugpigbolt.ui.webview.BoltWebView) bindings[1]
                , (android.widget.ProgressBar) bindings[2]
        );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // hasPendingBindings stays true from here until executeBindings resets the flags to 0.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0)
                return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Any other variable id leaves the binding unchanged and returns false, so the caller can
        // tell that the variable was not accepted.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Only the field is stored here, with no dirty bit set and no rebind requested.
     */
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
