package cn.seldanix;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

/**
 * Background initialisation. Installs the Lua files, repairs them if any is empty, then
 * initialises the parser.
 */
class SeldanixParserHelper$1
        implements Runnable
{
    SeldanixParserHelper helper;

    @Override
    public void run()
    {
        // the result of these package checks is not used
        if (!helper.context.getPackageName().equals("com.cydara.tv") && !helper.context.getPackageName().equals("com.kantvlive.tv")
                && !helper.context.getPackageName().equals("com.cydara.tv_test"))
        {
            helper.context.getPackageName().equals("com.cibnos.mvideo");
        }
        // Times only the install step, for the log line below.
        long startTime = System.currentTimeMillis();
        helper.updateLua.installLuaFiles();
        SentryLogcatAdapter.d("SeldanixParserHelper", "parser init：" + (System.currentTimeMillis() - startTime));
        File luaDir = new File(helper.updateLua.getLuaDir());
        File[] files = null;
        if (luaDir.exists())
            files = luaDir.listFiles();

        // A missing or empty Lua directory skips the size check entirely.
        if ((files != null) && (files.length > 0))
        {
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                Log.d("SeldanixParserHelper", "size:" + file.length());
                // an empty file means the lua files are broken, so they are installed again
                if (file.length() == 0L)
                {
                    helper.updateLua.clearLuaFiles();
                    helper.updateLua.installLuaFiles();
                    break;
                }
            }
        }

        // If init throws, the Lua files are reinstalled and init is tried once more. A second
        // failure counts as not initialised.
        boolean initOk;
        try
        {
            initOk = helper.urlParser.init();
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            helper.updateLua.clearLuaFiles();
            helper.updateLua.installLuaFiles();
            try
            {
                initOk = helper.urlParser.init();
            }
            catch (Throwable retryThrowable)
            {
                retryThrowable.printStackTrace();
                initOk = false;
            }
        }

        // initialized is set before the listener runs, so the listener sees the helper as ready.
        if (initOk)
        {
            helper.initialized = true;
            if (helper.updateListener != null)
                helper.updateListener.onUpdateComplete(true);
        }
        else if (helper.updateListener != null)
        {
            helper.updateListener.onUpdateComplete(false);
        }
    }
}
