/*
 * Wraps an Android Handler so messages are keyed by enum constants, with optional argument arrays.
 * Every sent message is also kept in a set guarded by this instance's lock and flagged live
 * through arg1. The handler callback delivers a message only if it is still in the set and still
 * live, which lets removeMessages cancel queued messages and pass their arguments to the removal
 * callback. Delivery goes to the CallBack if one was given, otherwise to the overridable
 * handleMessage methods.
 */
package com.teltario.soundrecorder.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArraySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnumHandler<E extends Enum<?>> {
    /**
     * Messages sent but not yet delivered or removed; read and changed only under this instance's
     * lock.
     */
    private final ArraySet<Message> mMessages = new ArraySet<>();
    private final CallBack<E> mCallBack;
    private final Handler mHandler;
    /**
     * Maps what back to a constant by ordinal, so it must be the enum's values() in declaration
     * order.
     */
    private final E[] mValues;

    public interface CallBack<E> {
        void handleMessage(E c, Object[] os);

        default void handleMessageRemoved(E c, Object[] os) {
        }
    }

    public EnumHandler(E[] values, Looper looper) {
        this(values, looper, null);
    }

    public EnumHandler(E[] values, Looper looper, CallBack<E> callBack) {
        mValues = values;
        mCallBack = callBack;
        mHandler = new Handler(looper, msg -> {
            // The lock covers only the check. The callback runs outside it, so other threads can
            // send or remove messages meanwhile.
            synchronized (this) {
                // Skip messages that were removed or already cancelled
                if (!mMessages.remove(msg) || msg.arg1 != 1) {
                    return true;
                }
            }
            if (callBack != null) {
                callBack.handleMessage(toEnum(msg.what), (Object[]) msg.obj);
            } else {
                handleMessage(toEnum(msg.what), (Object[]) msg.obj);
            }
            msg.arg1 = 0;
            return true;
        });
    }

    // Shift by one so that no enum constant maps to what == 0
    private int toWhat(E e) {
        return e.ordinal() + 1;
    }

    private E toEnum(int what) {
        // Example: a constant with ordinal 2 is sent as what 3 and maps back to mValues[2]. what 0
        // maps to null.
        return what > 0 ? mValues[what - 1] : null;
    }

    /**
     * Returns the argument arrays of every removed message, or an empty list when none are queued.
     * A message sent without arguments contributes a null entry.
     */
    public List<Object[]> removeMessages(E e) {
        final int what = toWhat(e);
        if (!mHandler.hasMessages(what)) {
            return Collections.emptyList();
        }

        final List<Object[]> messages = new ArrayList<>();

        synchronized (this) {
            mMessages.stream()
                    .filter(msg -> msg.what == what)
                    .forEach(msg -> {
                        messages.add((Object[]) msg.obj);
                        // Clearing the flag and removing the message from the set both make the
                        // callback skip it, even if the looper has already dequeued it.
                        msg.arg1 = 0;
                    });
            mMessages.removeIf(msg -> msg.what == what);
        }

        // Drops the messages from the Handler queue as well. The removal callbacks then run on the
        // calling thread, outside the lock.
        mHandler.removeMessages(toWhat(e));

        messages.forEach(os -> {
            if (mCallBack != null) {
                mCallBack.handleMessageRemoved(e, os);
            } else {
                handleMessageRemoved(e, os);
            }
        });

        return messages;
    }

    public void sendMessage(E e) {
        sendMessageDelayed(e, 0);
    }

    public void sendMessage(E e, Object... os) {
        sendMessageDelayed(e, 0, os);
    }

    public void sendMessageDelayed(E e, long delay) {
        final Message msg;
        synchronized (this) {
            // Registered in the set before it is queued, so even a zero delay cannot deliver it
            // before it is tracked.
            msg = mHandler.obtainMessage(toWhat(e));
            msg.arg1 = 1;
            mMessages.add(msg);
        }
        mHandler.sendMessageDelayed(msg, delay);
    }

    public void sendMessageDelayed(E e, long delay, Object... os) {
        final Message msg;
        synchronized (this) {
            msg = mHandler.obtainMessage(toWhat(e), os);
            msg.arg1 = 1;
            mMessages.add(msg);
        }
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Default does nothing; subclasses override it when no CallBack was given.
     */
    public void handleMessage(E e, Object[] os) {
    }

    public void handleMessageRemoved(E e, Object[] os) {
    }
}
