/*
 * Builds user message records from a JSON response whose "data" array holds objects with id,
 * title, content, date and read fields.
 */
package com.dorrevik.to;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户消息
 */
public final class MessageTO {
    public long id;
    public String title;
    public String content;
    public String date;
    public boolean read;

    /**
     * 解析消息列表的返回数据
     */
    public static List<MessageTO> parseList(String body) throws JSONException {
        // A missing "data" key, or a missing field in any item, throws JSONException, so one bad
        // item fails the whole list.
        JSONArray data = new JSONObject(body).getJSONArray("data");
        List<MessageTO> items = new ArrayList<MessageTO>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            MessageTO message = new MessageTO();
            message.id = item.getLong("id");
            message.title = item.getString("title");
            message.content = item.getString("content");
            message.date = item.getString("date");
            // Only the value 1 counts as read; 0, 2 or any other integer gives false.
            message.read = item.getInt("read") == 1;
            items.add(message);
        }
        return items;
    }
}
