package com.brivinex.albakaraalkochi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * The requested span count, set only through setSpanCount; computed counts go straight to
	 * GridLayoutManager, so each recomputation starts from the requested count.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView>
			recyclerViewRef =
			new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		// Weak, so the manager never keeps the view alive. Cleared on detach, so
		// computeSpanCount() then returns its argument unchanged.
		recyclerViewRef =
				new WeakReference<RecyclerView>(view);

		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		recyclerViewRef =
				new WeakReference<RecyclerView>(null);
	}

	/**
	 * Computes the span count depending on the recycler view width.
	 * @param spanCount the requested span count
	 * @return the span count to use
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();

		// not attached
		if (recyclerView == null)
			return spanCount;

		// width not known yet, compute again after layout
		if (recyclerView.getWidth() == 0) {
			// The listener removes itself on its first call, so it recomputes once per
			// registration.
			ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return spanCount;
		}

		Context context = recyclerView.getContext();

		if (!DisplayUtils.isTablet(context)) {
			return spanCount;

		} else {
			/*
				picks the column count, from spanCount up to
				spanCount + 8, whose column width is closest
				to the screen width divided by spanCount
			 */
			int count = 0, span = spanCount;

			int minWidthColumn = span;

			// With a screen 1200 wide and a span of 3, the target column width is 400. For a view
			// 1000 wide: 1000/3 is 333 (off by 67), then 1000/4 is 250 (off by 150), which is
			// worse, so 3 is returned. The span must be above 0.
			int rcWidth = recyclerView.getWidth();

			int screenWidth = DisplayUtils.getScreenWidth(context);
			int columnWidth = screenWidth / span;

			int initWidth = Integer.MAX_VALUE;
			int lastWidth = Integer.MAX_VALUE;

			while (count < 9) {
				int rcWidthCols = Math.abs(rcWidth / (span + count) - columnWidth);

				if (rcWidthCols < initWidth) {
					minWidthColumn = span + count;
					initWidth = rcWidthCols;

				} else if (rcWidthCols > lastWidth) return minWidthColumn;

				count++;
				lastWidth = rcWidthCols;
			}

			return minWidthColumn;
		}
	}

	/**
	 * Layout listener that recomputes the span count once
	 * the view has been laid out and its width is known
	 */
	protected final class ColumnLayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeGlobalOnLayoutListener is the name used before API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);
			}

			// Assumes the view still uses a GridLayoutManager, and starts from the outer
			// spanCount.
			RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
			if (lm == ColumnGridLayoutManager.this)
				ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
			else
				((GridLayoutManager) lm).setSpanCount(computeSpanCount(spanCount));
		}
	}
}
