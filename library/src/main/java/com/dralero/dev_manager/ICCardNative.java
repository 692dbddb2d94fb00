/*
 * Loads a native IC card client library and exposes its functions as static native methods, plus
 * two blocking wrappers over asynchronous native calls. Each wrapper takes a one-permit semaphore
 * so only one extended call runs at a time. It then clears stale event permits, starts the native
 * call with a weak reference to this object, and waits up to 60 seconds for postEventFromNative to
 * store the reply in the shared static response field and release a permit. postEventFromNative
 * also forwards every event to a Handler on a looper, which only logs it, and checkCard turns the
 * detectCard reply into a status value.
 */
package com.dralero.dev_manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ICCardNative extends Utils {
    private static final int MSG0 = 0;
    private static final int MSG1 = 1;
    /**
     * Seconds to wait, used both for getting the call slot and for waiting on the native event.
     */
    private static final int OPERATE_CARD_TIME_OUT = 60;

    /**
     * Shared by all instances: written by the native callback and returned as-is by both extended
     * wrappers, so callers get the same array object.
     */
    private static byte[] response;
    private static int eventID;
    private static int detectCardFlag;
    private EventHandler mEventHandler;
    /**
     * Weak reference handed to the native side so that the callback can find this instance without
     * keeping it alive.
     */
    private Object mThis;
    /**
     * Starts at zero, so a wrapper waiting here blocks until postEventFromNative releases a
     * permit.
     */
    private static Semaphore postEventSem = new Semaphore(0);
    /**
     * A single permit, static, so extended calls from all instances run one at a time.
     */
    private static Semaphore doExtendFuncSem = new Semaphore(1);

    static {
        // Runs once when the class loads, before any native method can be called.
        loadJniLib("libdm_ic_card_client.so");
    }

    public ICCardNative() {
        Looper looper;
        // The handler binds to the calling thread's looper if it has one, otherwise to the main
        // looper.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(looper);
        } else {
            mEventHandler = null;
        }

        mThis = new WeakReference<>(this);
    }

    // Invoked by the native library to deliver the result of an asynchronous operation
    private static synchronized void postEventFromNative(Object classThis, int eventId,
            int msg, int arg1, int arg2, Object obj) {

        // classThis is the weak reference passed in by a wrapper; if the instance was collected,
        // the event is dropped with no permit released, so the waiting wrapper times out and
        // returns null.
        ICCardNative devManager = (ICCardNative) ((WeakReference) classThis).get();

        if (devManager == null) {
            return;
        }

        // With no handler, no permit is released either, so the waiter also runs into its timeout.
        if (devManager.mEventHandler != null) {
            Message m = devManager.mEventHandler.obtainMessage(msg, arg1, arg2, obj);
            devManager.mEventHandler.sendMessage(m);
            switch (msg) {
                case MSG0:
                    byte[] data = (byte[]) obj;
                    Log.w("postEventFromNative", "Response Data:\n" + formatHex(data, data.length));
                    // Only MSG0 replaces the response; any other message still releases a permit
                    // below, so the waiter then returns whatever response held before.
                    response = data;
                    break;
                default:
                    Log.e("postEventFromNative", "Unknown message type " + msg);
                    break;
            }

            postEventSem.release();
        }
    }

    private class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.w("handleMessage", "msg: " + msg.what + " , arg1: " + msg.arg1 + " ,arg2: " + msg.arg2);
            switch (msg.what) {
                case MSG0:
                    break;
                default:
                    Log.e("handleMessage", "Unknown message type " + msg.what);
                    break;
            }
        }

    }

    public native static int setCard(byte[] param);

    public native static int doCmdAsync(
            Object classThis,
            byte[] cmd,
            int cmdLen,
            byte[] response,
            int responseLenMax,
            int eventId,
            int postEventCount,
            int timeout);

    public native static byte[] doCmdSync(int slot, byte[] param);

    public native static int operateCardExtend(Object classThis, byte[] param);

    public native static int resetCardExtend(Object classThis);

    public native static int devOpen();

    public native static int devClose();

    public native static byte[] operateCard(byte[] param);

    public native static byte[] resetCard();

    public native static byte[] detectCard();

    public byte[] operateCardExtend(byte[] param) throws Exception {
        Log.w("operateCardExtend", "begin! ");

        // A false result means another extended call held the slot for the whole 60 seconds.
        boolean getSem = ICCardNative.doExtendFuncSem.tryAcquire(ICCardNative.OPERATE_CARD_TIME_OUT, TimeUnit.SECONDS);
        if (!getSem) {//timed out waiting for another extended operation to finish
            return null;
        }

        // An event that came after its call timed out left a permit; it is dropped so that this
        // call waits for its own event.
        ICCardNative.postEventSem.drainPermits();
        // A nonzero code means the native side did not start the operation, so no event will come
        // and the slot is freed at once.
        int ret = operateCardExtend(mThis, param);
        Log.w("operateCardExtend", "ret: " + ret);
        if (ret != 0) {
            ICCardNative.doExtendFuncSem.release();
            return null;
        }

        // wait release
        getSem = ICCardNative.postEventSem.tryAcquire(ICCardNative.OPERATE_CARD_TIME_OUT, TimeUnit.SECONDS);
        // The slot is freed whether or not the event arrived, so a timed-out call does not block
        // the next one.
        ICCardNative.doExtendFuncSem.release();
        if (getSem) {
            return ICCardNative.response;
        }

        return null;
    }

    /**
     * Same sequence as operateCardExtend, starting a native reset instead of a command.
     */
    public byte[] resetCardExtend() throws Exception {
        Log.w("resetCardExtend", "begin! ");
        boolean getSem = ICCardNative.doExtendFuncSem.tryAcquire(ICCardNative.OPERATE_CARD_TIME_OUT, TimeUnit.SECONDS);
        if (!getSem) {
            return null;
        }

        ICCardNative.postEventSem.drainPermits();
        int ret = resetCardExtend(mThis);
        Log.w("resetCardExtend", "ret: " + ret);
        if (ret != 0) {
            ICCardNative.doExtendFuncSem.release();
            return null;
        }

        // wait release
        getSem = ICCardNative.postEventSem.tryAcquire(ICCardNative.OPERATE_CARD_TIME_OUT, TimeUnit.SECONDS);
        ICCardNative.doExtendFuncSem.release();
        if (getSem) {
            return ICCardNative.response;
        }
        return null;
    }

    /**
     * Byte 0 of the detectCard reply is a result code; for example {0, 2} gives 2, while {1, 2}
     * gives 0.
     */
    public static int checkCard() {
        byte[] ret = detectCard();

        if (ret[0] == 0) {
            return ret[1];
        } else {
            return 0;
        }
    }
}
