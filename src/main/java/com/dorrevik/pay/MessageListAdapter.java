/*
 * Shows MessageTO items as rows with a title, HTML content and a date, and dims messages that are
 * read. Each row view is inflated once and then recycled, with a MessageViewHolder stored as its
 * tag so later binds skip findViewById. A null list shows as an empty list.
 */
package com.dorrevik.pay;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrevik.to.MessageTO;
import com.dorrevik.util.R;

import java.util.List;

public final class MessageListAdapter extends BaseAdapter {
  private Context context;
  private LayoutInflater inflater;
  private List<MessageTO> items;

  public MessageListAdapter(Context context, List<MessageTO> items) {
    this.context = context;
    inflater = LayoutInflater.from(this.context);
    this.items = items;
  }

  @Override
  public final int getCount() {
    // A null list counts as zero rows, so getView is never asked for one.
    return items == null ? 0 : items.size();
  }

  @Override
  public final Object getItem(int position) {
    // On a non-null list, a position outside it throws from List.get.
    return items == null ? null : items.get(position);
  }

  @Override
  public final long getItemId(int position) {
    // The id is just the position, so it names a row slot, not a message.
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    MessageViewHolder holder;
    if (convertView == null) {
      holder = new MessageViewHolder(this);
      convertView = inflater.inflate(R.layout.dcn_ucenter_message_item, null);
      holder.titleView = (TextView) convertView.findViewById(R.id.dcn_ucenter_message_tv_title);
      holder.contentView = (TextView) convertView.findViewById(R.id.dcn_ucenter_message_tv_content);
      holder.dateView = (TextView) convertView.findViewById(R.id.dcn_ucenter_message_tv_date);
      // The tag lets a recycled row reuse the TextViews looked up here.
      convertView.setTag(holder);
    } else {
      holder = (MessageViewHolder) convertView.getTag();
    }
    MessageTO item = (MessageTO) getItem(position);
    // Both branches set alpha and background on every bind, because a recycled row may still carry
    // the read state of its previous message.
    if (item.read) {
      holder.titleView.setAlpha(0.5f);
      holder.contentView.setAlpha(0.5f);
      holder.dateView.setAlpha(0.5f);
      convertView.setBackgroundResource(R.drawable.dcn_ucenter_message_bg_read);
    } else {
      holder.titleView.setAlpha(1.0f);
      holder.contentView.setAlpha(1.0f);
      holder.dateView.setAlpha(1.0f);
      convertView.setBackgroundResource(R.drawable.dcn_ucenter_message_bg_unread);
    }
    holder.titleView.setText(item.title);
    // Content is parsed as HTML, so its markup shows as styled text; title and date are set as
    // plain text.
    holder.contentView.setText(Html.fromHtml(item.content));
    holder.dateView.setText(item.date);
    return convertView;
  }
}
