/*
 * Builds the app's payment provider for BuildConfig.PAYMENT_CHANNEL: Google Play billing, or Alipay,
 * whose pay callback selects the SDK's online environment, then runs PayTask.payV2 with the activity
 * and payload.
 */
package com.garretro.takeandjam;

import android.app.Application;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

final class PaymentChannel {
  static PaymentProvider create(Application application) {
    if (BuildConfig.PAYMENT_CHANNEL.equals("google_play"))
      return new GooglePlayPaymentProvider(application, new GooglePlayApi(), new PlayBillingProvider(application));
    return new AlipayPaymentProvider(
        application,
        new SupportApi(),
        (activity, payload) -> {
          EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
          return new PayTask(activity).payV2(payload, true);
        });
  }
}
