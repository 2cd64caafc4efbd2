package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 操作和调用Shell的工具类
 */
public class ShellUtils {
	
    public static final String TAG = "ShellUtils";
	public static Socket socket = null;
	public static PrintWriter os = null;
	public static onSilentInstallErrListener mListener = null;
	
    public static void setInstallErrorListener(onSilentInstallErrListener listener) {
        mListener = listener;
    }
    
    public static interface onSilentInstallErrListener {
    	public void onInstallError(String errMsg);
        
    }
	
    public static boolean isAdbEnabled() {
        if (false == isAdbOnline()) {
            CommandResult result = execCommand("adb disconnect;adb connect 127.0.0.1", false, true);
            if (null != result.successMsg) {
                if (result.successMsg.contains("connected to 127.0")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    public static boolean isAdbOnline() {
        CommandResult result = execCommand("adb devices", false, true);
        boolean ret = false;
        if (null != result.successMsg) {
            Log.i(TAG, "successMsg = " + result.successMsg);
        } else {
            Log.i(TAG, "errorMsg = " + result.errorMsg);
        }

        if (null != result.successMsg) {
            Pattern pattern = Pattern.compile("127.0.0.1:5555\\s+device");
            Matcher matcher = pattern.matcher(result.successMsg);
            if (matcher.find()) {
                ret = true;
            }
        }
        return ret;
    }
    public static void releaseAdb() {
        execCommand("adb disconnect", false, false);
    }
    public static boolean startAdbService() {
        return startTclAdbService();
    }
    public static boolean startTclAdbService() {
        boolean isStart;
		try {
			InetAddress inetAddress;
			inetAddress = InetAddress.getLocalHost();
			socket = new Socket();
            Log.i(TAG, "startAdbService(): ipAddress: " + inetAddress.getHostAddress());
			SocketAddress address = new InetSocketAddress(inetAddress.getHostAddress(), 8090);
			socket.connect(address);
			os = new PrintWriter(socket.getOutputStream());
			os.write("start adbd\n");
			os.flush();
		} catch (UnknownHostException e) {
            Log.e(TAG, "startAdbService(): UnknownHostException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
            Log.e(TAG, "startAdbService(): IOException");
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (os != null) os.close();
				if (socket != null) socket.close();
			} catch (IOException e) {
                Log.e(TAG, "startAdbService(): socket exception");
				e.printStackTrace();
				return false;
			}
        }
		if (!isAdbEnabled()) {
            isStart = false;
        } else {
            isStart = true;
        }
		return isStart;
    }
    
    /**
     * 执行Shell命令并输出返回值信息
     * @param command 命令字符串
     * @param input_str 安装文件路径或卸载的包名
     * @throws IOException
     */
    public static void executeCommand(final String command, final String input_str) throws IOException {
        final Process process = Runtime.getRuntime().exec(command);

        new Thread() {
            // ErrorStreamReader Thread
            public void run() {
                try {
                    BufferedReader errorStreamReader = null;
                    errorStreamReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String message;
                    String err_msg = "failed";
                    while ((message = errorStreamReader.readLine()) != null) {
                        System.out.println("ShellUtils std error output: " + message);
                        if (message.contains("FAILED") || message.contains("Failure")) {
                            JSONObject err_msg_json_obj = new JSONObject();
                            if (message.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE"))
                                err_msg = "insufficient_space";
                            if (command.contains("install -r")) {
                                err_msg_json_obj.put("file_path", input_str);
                                err_msg_json_obj.put("error_msg", err_msg);
                            } else if (command.contains("uninstall")) {
                                err_msg_json_obj.put("package_name", input_str);
                                err_msg_json_obj.put("error_msg", err_msg);
                            }
                            Log.d(TAG, "executeCommand() err_msg: " + err_msg_json_obj.toString());
                            if (mListener != null) {
                                mListener.onInstallError(err_msg_json_obj.toString());
                            }
                        }
                    }
                    if (errorStreamReader != null) {
                        errorStreamReader.close();
                    }
                } catch(Exception e) {
                    Log.e(TAG, "executeCommand() ErrorStreamReader err: " + e);
                }
            }
        }.start();
        new Thread() {
            // InputStreamReader Thread
            public void run() {
                try {
                    BufferedReader inputStreamReader = null;
                    inputStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String message;
                    while ((message = inputStreamReader.readLine()) != null) {
                        System.out.println("ShellUtils std output stream: " + message);
                    }
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                } catch(Exception e) {
                    Log.e(TAG, "executeCommand() InputStreamReader err: " + e);
                }
            }
        }.start();
    }
    
    /**  
     * 执行Shell命令
     * @param command 命令字符串
     * @return 结果
     */ 
    public static CommandResult execCommand(String command, boolean isRoot, boolean needResultMsg) {  
        Log.i(TAG, "execCommand = " + command);
        return execCommand(new String[] { command }, isRoot, needResultMsg);  
    }  
    
    /**  
     * 执行Shell命令  
     * @param commands 命令数组
     * @return 结果
     */ 
    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean needResultMsg) {  
        int result = -1;  
        if (commands == null || commands.length == 0) {  
            return new CommandResult(result, null, null);  
        }   
    	Process process = null;  
        BufferedReader successResult = null;  
        BufferedReader errorResult = null;  
        StringBuilder successMsg = null;  
        StringBuilder errorMsg = null;  
        PrintWriter os = null;
        
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new PrintWriter(process.getOutputStream());  
            for (String command : commands) {  
                if (command != null) {  
                    os.write(command + COMMAND_LINE_END);  
                    os.flush();  
                }  
            }  
            os.write(COMMAND_EXIT);  
            os.flush();  
    
            result = process.waitFor();  
            // get command result  
            if (needResultMsg) {  
                successMsg = new StringBuilder();  
                errorMsg = new StringBuilder();  
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));  
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));  
                String s;  
                while ((s = successResult.readLine()) != null) {  
                    successMsg.append(s + COMMAND_LINE_END);
                }  
                while ((s = errorResult.readLine()) != null) {  
                    errorMsg.append(s + COMMAND_LINE_END);
                }  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            String stackTrace = sw.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, stackTrace);
        } finally {  
            try {  
                if (os != null) {  
                    os.close();  
                }  
                if (successResult != null) {  
                    successResult.close();  
                }  
                if (errorResult != null) {  
                    errorResult.close();  
                }  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
    
            if (process != null) {  
                process.destroy();  
            }  
        }  
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null : errorMsg.toString());  
    }  
    
    /** 
     * result of command 
     * 
     */  
    public static class CommandResult {  
    
        /** result of command **/  
        public int    result;
        /** success message of command result **/  
        public String successMsg;  
        /** error message of command result **/  
        public String errorMsg;  
    
        public CommandResult(int result) {  
            this.result = result;  
        }  
    
        public CommandResult(int result, String successMsg, String errorMsg) {  
            this.result = result;  
            this.successMsg = successMsg;  
            this.errorMsg = errorMsg;  
        }  
    }  
    
    /** 系统权限 **/  
    public static final String COMMAND_SU = "su";  
    /** 标准权限 **/  
    public static final String COMMAND_SH = "sh";  
    /** 退出 **/  
    public static final String COMMAND_EXIT = "exit\n";  
    /** 换行 **/  
    public static final String COMMAND_LINE_END = "\n";  
}
