package com.midevo.wtghost.common.amap;

import android.graphics.drawable.Drawable;

/**
 * 聚合的渲染类。如果想显示自定义样式，需要实现该类。
 */
public interface ClusterRender {

    /**
     * 根据聚合点返回渲染的背景样式
     *
     * @param cluster
     */
    Drawable getDrawable(Cluster cluster);
}
