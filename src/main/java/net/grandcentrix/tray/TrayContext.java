/*
 * Wraps an Android Context and passes through its app info, package data and the Context itself,
 * while getContentResolver switches on a flag between the Context's resolver and a
 * TrayLocalContentResolver built when single-process mode is turned on.
 */
package net.grandcentrix.tray;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.grandcentrix.tray.provider.TrayLocalContentResolver;

public class TrayContext
{
  private Context a;
  private TrayLocalContentResolver c;
  private boolean b;

  public TrayContext(Context context)
  {
    this.a = context;
    this.b = false;
  }

  public void enableSingleProcess(boolean enabled)
  {
    this.b = enabled;
    // Turning the mode off drops the local resolver, so a later enable builds a fresh one bound to
    // this context.
    if (this.b)
      this.c = new TrayLocalContentResolver(this);
    else
      this.c = null;
  }

  public ApplicationInfo getApplicationInfo()
  {
    return this.a.getApplicationInfo();
  }

  public ContentResolver getContentResolver()
  {
    if (!this.b)
      return this.a.getContentResolver();
    return this.c;
  }

  public Context getContext()
  {
    return this.a;
  }

  public PackageManager getPackageManager()
  {
    return this.a.getPackageManager();
  }

  public String getPackageName()
  {
    return this.a.getPackageName();
  }
}
