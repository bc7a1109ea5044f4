/*
 * A LinearLayout that takes its slide duration from the SlidingPanel styleable attributes and
 * loads the fade animation when it is built. It also holds a listener that hides the panel once an
 * animation it is attached to ends. The nested SavedState parcels one visibility int after the
 * base view state and is rebuilt through its CREATOR.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{   
	private int animationDuration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// setup animator
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The duration in milliseconds, falling back to the same 300 ms as the field default when
		// the attribute is absent.
		animationDuration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		// Recycling hands the array back to the framework, so every read from it has to happen
		// before this call.
		a.recycle();
		
        // Each panel loads its own Animation object from R.anim.fade when constructed.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE, unlike INVISIBLE, also frees the panel's space in the layout, so neighbouring
			// views reflow once the animation ends.
			SlidingPanel.this.setVisibility(GONE);
		}
	};
    
	static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Parcel fields are positional, so this read must come after super(in) and in the same
            // order that writeToParcel writes them.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            destination.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
