/*
 * Robolectric tests for two custom views: NestedScrollWebView, which splits a vertical drag
 * between its own scroll and a nested-scrolling parent, and AspectRatioImageView, which sizes
 * itself from its drawable's ratio within a limit set by an ancestor. ScrollingParent accepts
 * every nested scroll, can take part of the first move itself, and records what the child reports
 * after scrolling. One test wraps the WebView's private provider in reflection proxies, so it can
 * see the y of every touch event that reaches the page after the view has adjusted it.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A parent that takes part in vertical nested scrolls and records what the child reports. */
	static class ScrollingParent extends FrameLayout {
		/**
		 * Holds the last dyConsumed and dyUnconsumed the child reported, and stays null until
		 * onNestedScroll is called.
		 */
		int[] reported;
		/**
		 * Pixels to take on the next pre-scroll. It is cleared once used, so only the first move
		 * is affected.
		 */
		int shift;

		ScrollingParent(Context context) {
			super(context);
		}

		/** Takes the first shift pixels of a drag by moving the child up. */
		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			consumed[1] = shift;
			// Moves the child up on screen by the amount taken, so later events land at different
			// coordinates inside it.
			target.offsetTopAndBottom(-shift);
			shift = 0;
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			// Accepting every start lets the child's nested scroll begin on the down event.
			return true;
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			reported = new int[] { dyConsumed, dyUnconsumed };
		}
	}

	/**
	 * Builds a fresh parent and view, scrolls the view to `scrollY`, then sends a down at `fromY`
	 * and one move to `toY`, and returns what the parent recorded. A move from 170 to 200 gives dy
	 * = -30, but a view scrolled to 10 can only scroll back 10, so 20 is left over.
	 */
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

	@Test
	public void aShiftByTheParentCarriesOverToLaterMoves() {
		ScrollingParent parent = new ScrollingParent(context);
		// The parent will take the first 30 pixels of the first move.
		parent.shift = 30;
		NestedScrollWebView view = new NestedScrollWebView(context);
		parent.addView(view);
		// Puts the parent in an activity window, so the view is attached while the events are
		// sent.
		Robolectric.setupActivity(Activity.class).setContentView(parent);
		// Records the y of each event that reaches the WebView itself.
		List<Float> seen = new ArrayList<Float>();
		// `mProvider` is the WebView's private delegate. Its view delegate is wrapped in a proxy
		// that records the y of each onTouchEvent and then forwards the call unchanged.
		WebViewProvider provider = ReflectionHelpers.getField(view, "mProvider");
		WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
		Object recording = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebViewProvider.ViewDelegate.class }, (proxy, method, args) -> {
			if (method.getName().equals("onTouchEvent"))
				seen.add(((MotionEvent) args[0]).getY());
			return method.invoke(delegate, args);
		});
		// Replaces the provider with a proxy that hands out the recording delegate and passes
		// every other call to the real provider.
		ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebViewProvider.class },
				(proxy, method, args) -> method.getName().equals("getViewDelegate") ? recording : method.invoke(provider, args)));
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 200, 0));
		// The parent takes the first move by moving the view up 30. The second move, 30 further up
		// the screen, has the same y in the moved view: both reach the page shifted by those 30.
		view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 0, 170, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 0, 170, 0));
		// 200 is the untouched down. Each move at 170 reaches the page as 170 - 30 = 140, because
		// the view itself moved up by the 30 the parent took.
		assertEquals("[200.0, 140.0, 140.0]", seen.toString());
	}

	/**
	 * Builds the view from code-built attributes, adding the ancestor id and its x ratio only when
	 * an ancestor is given. The 200x100 bitmap gives every view a 2:1 ratio.
	 */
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
		// The height is fixed at 50, so the 2:1 ratio gives a width of 50 × 2 = 100, which fits
		// under the 500 limit.
		height.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals(100, height.getMeasuredWidth());

		AspectRatioImageView both = imageView("width|height", "@android:id/content", "0.5");
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ancestor.addView(both);
		// Although 300 × 300 is offered exactly, the expected width of 200 equals 0.5 of the
		// ancestor's 400, and the height of 100 keeps the 2:1 ratio.
		both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}
}
