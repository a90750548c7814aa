/*
 * Receives the system back gesture through the platform back dispatcher and sends it to
 * MainActivity.goBack, the same path onBackPressed uses.
 */
package com.velbedor.app;

import android.window.OnBackInvokedCallback;

/** API 33+ 的返回回调，交给 MainActivity.goBack */
public final class BackCallback implements OnBackInvokedCallback {
  public final MainActivity activity;

  public BackCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onBackInvoked() {
    activity.goBack();
  }
}
