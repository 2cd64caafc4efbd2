/*
 * Runs asynchronous loader commands on worker threads and routes their results back to clients.
 * dispatch starts one thread per request. runCommandInThread holds an IdleGuard locker while the
 * command runs and builds an ack bundle with AckFactory. It then posts onCommandDone to the main
 * thread, which sends the ack through MessengerManager and only then releases the locker. Core
 * download progress is also reposted to the main thread and broadcast as a CoreDownload event, so
 * every MessengerManager call here runs on the main looper.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

public class AsyncCallDispatcher {
    Context context;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    MessengerManager messengerManager = null;

    public AsyncCallDispatcher(Context context, MessengerManager manager) {
        messengerManager = manager;
        this.context = context;
    }

    /**
     * Addresses one ack: the command id, the client name used to find its Messenger, and the
     * client's seq.
     */
    public static class AsyncCallRequest {
        public AsyncCallRequest(String cmdId, String clientName, int seq) {
            this.cmdId = cmdId;
            this.clientName = clientName;
            this.seq = seq;
        }

        String cmdId;
        String clientName;
        int seq;
    }

    private CoreUpdater.CoreDownloadCallback createDownloadCallback() {
        AsyncCallDispatcher svr = this;
        return (stepMax, stepNow, downTotal, downNow, info) -> {
            svr.onCoreDownloadProgress(stepMax, stepNow, downTotal, downNow, info);
        };
    }

    /**
     * Packs the progress into a FormatRev 1 bundle, storing the byte counts as int values.
     */
    private void onCoreDownloadProgress(int stepMax, int stepNow, long downTotal, long downNow, String info) {
        Bundle progressInfo = new Bundle();
        progressInfo.putInt("FormatRev", 1);
        progressInfo.putInt("StepMax", stepMax);
        progressInfo.putInt("StepNow", stepNow);
        progressInfo.putInt("DownTotal", (int) downTotal);
        progressInfo.putInt("DownNow", (int) downNow);
        progressInfo.putString("Info", info);

        AsyncCallDispatcher svr = this;
        mainHandler.post(()-> svr.sendDownloadProgress(progressInfo));
    }

    private void sendDownloadProgress(Bundle bundle) {
        messengerManager.fireEvent("CoreDownload", bundle);
    }

    /**
     * Runs on the main thread. The idle countdown can restart only after the reply has been handed
     * to MessengerManager.
     */
    private void onCommandDone(String cmdId, AsyncCallRequest callback, Bundle result, IdleGuard.IdleLocker locker) {
        Log.d("AsyncApiManager", "Finished cmd id=" + cmdId);
        messengerManager.sendAsyncAck(callback, result);
        if (locker != null)
            locker.release();
    }

    private void runCommandInThread(String cmdId, Bundle argBundle, String clientName, int seq) {
        AsyncCallRequest callback = new AsyncCallRequest(cmdId, clientName, seq);
        Bundle outBundle = null;

        IdleGuard.IdleLocker locker = null;
        // WaitServiceIdle takes no locker. It waits for the locker list to empty, so holding a
        // locker of its own would keep it waiting.
        if (!cmdId.equals("WaitServiceIdle")) {
            locker = IdleGuard.getInstance().acquireLocker("AsyncApi");
        }

        Log.d("AsyncApiManager", "Do cmd id=" + cmdId);

        try {
        switch (cmdId) {
            case "testCommandAsync": {
                // Locking on a string literal locks the interned instance. Concurrent runs of the
                // same command wait for each other, while different commands still proceed.
                synchronized ("testCommandAsync") {
                    String arg0 = argBundle.getString("0");
                    Bundle msg = ParamsBuilder.build(arg0, "msg1", 2.f);
                    outBundle = AckFactory.createAck(0, msg);
                }
                break;
            }

            case "HoldService": {
                synchronized ("HoldService") {
                    // Argument "0" is the sleep time in milliseconds, 1000 when absent.
                    int delay = argBundle.getInt("0", 1000);
                    SystemClock.sleep(delay);
                    outBundle = AckFactory.createAck(0, new Bundle());
                }
                break;
            }

            case "RequestRemoteJsvCoreV4": {
                synchronized ("RequestRemoteJsvCoreV4") {
                    CoreUpdater.CoreDownloadCallback callbackSvr = createDownloadCallback();
                    // Arguments "0" to "3" are the core version, requesting package, update URL
                    // and network config JSON; the last two may be absent.
                    Bundle result = CoreManager.requestCore(context, argBundle.getString("0"),
                            argBundle.getString("1"),
                            argBundle.getString("2", null),
                            argBundle.getString("3", null),
                            callbackSvr);
                    if (result != null) {
                        outBundle = AckFactory.createAck(0, result);
                    }
                    else {
                        outBundle = AckFactory.createAck(-1, null);
                    }
                }
                break;
            }

            case "WaitServiceIdle": {
                synchronized ("WaitServiceIdle") {
                    IdleGuard.getInstance().waitForIdle();
                    // Waits for the lockers to clear, sleeps 25 s, waits again, then sleeps 5 s.
                    // The ack therefore comes at least 30 s after the command starts.
                    SystemClock.sleep(25000);
                    IdleGuard.getInstance().waitForIdle();
                    SystemClock.sleep(5000);
                    outBundle = AckFactory.createAck( 0, new Bundle());
                }
                break;
            }

            case "UpdateCoreUseTimeStamp": {
                TimeOfWorld.waitForTime(15000);
                long timestamp = TimeOfWorld.getWorldTime();

                CoreUpdater.getInstance().updateCoreUseTimeStamp(
                    context, timestamp, argBundle.getString("0"), argBundle.getString("1")
                );
                outBundle = AckFactory.createAck( 0, new Bundle());
            }
            break;

            default: {
                // Unknown command ids get status 1 with no data, which keeps them apart from the
                // -1 used for failures.
                outBundle = AckFactory.createAck(1, null);
                break;
            }
        }

        } catch (RuntimeException e) {
            // A RuntimeException from any command, such as a null argBundle, still yields a -1
            // ack, so the locker is released.
            Log.e("AsyncApiManager", "Failed cmd id=" + cmdId, e);
            outBundle = AckFactory.createAck(-1, null);
        }
        // These are effectively final copies, needed because the lambda cannot capture outBundle
        // or locker, which are reassigned above.
        AsyncCallDispatcher svr = this;
        Bundle result = outBundle;
        IdleGuard.IdleLocker releaser = locker;
        mainHandler.post(()-> svr.onCommandDone(cmdId, callback, result, releaser));
    }

    /**
     * Returns at once. Each request gets a new thread, and nothing limits how many run together.
     */
    public void dispatch(String cmdId, Bundle argBundle, String clientName, int seq) {
        AsyncCallDispatcher svr = this;
        Thread thd = new Thread(()-> svr.runCommandInThread(cmdId, argBundle, clientName, seq));
        thd.start();
    }

}
