/*
 * Dialog whose only button broadcasts ACTION_RESTART_GAME. A static field keeps the most recently
 * built instance, getCurrentDialog() returns it, and a restart tap clears it.
 */
package com.dorrevik.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrevik.Dorrevik;
import com.dorrevik.util.R;

public final class TokenErrorDialog extends Dialog implements View.OnClickListener {
  private Context context;
  private LayoutInflater inflater;
  private View contentView;
  private Button restartButton;
  /**
   * Each constructor call overwrites this with the newest instance, and a restart tap resets it to
   * null.
   */
  private static Dialog currentDialog = null;
  public TokenErrorDialog(Context context, int theme) {
    super(context, theme);
    this.context = context;

    inflater = LayoutInflater.from(this.context);
    contentView = inflater.inflate(R.layout.dcn_token_error_dialog, null);
    setContentView(contentView);
    restartButton = (Button) contentView.findViewById(R.id.dcn_restart_button);
    restartButton.setOnClickListener(this);
    currentDialog = this;
  }

  public static Dialog getCurrentDialog() { 
    return currentDialog;
  }

  @Override
  public final void onClick(View v) {
    // The dialog is not dismissed here; only the static reference is cleared, after the broadcast.
    if (v.getId() == R.id.dcn_restart_button) {
      Intent intent = new Intent();
      intent.setAction(Dorrevik.ACTION_RESTART_GAME);
      context.sendBroadcast(intent);
      currentDialog = null;
    }
  }
}
