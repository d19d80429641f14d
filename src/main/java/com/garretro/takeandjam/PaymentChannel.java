/*
 * Builds the app's payment provider. Its pay callback selects the SDK's online environment, then
 * runs PayTask.payV2 with the activity and payload.
 */
package com.garretro.takeandjam;

import android.app.Application;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

final class PaymentChannel {
  static PaymentProvider create(Application application) {
    return new AlipayPaymentProvider(
        application,
        new SupportApi(),
        (activity, payload) -> {
          EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
          return new PayTask(activity).payV2(payload, true);
        });
  }
}
