package com.midevo.wtghost.common.observablescrollview;

/**
 * Direction reported when a touch gesture ends or is cancelled.
 */
public enum ScrollState {
	// 滚动停止
	STOP,
	// 上滚
	UP,
	// 下滚
	DOWN
}
