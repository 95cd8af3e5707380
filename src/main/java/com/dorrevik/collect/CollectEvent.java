/*
 * Immutable holder for a single event code string.
 */
package com.dorrevik.collect;

/**
 * 统计事件
 */
public final class CollectEvent {
    private final String code;

    public CollectEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
