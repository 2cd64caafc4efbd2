/*
 * Service-side facade that every exported method goes through. The constructor sets up global
 * helpers first, including the IdleGuard and ServiceTerminator singletons that later calls rely
 * on. It then builds one MessengerManager and hands it to both the async and sync dispatchers.
 * Async calls return at once and reply through registered client Messengers, while sync calls
 * return a bundle directly. Bind callbacks pause ServiceTerminator and unbind resumes it.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solvetra.data_collector_common.DataCollectorBase;
import com.solvetra.data_collector_http.DataCollector;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.SystemInfo;
import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.proguard.annotation.DexExport;

import java.lang.reflect.Method;

@DexExport
public class LoaderCoreImpl {
    Context context = null;

    MessengerManager messengerManager;
    AsyncCallDispatcher asyncDispatcher;
    CommandDispatcher syncCallHandler;

    @DexExport
    public LoaderCoreImpl(Context context)
	{
		this.context = context;
		NetConnectionHelper.init(this.context);
		NetConnectionHelper.startMonitoring();

        TimeOfWorld.updateContext(this.context);

        // IdleGuard must exist before any async call, because AsyncCallDispatcher fetches its
        // instance for every command.
        IdleGuard.init();

        // Set up here because onBind, onRebind and onUnbind call ServiceTerminator.getInstance.
        ServiceTerminator.init(this.context);

        // Both dispatchers receive this same MessengerManager, the registry that
        // registerEventListener fills.
        messengerManager = new MessengerManager();
        asyncDispatcher = new AsyncCallDispatcher(context, messengerManager);
        syncCallHandler = new CommandDispatcher(context, messengerManager);

        logVersion();

        initDataCollector();
	}

	private void logVersion()
    {
        Log.d("LoaderCoreImpl", "LoaderCore: VerName=" + ServiceSdkGlobal.SERVICE_VERNAME + " VerCode=" + ServiceSdkGlobal.SERVICE_VERCODE);
    }

    /**
     * Failures here are logged and swallowed, so the constructor still completes.
     */
    private void initDataCollector() {
        try {
            TimeGapControl.init(context);
            DataCollectorBase collector = DataCollector.getInstance();
            collector.init(
                    context, "jsview",
                    SystemInfo.getWifiMac(context),
                    SystemInfo.getWireMac(context),
                    SystemInfo.getDeviceInfo(), SystemInfo.getUniqueId(context)
            );
        }
        catch (Exception e) {
            Log.e("LoaderCoreImpl", "init TimeGapControl error", e);
        }
    }

    @DexExport
	public void asyncCall(String apiName, Bundle argsBundle, String clientName, int seq)
	{
        // Returns before the command runs; the result arrives later as a what=2 message to the
        // client registered under clientName.
        asyncDispatcher.dispatch(apiName, argsBundle, clientName, seq);
	}

    @DexExport
    public Bundle syncCall(String apiName, Bundle argsBundle)
    {
        return syncCallHandler.dispatch(apiName, argsBundle);
    }

    @DexExport
    public void registerMethod(String purpose, Object instance, Method method) {
        // Maps purpose strings to CoreManager slots: the version getter to 1 and the extractor to
        // 2. Any other purpose is logged and ignored.
        switch (purpose) {
            case "EmbeddedSdkGetVersion":
                CoreManager.registerEmbedded(1, instance, method);
                break;

            case "EmbeddedSdkExtract":
                CoreManager.registerEmbedded(2, instance, method);
                break;

            default:
                Log.e("LoaderCoreImpl", "Error:registerMethod() unknown purpose:" + purpose);
                break;
        }
    }

    @DexExport
    public void registerEventListener(String clientName, IBinder stub) {
        messengerManager.addClient(clientName, stub);
    }

    @DexExport
    public void onBind() {
        ServiceTerminator.getInstance().pause();
    }

    @DexExport
    public void onRebind() {
        ServiceTerminator.getInstance().pause();
    }

    @DexExport
    public void onUnbind() {
        ServiceTerminator.getInstance().resume();
    }

    @DexExport
    public void onTearDown() {
    }
}
