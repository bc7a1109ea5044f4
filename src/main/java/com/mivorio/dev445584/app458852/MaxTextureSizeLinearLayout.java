/*
 * Records the hardware canvas's largest bitmap width and height in TextureLimits the first time it
 * draws, then switches its own drawing off.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // Enabling drawing is what makes onDraw run so the limits can be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
        setWillNotDraw(false);
    }

    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // A software canvas leaves the stored limits unchanged.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated() )
        {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Turning drawing off keeps the measurement to a single pass.
        setWillNotDraw(true);
    }
}
