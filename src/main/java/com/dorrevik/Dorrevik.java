/*
 * Entry singleton driven by game code: getInstance(context, ...) must run first, caching screen
 * size, configuring SdkUrlBuilder, registering the restart receiver and fetching init data whose
 * tabs go into the database. Login fills the shared user field, which payment, messages, the
 * floating icon and the user center all read; a successful login also shows the icon and refreshes
 * the unread count. The restart broadcast clears the user, logs out on the server, then destroys
 * this instance and relaunches the host activity. resume and pause show and hide the icon, and
 * destroy removes it and unregisters the receiver.
 */
package com.dorrevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.pay.RechargeInputPanel;
import com.dorrevik.pay.WebPayView;
import com.dorrevik.to.MessageTO;
import com.dorrevik.to.WebTabTO;
import com.dorrevik.url.SdkUrlBuilder;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BaseDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK入口: 初始化, 登录, 支付, 退出, 用户中心图标及重启游戏
 */
public final class Dorrevik {
    /**
     * Broadcast action heard by restartReceiver; sending it logs the user out and relaunches the
     * host activity.
     */
    public static final String ACTION_RESTART_GAME = "com.dorrevik.ACTION_RESTART_GAME";
    /** setInitLocation的位置1至6: 左上, 右上, 左中, 右中, 左下, 右下 */
    private static final int[] ICON_GRAVITY = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT};

    /**
     * Last object built by getInstance(context, ...); the no-argument getInstance returns it, and
     * destroy clears it only while it still points at that object, so HelpData and SdkActivity see
     * null after destroy.
     */
    private static Dorrevik instance;

    /**
     * Host activity cast from the init context; it is used to attach the icon, open dialogs and
     * relaunch itself on restart, so getInstance must receive an Activity or the cast throws
     * ClassCastException.
     */
    private final Activity activity;
    /**
     * While false, showIcon returns at once, so it must be set before login or before the next
     * resume for the icon to appear.
     */
    private boolean showIconAfterLogined;
    /**
     * One-based index into ICON_GRAVITY, read only when the icon is first created; later changes
     * do not move an existing icon.
     */
    private int initLocation = 1;
    private LogoutListener logoutListener;
    /**
     * Null before login and after logoutAndRestart; payment, messages and the user center take
     * umid and token from it.
     */
    private LoginInfo user;
    /**
     * Set only by a successful loadMessages parse; a failed request or a missing user leaves the
     * old count.
     */
    private int newMsgNum;
    /**
     * Created lazily by showIcon and dropped by destroy, so the next showIcon builds and attaches
     * a new view.
     */
    private ImageView icon;
    /**
     * Kept in a field so destroy can unregister the very same receiver object.
     */
    private final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logoutAndRestart();
        }
    };

    private Dorrevik(Activity activity) {
        this.activity = activity;
    }

    /**
     * 初始化SDK: 请求参数, 重启广播接收, 及向服务器的初始化请求(标签页与消息服务器地址)
     */
    public static Dorrevik getInstance(Context context, String merchantId, String appId, String serverId,
                                       String appKey) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Util.SCREEN_WIDTH = metrics.widthPixels;
        Util.SCREEN_HEIGHT = metrics.heightPixels;
        SdkUrlBuilder.init(context, merchantId, appId, serverId, appKey);
        // The cast runs before instance is set, so if it throws, the previous instance stays in
        // place while SdkUrlBuilder has already been reconfigured.
        final Dorrevik sdk = new Dorrevik((Activity) context);
        instance = sdk;
        // Registered on the given context and later unregistered through activity, which is the
        // same object.
        context.registerReceiver(sdk.restartReceiver, new IntentFilter(ACTION_RESTART_GAME));
        // The init request identifies the app by Util.md5 of the package name; the reply arrives
        // asynchronously, so tabs may not be stored yet when getInstance returns.
        Uri initUri = SdkUrlBuilder.getInitUri(Util.md5(context.getPackageName()));
        // Only success is overridden, so a failed init request stores nothing and keeps the
        // previous URL and tabs.
        new AsyncHttpClient().get(initUri.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String body) {
                sdk.onInitResult(body);
            }
        });
        return sdk;
    }

    public static Dorrevik getInstance() {
        return instance;
    }

    public Context getContext() {
        return activity;
    }

    public LoginInfo getLoginInfo() {
        return user;
    }

    public int getNewMsgNum() {
        return newMsgNum;
    }

    public void showDorrevikIconAfterLogined(boolean show) {
        showIconAfterLogined = show;
    }

    public void setInitLocation(int location) {
        initLocation = location;
    }

    public void setLogoutListener(LogoutListener listener) {
        logoutListener = listener;
    }

    /**
     * A missing key throws JSONException and skips every later step; because fqcy_url is read and
     * saved first, a reply with a valid URL but bad tabs keeps the new URL and the old tabs, while
     * a reply without fqcy_url changes nothing.
     */
    private void onInitResult(String body) {
        try {
            JSONObject result = new JSONObject(body);
            Util.sharedPreferencesSave(activity, "dj_key_fqcy_url", result.getString("fqcy_url"));
            JSONArray array = result.getJSONArray("tabs");
            List<WebTabTO> tabs = new ArrayList<WebTabTO>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                WebTabTO tab = new WebTabTO();
                tab.type = item.getInt("type");
                tab.title = item.getString("title");
                tab.url = item.getString("url");
                tabs.add(tab);
            }
            DatabaseUtil.getInstance(activity).saveTabs(tabs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录框: 2000登录成功, 2001服务器拒绝(msg为原因), 2002关闭登录框
     */
    public void openLoginDialog(final Context context, final CallbackListener<LoginInfo> callback) {
        final Dialog dialog = new Dialog(context, R.style.dcn_dialog_login);
        dialog.setContentView(R.layout.dcn_login);
        final EditText account = (EditText) dialog.findViewById(R.id.dcn_login_account);
        final EditText password = (EditText) dialog.findViewById(R.id.dcn_login_password);
        account.setText(Util.getFromSharedPreferences(Util.KEY_USER_NAME, context));
        // Both the back key and the close button end in this cancel listener, so either path
        // reports 2002 once.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                LoginInfo info = new LoginInfo();
                info.msg = context.getString(R.string.dcn_login_canceled);
                callback.callback(2002, info);
            }
        });
        dialog.findViewById(R.id.dcn_login_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, not dismiss, so the cancel listener fires and reports 2002.
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.dcn_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the account name is trimmed; the password is sent as typed, and the name
                // fills two of getLoginUri's four arguments.
                String name = account.getText().toString().trim();
                String pwd = password.getText().toString();
                Uri uri = SdkUrlBuilder.getLoginUri(name, pwd, name, "");
                // The dialog stays open on every failure so the user can retry, so callback may
                // receive several 2001 results before a final 2000 or 2002.
                new AsyncHttpClient().get(uri.toString(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String body) {
                        onLoginResult(context, dialog, body, callback);
                    }

                    @Override
                    public void onFailure(Throwable error, String body) {
                        super.onFailure(error, body);
                        LoginInfo info = new LoginInfo();
                        // String.valueOf turns a null exception message into the text "null"
                        // instead of leaving msg null.
                        info.msg = String.valueOf(error.getMessage());
                        callback.callback(2001, info);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * E.g. {"code":2001,"msg":"x"} reports 2001 with msg "x" and keeps the dialog open; a code of
     * 2000 without access_token reports 2001 with the exception text. Only a complete success
     * stores the user, remembers the name for the next dialog, closes it, shows the icon and
     * refreshes messages before reporting 2000.
     */
    private void onLoginResult(Context context, Dialog dialog, String body, CallbackListener<LoginInfo> callback) {
        LoginInfo info = new LoginInfo();
        try {
            JSONObject result = new JSONObject(body);
            info.msg = result.optString("msg");
            if (result.getInt("code") != 2000) {
                callback.callback(2001, info);
                return;
            }
            info.umid = result.getString("mid");
            info.userName = result.getString("username");
            info.nickName = result.getString("nickname");
            info.token = result.getString("access_token");
        } catch (JSONException e) {
            info.msg = e.getMessage();
            callback.callback(2001, info);
            return;
        }
        // user must be set before showIcon and loadMessages, since both return early while it is
        // null.
        user = info;
        Util.sharedPreferencesSave(context, Util.KEY_USER_NAME, info.userName);
        dialog.dismiss();
        showIcon();
        loadMessages(null);
        callback.callback(2000, info);
    }

    /**
     * 读取用户消息并更新未读数目; callback可为null
     */
    public void loadMessages(final CallbackListener<List<MessageTO>> callback) {
        // No request is sent without a user or when SdkUrlBuilder returns null; umid must parse as
        // a long or NumberFormatException is thrown here.
        Uri uri = user == null ? null
                : SdkUrlBuilder.getMsgListUri(activity, Long.parseLong(user.umid), user.token, 0);
        if (uri == null) {
            return;
        }
        new AsyncHttpClient().get(uri.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String body) {
                try {
                    List<MessageTO> items = MessageTO.parseList(body);
                    // E.g. three messages with read flags false, true, false give newMsgNum 2.
                    int unread = 0;
                    for (MessageTO item : items) {
                        if (!item.read) {
                            unread++;
                        }
                    }
                    newMsgNum = unread;
                    // The callback only ever gets 2000; parse errors and request failures never
                    // call it, so a caller may get no answer at all.
                    if (callback != null) {
                        callback.callback(2000, items);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The icon is attached to the activity content only once; later calls just make the existing
     * view visible again.
     */
    private void showIcon() {
        if (!showIconAfterLogined || user == null) {
            return;
        }
        if (icon == null) {
            icon = new ImageView(activity);
            icon.setImageResource(R.drawable.dcn_float_icon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserCenter();
                }
            });
            // initLocation 1 maps to index 0, top left, and 6 to BOTTOM|RIGHT; values outside 1 to
            // 6 throw ArrayIndexOutOfBoundsException.
            activity.addContentView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ICON_GRAVITY[initLocation - 1]));
        }
        icon.setVisibility(View.VISIBLE);
    }

    /**
     * 用户中心: 在BaseDialog中打开WebPayView
     */
    private void openUserCenter() {
        // Reached only from the icon, which is hidden when user is cleared, so user is expected to
        // be non-null here.
        BaseDialog dialog = new BaseDialog(activity, R.style.dcn_dialog_login);
        String url = SdkUrlBuilder.getAccountIndexUrl(Long.parseLong(user.umid), user.token);
        WebPayView page = new WebPayView(activity, dialog, url, activity.getString(R.string.dcn_ucenter_title),
                true, true);
        dialog.setContentView(page.getView());
        dialog.show();
    }

    /**
     * 支付: 金额大于0时打开支付页面, 否则先让用户输入金额
     */
    public void openPaymentDialog(Context context, float money, String title, String content, String orderNo,
                                  CallbackListener<String> callback) {
        if (user == null) {
            callback.callback(2001, context.getString(R.string.dcn_not_logged_in));
            return;
        }
        // Passed to SdkActivity through a static field, so a second payment started before the
        // first ends replaces the earlier callback.
        SdkActivity.callback = callback;
        Bundle bundle = new Bundle();
        // The key spellings, including KEY_PRDUCTNAME and KEY_OEDER_NO, must match those
        // PayController reads.
        bundle.putFloat("KEY_MONEY", money);
        bundle.putString("KEY_PRDUCTNAME", title);
        bundle.putString("KEY_EXTINFO", content);
        bundle.putString("KEY_OEDER_NO", orderNo);
        // E.g. money 6.0 opens SdkActivity at position 2, whose PayController loads the pay page;
        // money 0 or below shows RechargeInputPanel with the same bundle to ask for an amount
        // first.
        if (money > 0) {
            Intent intent = new Intent(context, SdkActivity.class);
            intent.putExtras(bundle);
            intent.putExtra("KEY_POSITION", 2);
            context.startActivity(intent);
        } else {
            BaseDialog dialog = new BaseDialog(context, R.style.dcn_dialog_login);
            RechargeInputPanel panel = new RechargeInputPanel((Activity) context, dialog, callback, bundle);
            dialog.setContentView(panel.getRootView());
            dialog.show();
        }
    }

    /**
     * 退出框: 退出2000, 取消2002
     */
    public void openExitDialog(final Context context, final CallbackListener<String> callback) {
        // Closing with the back key runs neither button handler, so the callback gets nothing in
        // that case.
        new AlertDialog.Builder(context)
                .setMessage(R.string.dcn_exit_message)
                .setPositiveButton(R.string.dcn_exit_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.callback(2000, "");
                    }
                })
                .setNegativeButton(R.string.dcn_exit_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.callback(2002, context.getString(R.string.dcn_exit_canceled));
                    }
                })
                .show();
    }

    /**
     * 收到重启广播: 注销当前用户, 通知LogoutListener, 然后重新启动游戏界面
     */
    private void logoutAndRestart() {
        // The token is captured before user is cleared so the logout request can still send it;
        // with no user, null is passed.
        String token = user == null ? null : user.token;
        user = null;
        // Hiding the icon keeps openUserCenter, which needs user, out of reach.
        if (icon != null) {
            icon.setVisibility(View.GONE);
        }
        // In this library onFinish runs after onSuccess or onFailure, so the listener hears the
        // outcome before destroy and the relaunch.
        new AsyncHttpClient().get(SdkUrlBuilder.getLogoutUri(token).toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                // destroy unregisters restartReceiver and clears instance, so getInstance()
                // returns null until getInstance(context, ...) runs again.
                destroy();
                Intent intent = new Intent(activity, activity.getClass());
                // CLEAR_TOP with NEW_TASK starts a fresh copy of the host activity class, and
                // finish ends the current one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onSuccess(String body) {
                String error;
                try {
                    JSONObject result = new JSONObject(body);
                    // Server code 2000 means success with a null error; any other code passes msg,
                    // and malformed JSON passes the exception text.
                    error = result.getInt("code") == 2000 ? null : result.optString("msg");
                } catch (JSONException e) {
                    error = e.getMessage();
                }
                onLogout(error);
            }

            @Override
            public void onFailure(Throwable failure, String body) {
                super.onFailure(failure, body);
                onLogout(String.valueOf(failure.getMessage()));
            }
        });
    }

    /**
     * Does nothing without a listener; a null error is reported as success.
     */
    private void onLogout(String error) {
        if (logoutListener == null) {
            return;
        }
        if (error == null) {
            logoutListener.onLogoutSuccess();
        } else {
            logoutListener.onLogoutError(error);
        }
    }

    /**
     * Shows the icon again after pause, but only while a user is logged in.
     */
    public void resume(Context context) {
        if (user != null) {
            showIcon();
        }
    }

    public void pause() {
        if (icon != null) {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Removing the icon from its parent lets a later showIcon build and attach a fresh one;
     * instance is cleared only if no newer getInstance call replaced it.
     */
    public void destroy() {
        if (icon != null && icon.getParent() != null) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        icon = null;
        activity.unregisterReceiver(restartReceiver);
        if (instance == this) {
            instance = null;
        }
    }
}
