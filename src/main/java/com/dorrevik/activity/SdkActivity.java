/*
 * Host activity for SDK screens chosen by the KEY_POSITION extra: position 2 hands the extras and
 * the static callback to PayController, and position 8 lists messages. Messages come from
 * Dorrevik.loadMessages; once shown, the unread ones are marked read on the server and the unread
 * count is reloaded.
 */
package com.dorrevik.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.LoginInfo;
import com.dorrevik.pay.MessageListAdapter;
import com.dorrevik.pay.PayController;
import com.dorrevik.pay.SwitchAccountDialog;
import com.dorrevik.to.MessageTO;
import com.dorrevik.url.SdkUrlBuilder;
import com.dorrevik.util.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK界面: KEY_POSITION 2为支付页面, 8为用户消息
 */
public class SdkActivity extends Activity {
    /**
     * Set by Dorrevik.openPaymentDialog just before this activity starts; being static, the last
     * payment opened wins.
     */
    public static CallbackListener callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Any position other than 2 or 8 leaves the activity without content.
        int position = extras.getInt("KEY_POSITION");
        if (position == 2) {
            new PayController(this, extras, callback);
        } else if (position == 8) {
            showMessages();
        }
    }

    private void showMessages() {
        setContentView(R.layout.dcn_ucenter_message);
        final ListView listView = (ListView) findViewById(R.id.dcn_ucenter_message_list);
        findViewById(R.id.dcn_ucenter_switch_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SwitchAccountDialog(SdkActivity.this, R.style.dcn_dialog_login, null, null).show();
            }
        });
        // Needs a logged-in user; otherwise loadMessages returns without calling back and the list
        // stays empty.
        Dorrevik.getInstance().loadMessages(new CallbackListener<List<MessageTO>>() {
            @Override
            public void callback(int code, List<MessageTO> items) {
                listView.setAdapter(new MessageListAdapter(SdkActivity.this, items));
                markRead(items);
            }
        });
    }

    /**
     * 打开即在服务器上标记为已读, 然后刷新未读数目
     */
    private void markRead(List<MessageTO> items) {
        // Collects ids of unread items only; e.g. ids 5 unread and 6 read send just [5], and an
        // empty list is still offered to getUpdateMsgStatusUri, whose null result skips the
        // request.
        List<Long> ids = new ArrayList<Long>();
        for (MessageTO item : items) {
            if (!item.read) {
                ids.add(item.id);
            }
        }
        LoginInfo user = Dorrevik.getInstance().getLoginInfo();
        Uri uri = SdkUrlBuilder.getUpdateMsgStatusUri(this, Long.parseLong(user.getUmid()), user.getToken(), ids);
        if (uri != null) {
            new AsyncHttpClient().get(uri.toString(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String body) {
                    // Reloading without a callback only refreshes Dorrevik's newMsgNum; the list
                    // on screen keeps the read flags it had.
                    Dorrevik.getInstance().loadMessages(null);
                }
            });
        }
    }
}
