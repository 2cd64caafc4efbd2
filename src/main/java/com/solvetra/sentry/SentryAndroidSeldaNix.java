/*
 * Starts the Sentry Android SDK with an optional NDK integration and an event processor. The
 * integration is added only if SentryNdk's native libraries load; otherwise setup still finishes
 * without it. The processor attaches a collected log to some events before passing them on through
 * f.a.
 */
package com.solvetra.sentry;

import android.content.Context;
import android.util.Log;

import com.solvetra.sentry.ndk.NdkIntegration;
import com.solvetra.sentry.ndk.SentryNdk;

import io.sentry.Attachment;
import io.sentry.EventProcessor;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.f;
import io.sentry.protocol.SentryTransaction;

import java.lang.reflect.Constructor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SentryAndroidSeldaNix
{
  public static void init(Context context)
  {
    // The application context is passed so the SDK holds no reference to a shorter-lived context
    // such as an activity.
    SentryAndroid.init(context.getApplicationContext(), new Sentry.OptionsConfiguration<SentryAndroidOptions>()
    {
      @Override
      public void configure(@NotNull SentryAndroidOptions options)
      {
        try
        {
          // getConstructor throws NoSuchMethodException unless NdkIntegration has a public
          // constructor taking a single Class; the catch below handles that case too.
          Constructor<NdkIntegration> constructor =
            NdkIntegration.class.getConstructor(Class.class);
  
          // Reading the field initializes SentryNdk, which loads the native libraries.
          int version = SentryNdk.version;
          options.addIntegration(
            constructor.newInstance(SentryNdk.class)
          );
  
        } catch (Exception | LinkageError e)
        {
          // Any failure, including a library load error raised while SentryNdk initializes, is
          // only printed, so configuration goes on and the event processor is still added.
          e.printStackTrace();
        }
  
  
        options.addEventProcessor(new EventProcessor()
        {
          @Override
          @Nullable
          public SentryEvent process(@NotNull SentryEvent event, @NotNull Hint hint)
          {
            if (event.q0() == SentryLevel.FATAL
                && !"native".equals(event.I()))
            {
              Log.d("SentryAndroidSeldaNix", "addAttachment log");
              String log = Utils.collectLog(200, 200, 200);
              // getBytes uses the platform default charset, which is UTF-8 on Android.
              hint.addAttachment(new Attachment(log.getBytes(), "file.log"));
            }
            return f.a(this, event, hint);
          }
  
          @Override
          public SentryTransaction process(SentryTransaction transaction, Hint hint)
          {
            return f.b(this, transaction, hint);
          }
        });
      }
    });
  }
  
  public static void setUuid(String uuid)
  {
    Sentry.w("uuid", uuid);
  }
}
