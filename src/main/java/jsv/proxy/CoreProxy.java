/*
 * Adapts the SdkBridge interface onto one LoaderCoreImpl created from the constructor's Context:
 * each bridge call is forwarded with its arguments unchanged, handleCommand becoming a synchronous
 * call that returns a Bundle and sendEvent an asynchronous one carrying a callback id and flags.
 */
package jsv.proxy;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solvetra.jsview.loader.SdkBridge;
import com.solvetra.jsview.loader.core.LoaderCoreImpl;

import java.lang.reflect.Method;

public class CoreProxy
  implements SdkBridge
{
  private LoaderCoreImpl core = null;

  public CoreProxy(Context context)
  {
    initCore(context);
  }

  @Override
  public void onDestroy()
  {
    this.core.onTearDown();
  }

  @Override
  public Bundle handleCommand(String method, Bundle args)
  {
    return this.core.syncCall(method, args);
  }

  @Override
  public void onUnbind()
  {
    this.core.onUnbind();
  }

  @Override
  public void onRebind()
  {
    this.core.onRebind();
  }

  @Override
  public void sendEvent(String method, Bundle args, String callbackId, int flags)
  {
    this.core.asyncCall(method, args, callbackId, flags);
  }

  @Override
  public void registerBinder(String name, IBinder listener)
  {
    this.core.registerEventListener(name, listener);
  }

  @Override
  public void onBind()
  {
    this.core.onBind();
  }

  @Override
  public void registerMethod(String name, Object target, Method method)
  {
    this.core.registerMethod(name, target, method);
  }

  private void initCore(Context context)
  {
    Log.d("CoreProxyInside", "initCore...");
    // The core is built in the constructor, so every forwarding method can rely on it being
    // non-null.
    this.core = new LoaderCoreImpl(context);
  }
}
