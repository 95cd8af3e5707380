/*
 * Posted by ErrorHideTimer through runOnUiThread, because views may only be changed on the UI
 * thread.
 */
package com.dorrevik.pay;

import android.view.View;

final class ErrorLayerHideTask implements Runnable {
  final ErrorHideTimer timer;

  ErrorLayerHideTask(ErrorHideTimer timer) {
    this.timer = timer;
  }

  @Override
  public final void run() {
    timer.panel.errorLayer.setVisibility(View.GONE);
  }
}
