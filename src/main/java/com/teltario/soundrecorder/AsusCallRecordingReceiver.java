/*
 * Forwards received broadcasts to RecorderService, choosing the forwarding form by the action's
 * suffix. Call-recording, phone-state and shutdown broadcasts pass on only their extras. Shutdown
 * also gets a "cmd" of "stoprecording". Notification-click actions pass on just the action. The
 * app open/close, recording and quality_set actions pass on the action plus an optional "param"
 * extra. Any other action starts nothing.
 */
package com.teltario.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.soundrecorder.service.RecorderService;
import com.teltario.soundrecorder.utils.RecorderNotification;
import com.teltario.soundrecorder.utils.common.AppLog;

public class AsusCallRecordingReceiver extends BroadcastReceiver
{
  /**
   * Never changed in this class. It is only read by the log line below.
   */
  private boolean enabled = true;

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    AppLog.info("smile", paramIntent.getAction() + " hello receiver " + String.valueOf(this.enabled));
    String str = paramIntent.getAction();

    // Actions are matched with endsWith, so any prefix before these suffixes is accepted.
    if ((!str.endsWith("ASUS.SOUNDRECORDER.CALLRECORDING")) && (!str.endsWith("android.intent.action.PHONE_STATE")) && (!str.endsWith("android.intent.action.ACTION_SHUTDOWN"))) {
      if ((!str.endsWith(RecorderNotification.cancelClickAction)) && (!str.endsWith(RecorderNotification.pauseClickAction)) && (!str.endsWith("RESUME_CLICK_ACTION")) && (!str.endsWith(RecorderNotification.stopClickAction)) && (!str.endsWith(RecorderNotification.managerPauseClickAction)) && (!str.endsWith(RecorderNotification.managerPlayingClickAction)) && (!str.endsWith(RecorderNotification.managerStopClickAction)))
      {
        if ((!str.endsWith("com.teltario.soundrecorder.opcallrecording")) && ((str.endsWith("com.teltario.soundrecorder.app.open")) || (str.endsWith("com.teltario.soundrecorder.app.close")) || (str.endsWith("com.teltario.soundrecorder.recording")) || (str.endsWith("com.teltario.soundrecorder.quality_set"))))
        {
          Intent localIntent = new Intent(paramContext, RecorderService.class);
          localIntent.setAction(str);
          String param = paramIntent.getStringExtra("param");

          // "param" is copied only when the sender supplied it, so the service intent carries no
          // extras otherwise.
          if (param != null) {
            Bundle bundle = new Bundle();
            bundle.putString("param", param);
            localIntent.putExtras(bundle);
          }
          paramContext.startService(localIntent);
        }
      }
      else
      {
        Intent localIntent = new Intent(paramContext, RecorderService.class);
        localIntent.setAction(str);
        paramContext.startService(localIntent);
      }
    }
    else
    {
      Bundle extras = paramIntent.getExtras();
      // A shutdown broadcast may arrive without extras, so a bundle is created just to carry the
      // stop command.
      if (paramIntent.getAction().endsWith("android.intent.action.ACTION_SHUTDOWN")) {
        if (extras == null)
          extras = new Bundle();
        extras.putString("cmd", "stoprecording");
      }

      // This intent gets no action. The service receives only the copied extras.
      Intent localIntent = new Intent(paramContext, RecorderService.class);
      if (extras != null)
        localIntent.putExtras(extras);

      paramContext.startService(localIntent);
    }
  }
}
