/*
 * One help group: a question title and its answer items, starting empty.
 */
package com.dorrevik.help;

import com.dorrevik.to.HelpItemTO;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助模型: 一个问题及其回答
 */
public final class HelpModel {
    public String title;
    public List<HelpItemTO> items = new ArrayList<HelpItemTO>();
}
