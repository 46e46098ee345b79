/*
 * Turns messages from the recording thread into LocalRecorderCallback calls on the controller's
 * listener: what 10000 carries a state, 10001 an error and 10002 an info code, each in arg1.
 */
package com.teltario.soundrecorder.controller;

import android.os.Handler;
import android.os.Message;

import com.teltario.soundrecorder.utils.common.AppLog;

final class RecordHandler extends Handler {

    private RecordController controller = null;

    RecordHandler(RecordController controller) {
        this.controller = controller;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 10000:
                controller.notifyStateChanged(msg.arg1);
                break;
            // Error 3009 reaches the listener as 3007 and any other code unchanged; after each
            // reported error the listener also gets state 2000. Without a listener neither
            // happens.
            case 10001:
                if (controller.listener != null) {
                    switch (msg.arg1) {
                    case 3009:
                        controller.listener.onError(3007);
                        break;
                    default:
                        controller.listener.onError(msg.arg1);
                        break;
                    }

                    controller.notifyStateChanged(2000);
                } else {
                    AppLog.info("smile", "error listen =null");
                }
                break;
            case 10002:
                // Only info code 4000 is forwarded, as onTick(4000); other info codes are dropped.
                if (controller.listener != null) {
                    switch (msg.arg1) {
                    case 4000:
                        controller.listener.onTick(msg.arg1);
                        break;
                    default:
                        break;
                    }
                } else {
                    AppLog.info("smile", "error info listen =null");
                }
                break;
        }
        super.handleMessage(msg);
    }
}
