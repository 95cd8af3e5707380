/*
 * Carries a single mid value as a public long field.
 */
package com.dorrevik.to;

public final class RemarkItem {
    public long mid;
}
