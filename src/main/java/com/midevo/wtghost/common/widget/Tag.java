package com.midevo.wtghost.common.widget;

/**
 * One word of a TagCloudView: its text, its weight (0..9, larger is shown bigger) and a link.
 */
public class Tag {
    /**
     * Read by TagCloudView in this package; popularity sets the text size there.
     */
    final String text;
    final int popularity;
    final String url;

    public Tag(String text, int popularity, String url) {
        this.text = text;
        this.popularity = popularity;
        this.url = url;
    }
}
