/*
 * One web tab; WebPayViewClient matches loaded URLs against url to pick title.
 */
package com.dorrevik.to;

/**
 * 网页标签页
 */
public final class WebTabTO {
    public int type;
    public String title;
    public String url;
}
