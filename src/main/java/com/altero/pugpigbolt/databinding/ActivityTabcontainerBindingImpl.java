/*
 * Concrete binding for activity_tabcontainer that finds seven views by id and paints the outer
 * frame's background with the theme's timeline background colour. setTheme stores the theme, sets
 * dirty bit 0x1 and requests a rebind; the library later calls executeBindings, which copies and
 * clears the dirty bits under the object's lock and applies the colour when either of the two bits
 * is set. invalidateAll sets bit 0x2, so the first pass after construction paints the background
 * even before any theme is supplied, using colour 0 while the theme is null.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityTabcontainerBindingImpl extends ActivityTabcontainerBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Maps each view id to its slot in the bindings array; slot 0 holds the root view, outerFrame,
    // so the ids start at 1.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar_frame, 1);
    sViewsWithIds.put(R.id.toolbar, 2);
    sViewsWithIds.put(R.id.toolbar_custom_view, 3);
    sViewsWithIds.put(R.id.contentview, 4);
    sViewsWithIds.put(R.id.mini_audio_player, 5);
    sViewsWithIds.put(R.id.navigationbar, 6);
  }

  public ActivityTabcontainerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // 7 is the array size, the root plus the six id-mapped views; sIncludes is null because this
    // layout includes no other binding layouts.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private ActivityTabcontainerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are reordered to match the superclass parameter order, for example contentview comes
    // from slot 4 and outerFrame from slot 0; a wrong index would throw ClassCastException or
    // attach the wrong view to a field.
    super(bindingComponent, root, 0
        , (android.widget.FrameLayout) bindings[4]
        , (android.widget.FrameLayout) bindings[5]
        , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[6]
        , (android.widget.LinearLayout) bindings[0]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
        , (android.widget.FrameLayout) bindings[3]
        , (android.widget.FrameLayout) bindings[1]
        );
    // Clears the marker tag the layout left on the root, then records this binding on the root
    // view.
    this.outerFrame.setTag(null);
    setRootTag(root);
    // Forces a first pass so the background is set before any theme is supplied.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigns rather than ORs; bit 0x2 alone is enough because executeBindings tests the
        // combined mask 0x3.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  /**
   * Only BR.theme is accepted, and any other id returns false; a value that is not a BoltTheme
   * throws ClassCastException on the cast.
   */
  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.theme == variableId) {
      setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
    // The theme is stored before bit 0x1 is set, so the pass that follows reads the new value.
    this.mTheme = Theme;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Notifies observers registered for BR.theme; requestRebind schedules executeBindings rather
    // than running it now.
    notifyPropertyChanged(BR.theme);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are tracked (field count 0), so every field change notification is
    // ignored.
    switch (localFieldId) {
      case 0 :
        return false;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Copying and clearing under the lock means a setTheme call made during this pass sets a fresh
    // bit and triggers another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    int timelineBackgroundColour = 0;
    com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

    if ((dirtyFlags & 0x3L) != 0) {



        // A null theme leaves the colour at 0, which becomes a fully transparent ColorDrawable.
        if (theme != null) {
          // read theme.timeline_backgroundColour
          timelineBackgroundColour = theme.getTimeline_backgroundColour();
      }
    }
    if ((dirtyFlags & 0x3L) != 0) {

      // For example, a timeline colour of 0xFFFFFFFF gives an opaque white ColorDrawable behind
      // the outer frame and its child views.
      androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.outerFrame, androidx.databinding.adapters.Converters.convertColorToDrawable(timelineBackgroundColour));
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): theme
      flag 1 (0x2L): null
    flag mapping end*/
}
