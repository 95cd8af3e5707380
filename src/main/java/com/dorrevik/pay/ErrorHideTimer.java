/*
 * Thread that checks every 500 ms whether the error has shown for DISMISS_DELAY_MS, then hides the
 * panel's error layer on the UI thread unless cancel() ran first.
 */
package com.dorrevik.pay;

final class ErrorHideTimer extends Thread {
  final RechargeInputPanel panel;
  private volatile boolean running = true;

  ErrorHideTimer(RechargeInputPanel panel) { 
    super();
    this.panel = panel;
  }

  public final void cancel() {
    panel.hideTimer = null;
    running = false;
  }

  @Override
  public final void run() {
    while (running) { 
      // errorShownTime is read again on each pass, so showing an error again restarts the 3000 ms
      // wait.
      long elapsed = System.currentTimeMillis() - panel.errorShownTime;

      if (elapsed >= RechargeInputPanel.DISMISS_DELAY_MS) { 
        break;
      }

      try { 
        Thread.sleep(500);
      } catch (InterruptedException e) { 
        e.printStackTrace();
      }
    }

    if (running) {
      panel.activity.runOnUiThread(new ErrorLayerHideTask(this));
      panel.hideTimer = null;
    }
  }
}
