/*
 * Maps a command name and argument Bundle to a synchronous reply built by AckFactory: code 0 for
 * the three recognized commands, code 1 for any other name. For the whole switch it holds an
 * IdleGuard locker tagged "SyncApi" and releases it in a finally block, even when a command
 * throws. One command forwards an event through the MessengerManager given at construction.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;

import com.solvetra.jsview.loader.intf.ParamsBuilder;

public class CommandDispatcher {
    /**
     * Receives the events fired by testCommandRequestEvent.
     */
    MessengerManager target;

    public CommandDispatcher(Context context, MessengerManager manager) {
        target = manager;
    }

    public Bundle dispatch(String functionName, Bundle functionArgs) {
        Bundle resultArg = null;
        // Acquired before the try, so the finally block only ever releases a locker that was
        // actually obtained.
        IdleGuard.IdleLocker locker = IdleGuard.getInstance().acquireLocker("SyncApi");
        try {
            switch (functionName){
                case "testCommand":{
                    // 测试接口：回传收到的参数
                    // A null functionArgs throws here; the locker is still released.
                    Bundle ret = ParamsBuilder.build(functionArgs.getString("0"), "msg0", 1.0f);
                    resultArg = AckFactory.createAck(0, ret);
                    break;
                }
                case "EnableDebugFlags":{
                    CoreManager.setDebugFlags(functionArgs.getString("0"));
                    resultArg = AckFactory.createAck(0, null);
                    break;
                }
                case "testCommandRequestEvent": {
                    // Argument "1" holds the event parameters in string form, which ParamsBuilder
                    // turns into a Bundle; argument "0" names the event.
                    Bundle eventArgs = ParamsBuilder.parseParams(functionArgs.getString("1"));
                    target.fireEvent(functionArgs.getString("0"), eventArgs);
                    resultArg = AckFactory.createAck(0, null);
                    break;
                }
                default:{
                    // An unrecognized name is answered with code 1 and no payload instead of
                    // throwing.
                    resultArg = AckFactory.createAck(1, null);
                    break;
                }
            }
        }finally {
            locker.release();
        }
        return resultArg;
    }
}
