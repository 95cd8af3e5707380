/*
 * Holds the text of one help entry in a single public field.
 */
package com.dorrevik.to;

/**
 * 帮助项实体
 */
public final class HelpItemTO {
    public String content;
}
