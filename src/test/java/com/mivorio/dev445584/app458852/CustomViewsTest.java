package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A parent that takes part in vertical nested scrolls and records what the child reports. */
	static class ScrollingParent extends FrameLayout {
		int[] reported;

		ScrollingParent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			return true;
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			reported = new int[] { dyConsumed, dyUnconsumed };
		}
	}

	private int[] drag(int scrollY, int fromY, int toY) {
		ScrollingParent parent = new ScrollingParent(context);
		NestedScrollWebView view = new NestedScrollWebView(context);
		parent.addView(view);
		view.scrollTo(0, scrollY);
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, fromY, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 0, toY, 0));
		return parent.reported;
	}

	@Test
	public void theWebViewReportsTheScrollItConsumedAndTheRest() {
		// Scrolled to 100, the finger moves up 30: all 30 consumed.
		assertArrayEquals(new int[] { 30, 0 }, drag(100, 200, 170));
		// Scrolled to 10, the finger moves down 30: 10 consumed, 20 left to the parent.
		assertArrayEquals(new int[] { -10, -20 }, drag(10, 170, 200));
	}

	private AspectRatioImageView imageView(String adjust, String ancestorId, String xRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust);
		if (ancestorId != null)
			attrs.addAttribute(R.attr.aspectAncestor, ancestorId).addAttribute(R.attr.aspectAncestorXRatio, xRatio);
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Test
	public void theImageSizesToItsAspectRatioCappedByItsAncestor() {
		AspectRatioImageView height = imageView("height", null, null);
		height.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals(100, height.getMeasuredWidth());

		AspectRatioImageView both = imageView("width|height", "@android:id/content", "0.5");
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ancestor.addView(both);
		both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}
}
