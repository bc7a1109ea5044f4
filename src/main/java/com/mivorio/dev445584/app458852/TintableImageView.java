/*
 * An ImageView that tints its image by setting a colour filter taken from a ColorStateList with a
 * PorterDuff mode, SRC_IN by default. Both constructors read the imageTint attribute, resolving a
 * resource id through AppCompatResources and otherwise reading an inline colour list. The colour
 * is chosen for the current drawable state and is applied again on state changes when the list is
 * stateful.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public final void setImageTintList(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        if (tintList != null) {
            // Picks the colour for the current state, or 0 if no state matches; the mode passed
            // here replaces the SRC_IN default for later state changes too.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful has one colour for every state, so applying it again would
        // change nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int style) {
        // If a referenced colour resource is missing, the exception is swallowed before tintList
        // is assigned, so the view ends up with no tint.
        try {
            if (context != null) {
                final TintTypedArray tta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, style, 0);
                int id = tta.getResourceId(R.styleable.TintableImageView_imageTint, 0);
                // An id of 0 means the attribute is absent or holds an inline colour, which the
                // typed array reads directly instead.
                if (id != 0) {
                    tintList = AppCompatResources.getColorStateList(context, id);
                } else {
                    tintList = tta.getColorStateList(R.styleable.TintableImageView_imageTint);
                }
                tta.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            //ignore
        }
    }
}
