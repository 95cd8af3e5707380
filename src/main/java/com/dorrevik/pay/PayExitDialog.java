/*
 * Confirmation dialog shown when leaving payment, with cancel and continue buttons that both route
 * to onClick. Cancel ends the flow through the shared PayController.webClient, cast to
 * PayWebViewClient, and the static PayController.isSdkPay flag picks the call. Continue only
 * closes the dialog.
 */
package com.dorrevik.pay;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrevik.util.R;

/**
 * 支付退出确认窗口
 */
final class PayExitDialog extends Dialog implements View.OnClickListener {
    final PayController host;
    private Button cancelButton;  //取消按钮
    private Context context;
    private View contentView;
    private Button continueButton; //页面继续按钮
    private LayoutInflater inflater;

    /**
     * @param context 上下文
     * @param theme   主题
     */
    public PayExitDialog(PayController host, Context context, int theme) {
        super(context, theme);
        this.host = host;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        contentView = inflater.inflate(R.layout.dcn_payment_exit_dialog, null);
        setContentView(contentView);
        cancelButton = (Button) contentView.findViewById(R.id.dcn_payment_cancel_button);
        cancelButton.setOnClickListener(this);
        continueButton = (Button) contentView.findViewById(R.id.dcn_payment_continue_button);
        continueButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dcn_payment_cancel_button) { // 取消
            // With isSdkPay set the payment ends as fail; otherwise onUCenterResult gets cancel. A
            // null host callback skips both calls, so cancel then does nothing.
            if (PayController.isSdkPay && host.callback != null) {
                ((PayWebViewClient) PayController.webClient).finishPay("fail");
            } else if (!PayController.isSdkPay && host.callback != null) {
                ((PayWebViewClient) PayController.webClient).onUCenterResult("cancel");
            }
        } else if (id == R.id.dcn_payment_continue_button) {
            dismiss();
        }
    }
}
