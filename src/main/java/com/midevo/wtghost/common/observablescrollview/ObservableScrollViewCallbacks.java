package com.midevo.wtghost.common.observablescrollview;

/**
 * Receives scroll position, end-of-gesture direction and touch-down events from a Scrollable view.
 */
public interface ObservableScrollViewCallbacks {
	/**
	 * 滚动事件
	 * @param scrollY
	 * @param firstScroll
	 * @param dragging
	 */
	public void onScrollChanged(int scrollY,boolean firstScroll,boolean dragging);

	/**
	 * 滚动停止，包括上滚、下滚
	 * @param scrollState
	 */
	public void onUpOrCancelMotionEvent(ScrollState scrollState);

	/**
	 * 按下事件
	 */
	public void onDownMotionEvent();
}
