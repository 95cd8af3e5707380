/*
 * Dialog for switching accounts: exit and cancel only dismiss it. Restart passes code 2003 to the
 * callback, clears the stored user, saves a preference flag marking the restart as an account
 * switch, and broadcasts ACTION_RESTART_GAME.
 */
package com.dorrevik.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

public final class SwitchAccountDialog extends Dialog implements View.OnClickListener {
  private Context context;
  private LayoutInflater inflater;
  private View contentView;
  private Button cancelButton;
  private Button restartButton;
  private CallbackListener<String> callback;
  private Handler handler;

  public SwitchAccountDialog(Context context, int theme, Handler handler,
      CallbackListener<String> callback) {
    super(context, theme);
    this.context = context;
    this.handler = handler;
    this.callback = callback;

    inflater = LayoutInflater.from(this.context);
    contentView = inflater.inflate(R.layout.dcn_switch_account, null);
    setContentView(contentView);

    contentView.findViewById(R.id.dcn_switch_account_exit).setOnClickListener(this);
    cancelButton = (Button) contentView.findViewById(R.id.dcn_cancel_button);
    cancelButton.setOnClickListener(this);
    restartButton = (Button) contentView.findViewById(R.id.dcn_restart_button);
    restartButton.setOnClickListener(this);
  }

  @Override
  public final void onClick(View v) {
    int id = v.getId();
    if (id == R.id.dcn_switch_account_exit) {
      dismiss();
    } else if (id == R.id.dcn_cancel_button) {
      dismiss();
    } else if (id == R.id.dcn_restart_button) { 
      // The callback is optional; without one, restart still clears the user and sends the
      // broadcast.
      if (callback != null) { 
        callback.callback(2003, null);
      }
      // Clearing the user and saving the flag both happen before the broadcast is sent.
      Util.cleanUserTO(context);

      Util.sharedPreferencesSave(context,
          "KEY_SP_RESTART_APP_TO_SWITCH_ACCOUNT",
          true);

      Intent intent = new Intent();
      intent.setAction(Dorrevik.ACTION_RESTART_GAME);
      // The restart branch never calls dismiss().
      context.sendBroadcast(intent);
    }
  }
}
