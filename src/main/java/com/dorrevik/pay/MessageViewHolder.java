/*
 * Holds a message row's three TextViews; MessageListAdapter stores it as the row view's tag.
 */
package com.dorrevik.pay;

import android.widget.TextView;

final class MessageViewHolder {
  final MessageListAdapter adapter; 

  TextView titleView;
  TextView contentView;
  TextView dateView;

  MessageViewHolder(MessageListAdapter adapter) {
    this.adapter = adapter;
  }
}
