/*
 * A state-list drawable that tints its image by view state: pressed gives the pressed color,
 * enabled the normal color, and anything else the disabled color. The constructors fill in
 * defaults and hand off to init. init stores the colors and registers the image under the
 * selected, enabled, pressed and fallback states. onStateChange picks the color, applies its alpha
 * and an opaque SRC_ATOP tint, and folds in the selected flag set through setSelected.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPStateDrawable extends StateListDrawable {
    /**
     * Last tint applied, which the first computed color is compared against. A retint happens only
     * when the new color differs.
     */
    private int chosenColor;
    private int normalColor;
    private int pressedColor;
    private int disabledColor;
    private boolean isSelected;

    public PPStateDrawable(int drawableResId, int color) {
        this.chosenColor = 0x00010101;
        this.normalColor = 0xFF000000;
        this.pressedColor = 0xFF000000;
        this.disabledColor = 0xFF888888;
        this.isSelected = false;

        // The disabled and pressed colors are derived from the one given color by PPColorUtils.
        this.init(DeprecatedUtils.getDrawable(Application.context(), drawableResId), color, PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color), null);
    }

    public PPStateDrawable(int drawableResId, int color, int selectedDrawableResId) {
        this.chosenColor = 0x00010101;
        this.normalColor = 0xFF000000;
        this.pressedColor = 0xFF000000;
        this.disabledColor = 0xFF888888;
        this.isSelected = false;

        // A selectedDrawableResId of 0 means there is no separate selected image.
        this.init(DeprecatedUtils.getDrawable(Application.context(), drawableResId), color, PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color), selectedDrawableResId == 0 ? null : DeprecatedUtils.getDrawable(Application.context(), selectedDrawableResId));
    }

    public PPStateDrawable(Drawable drawable, int normalColor, int disabledColor, int pressedColor) {
        this.chosenColor = 0x00010101;
        this.normalColor = 0xFF000000;
        this.pressedColor = 0xFF000000;
        this.disabledColor = 0xFF888888;
        this.isSelected = false;

        this.init(drawable, normalColor, disabledColor, pressedColor, null);
    }

    /**
     * Colors are set before the states are added. The optional selected image serves the selected
     * and fallback entries, and the base image serves enabled and pressed. StateListDrawable uses
     * the first entry that matches, so the empty fallback set must stay last.
     */
    private void init(Drawable drawable, int normalColor, int disabledColor, int pressedColor, Drawable selectedDrawable) {
        this.setColors(normalColor, disabledColor, pressedColor);

        this.addState(new int[]{android.R.attr.state_selected}, selectedDrawable != null ? selectedDrawable : drawable);
        this.addState(new int[]{android.R.attr.state_enabled}, drawable);
        this.addState(new int[]{android.R.attr.state_pressed}, drawable);
        this.addState(new int[]{}, selectedDrawable != null ? selectedDrawable : drawable);
    }

    private void setColors(int normalColor, int disabledColor, int pressedColor) {
        this.normalColor = normalColor;
        this.disabledColor = disabledColor;
        this.pressedColor = pressedColor;

        this.onStateChange(super.getState());
    }

    /**
     * Returns input itself when element is already present, otherwise a copy with element
     * appended: {a, b} plus c gives {a, b, c}.
     */
    private static int[] setState(int[] input, int element) {
        ArrayList<Integer> listInput = new ArrayList<>();
        for (int e : input) {
            if (e == element) {
                return input;
            } else {
                listInput.add(e);
            }
        }

        listInput.add(element);
        int[] result = new int[listInput.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = listInput.get(i);
        }
        return result;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // Disabled is the default. A pressed entry wins and stops the scan, while enabled only
        // sets the normal color, so {enabled, pressed} ends with the pressed color.
        int newColor = this.disabledColor;
        int[] newStates = this.isSelected ? setState(states, android.R.attr.state_selected) : states;
        int[] statesToCheck = newStates;
        int count = newStates.length;

        for(int index = 0; index < count; ++index) {
            int st = statesToCheck[index];
            if (st == android.R.attr.state_pressed) {
                newColor = this.pressedColor;
                break;
            }

            if (st == android.R.attr.state_enabled) {
                newColor = this.normalColor;
            }
        }

        if (newColor != this.chosenColor) {
            // Alpha comes from the chosen color, and the filter uses the same color made fully
            // opaque, so transparency comes only from setAlpha.
            super.setAlpha(Color.alpha(newColor));
            this.chosenColor = newColor;
            super.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(PPColorUtils.colorWithAlpha(newColor, 255), BlendModeCompat.SRC_ATOP));
        }

        return super.onStateChange(newStates);
    }

    public void setColor(int color) {
        this.setColors(color, PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color));
    }

    /**
     * Re-runs onStateChange with the current states so the selected flag takes effect at once,
     * then asks for a redraw.
     */
    public void setSelected(boolean selected) {
        if (selected != this.isSelected) {
            this.isSelected = selected;
            this.onStateChange(this.getState());
            this.invalidateSelf();
        }
    }
}
