/*
 * Turns a page URL into a parse result, delivered through ParseResultCallback, by running either
 * AndroidParser or a Lua script on a three-thread pool. init must run first: it checks for
 * main.lua under the app's data directory, then creates three Lua states from LuaStateFactory and
 * prepares each with initLua, which registers print, parseResult and a module loader, sets search
 * paths and runs main.lua. ParseUrl asks AndroidParser whether it handles the URL and otherwise
 * calls luaParse, which runs the script's global parse function on an idle state; the script's
 * parseResult calls reach the callback. Lua print output is posted to the Handler and logged on
 * its thread.
 */
package com.seldanix.parseradapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.luajava.JavaFunction;
import com.luajava.LuaState;
import com.luajava.LuaStateFactory;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlParser {
    private long stime;
    private Context mContext;
    /**
     * Static, so it is shared by all instances; it is only incremented for the duration log line
     * in ParseUrl.
     */
    private static int count=0;
    private static final String TAG = "VideoUrlParser";
    private String luaDir;
    /**
     * Three worker threads, the same count as the Lua states created in init, so at most three
     * parses run at once.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);
    private Handler mHandler;
    public final static Map<String,Object> localMap=new Hashtable<String,Object>();
    private Boolean debug = false;
    private ParseResultCallback mPcb;

    public VideoUrlParser(Context context, ParseResultCallback pcb) {
        mContext = context;
        mPcb = pcb;
        luaDir = context.getApplicationInfo().dataDir +"/luafiles/";
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one; what == 1 messages carry print output.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    String logs = (String) msg.obj;
                    showlogs(logs);
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Prepares one fresh state and runs main.lua in it; returns false when loading or running
     * main.lua fails.
     */
    private boolean initLua(LuaState state){
        // Install-directory prefix; cpath appends the suffixes "1" and "2" to it.
        String uri = "/data/app/" + mContext.getPackageName() + "-";
        String LIB_SO = "/lib?.so;";
        String LIB = mContext.getApplicationInfo().dataDir + "/lib";
        String CPATH = LIB + LIB_SO;

        state.openLibs();
        // Exposes the Context to scripts as the global "activity".
        state.pushJavaObject(mContext);
        state.setGlobal("activity");
        LuaPrint print = new LuaPrint(state);
        print.register("print");
        LuaParseResult result = new LuaParseResult(state);
        result.register("parseResult");
        LuaAssetLoader loader = new LuaAssetLoader(state);
        // Leaves the package table on the stack; the block below edits its loaders, path and cpath
        // fields.
        state.getGlobal("package");
        {
            //set loaders
            state.getField(-1, "loaders");
            // Appends the asset loader after the existing entries, e.g. at index 5 when loaders
            // holds 4; rawSetI(-2) targets the loaders table because the function sits at -1.
            int iTable = state.objLen(-1);
            state.pushJavaFunction(loader);
            state.rawSetI(-2, ++iTable);
            // Pops loaders so package is back at -2 once each path string is pushed.
            state.pop(1);

            //set folder
            String  path = "./?.lua;"+luaDir+ "?.lua;";
            state.pushString(path);
            state.setField(-2, "path");

            // Native module search covers luaDir, the app's lib directory, both "-1" and "-2"
            // install directories for arm and arm64, older app-lib locations and the system lib
            // directory.
            String cpath = "./?.so;" + luaDir+"?.so;" + CPATH + uri + "1/lib/arm/lib?.so;" + uri + "1/lib/arm64/lib?.so;" + uri + "2/lib/arm/lib?.so;" + uri + "2/lib/arm64/lib?.so;" + "/data/app-lib/" + mContext.getPackageName() + "-1/lib?.so;" + "/data/app-lib/" + mContext.getPackageName() + "-2/lib?.so;/system/lib/lib?.so;";

            state.pushString(cpath);

            state.setField(-2, "cpath");

            state.pop(1);
        }
        // Clears the stack so that after LdoFile index -1 holds main.lua's error message, if any.
        state.setTop(0);
        int res = state.LdoFile(luaDir+"main.lua");
        SentryLogcatAdapter.d("VideoUrlParser", "dofile error lala " + state.toString(-1));
        if (res != 0)
        {
            // Fetches debug.traceback, drops the debug table and moves traceback below the error
            // message for the pcall that follows.
            state.getGlobal("debug");
            state.getField(-1, "traceback");
            state.remove(-2);
            state.insert(-2);

            // The error is logged only when this call returns 0; false is returned in either case.
            if(state.pcall(0, 0, -2) == 0)
            {
                SentryLogcatAdapter.d("VideoUrlParser", "dofile error" + state.toString(-1));
            }
            return false;
        }
        return true;
    }

    /**
     * Runs the Lua "parse" function on an idle state; reports a failure result on error.
     * @param url
     * @return the Lua error message, or null on success
     */
    private String luaParse(String url) {
        LuaState l = LuaStateFactory.getNextIdleState();
        l.isIdle = false;
        Log.i("VideoUrlParser", "l_index"+l.stateId);

        l.setTop(0);
        // After these steps the stack is [traceback, parse]; pushing the context and URL makes it
        // [traceback, parse, context, url], which is why pcall takes two arguments and error
        // handler index -4.
        l.getGlobal("parse");
        l.getGlobal("debug");
        l.getField(-1, "traceback");
        l.remove(-2);
        l.insert(-2);

        l.pushJavaObject(mContext);
        l.pushString(url);

        String res_msg = null ;
        // On success, reporting is left to the script's parseResult calls; on error a failure JSON
        // with res -1 and the input URL as htmlUrl is sent here.
        if (l.pcall(2, 1, -4) ==0) {
            Log.d("VideoUrlParser", "parser ok ");
        } else {
            res_msg = l.toString(-1);
            SentryLogcatAdapter.d("VideoUrlParser", "parser error ??" + res_msg);
            JSONObject js = new JSONObject();
            try {
                js.put("preferredUrl", "");
                js.put("htmlUrl", url);
                js.put("status", false);
                js.put("res", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mPcb.notifyParseResult(false, js.toString());
        }
        // Reached after pcall returns on both paths, so the state is available again.
        l.isIdle = true;
        return res_msg;
    }


    public interface ParseResultCallback {
        public void notifyParseResult(boolean res, String jsonResult);
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1.
     */
    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = in.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Reads one byte at a time and decodes with the platform default charset; returns "" on
     * IOException.
     */
    private String readStream(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }
            return bo.toString();
        } catch (IOException e) {
            SentryLogcatAdapter.d("ReadStream", "读取文件流失败");
            return "";
        }

    }

    private class LuaPrint extends JavaFunction {
        protected LuaState state;
        public LuaPrint (LuaState L){
            super(L);
            state = L;
        }

        @Override
        public int execute() {
            StringBuilder buff = new StringBuilder();
            // Starts at index 2, skipping the first stack slot; e.g. print(1, true) builds
            // "\t1\t\ttrue\t", sent as "1\t\ttrue".
            for (int i = 2; i <= state.getTop(); i++) {
                String outStr = null;
                if (state.typeName(state.type(i)).equals("userdata")) {
                    Object obj = state.toJavaObject(i);
                    if (obj != null) {
                        outStr = obj.toString();
                    }
                } else if (state.typeName(state.type(i)).equals("boolean")) {
                    boolean outVal = state.toBoolean(i);
                    if (outVal) {
                        outStr = "true";
                    } else {
                        outStr = "false";
                    }
                } else {
                    outStr = state.toString(i);
                }
                // Values with no string form, such as tables, are printed as their type name.
                if (outStr == null) {
                    outStr = state.typeName(state.type(i));
                }
                buff.append("\t");
                buff.append(outStr);
                buff.append("\t");
            }
            // strip the leading and trailing tab; nothing to strip when there were no arguments
            sendMsg(buff.length() > 0 ? buff.toString().substring(1, buff.length() - 1) : "");
            // Returns no values to Lua.
            return 0;
        }
    }

    private class LuaParseResult extends JavaFunction {
        protected LuaState state;

        public LuaParseResult (LuaState L){
            super(L);
            state = L;
        }

        @Override
        public int execute() {
            state.getTop();
            // Each argument is converted to text as print does and reported with its own callback;
            // e.g. {"res":200} reports true, while {"res":404} reports false.
            for (int i = 2; i <= state.getTop(); i++) {
                String outStr = null;
                if (state.typeName(state.type(i)).equals("userdata")) {
                    Object obj = state.toJavaObject(i);
                    if (obj != null) {
                        outStr = obj.toString();
                    }
                } else if (state.typeName(state.type(i)).equals("boolean")) {
                    boolean outVal = state.toBoolean(i);
                    if (outVal) {
                        outStr = "true";
                    } else {
                        outStr = "false";
                    }
                } else {
                    outStr = state.toString(i);
                }
                // Stays -1 when the text is not JSON or has no integer "res", so the callback then
                // reports false.
                int res = -1;
                try {
                    JSONObject js = new JSONObject(outStr);
                    res = js.getInt("res");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (outStr == null) {
                    outStr = state.typeName(state.type(i));
                }
                if(res == 200) {
                    mPcb.notifyParseResult(true, outStr);
                } else {
                    mPcb.notifyParseResult(false,outStr);
                }
            }
            return 0;
        }
    }

    private class LuaAssetLoader extends JavaFunction{
        protected LuaState state;
        public LuaAssetLoader (LuaState L){
            super(L);
            state = L;
        }
        @Override
        public int execute() {
            // The module name sits on top of the stack; "a.b" becomes luaDir + "a/b.lua".
            String script = state.toString(-1);
            script = script.replace('.', '/') + ".lua";
            script = luaDir+script;
            Log.i(TAG, "xingchch load lua file" + script);
            // LloadFile leaves the compiled chunk, or its error message, on the stack as the one
            // returned value.
            state.LloadFile(script);
            return 1;
        }
    }

    private void sendMsg(String logs) {
        // Posting to mHandler moves the logging onto the Handler's thread.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = logs;
        mHandler.sendMessage(msg);
    }

    private void showlogs(String logs) {
        // log in chunks of 1000 characters
        for (int i = 0; i <= logs.length() / 1000; i++) {
            int start = i * 1000;
            int end = (i + 1) * 1000;
            if (end > logs.length()) {
                end = logs.length();
            }
            Log.i(TAG, logs.substring(start, end));
        }
    }

    public void ParseUrl (String url) {
        // Returns immediately; the result arrives through mPcb on a pool thread.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                long curMs =  System.currentTimeMillis();
                Log.i(TAG, "inputURL = " + url);

                // AndroidParser decides per URL whether it handles the URL instead of Lua.
                if(AndroidParser.get(mContext).useAndroidParser(url)){
                    SentryLogcatAdapter.d(TAG,"Android parser" + url);
                    AndroidParser.get(mContext).getAndroidData(url, mPcb);
                }else{
                    SentryLogcatAdapter.d(TAG,"lua parser");
                    luaParse(url);
                }

                long endTime = System.currentTimeMillis();
                Log.i(TAG, "xingchch ::duration:::" + (endTime - curMs) + "count : " + count++);
            }
        });
    }

    public boolean init(){
        // Loads and clears the factory's states before new ones are created.
        LuaStateFactory.load(mContext);
        LuaStateFactory.emptyLuaStates();

        File file=new File(luaDir + "main.lua");
        // Without main.lua no states are created and false is returned.
        if(!file.exists())
        {
            SentryLogcatAdapter.d("VideoUrlParser", "lua main doesnot down loaded");
            return false;
        }
        for(int i=0;i<3;i++) {
            LuaState L;
            L = LuaStateFactory.newLuaState();
            // An exception while setting up one state is logged and the loop continues; initLua's
            // result is not checked, so init returns true whenever main.lua exists.
            try {
                initLua(L);
                Log.i(TAG, "lua State:"+String.valueOf(i)+"inited!");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        /**
         * init Android parser
         */
        AndroidParser.get(mContext);
        return true;
    }

    public void release(){
        // Called with a null context; close runs only when a non-null parser is returned.
        AndroidParser parser = AndroidParser.get(null);
        if(parser != null) {
            parser.close();
        }
    }
}
