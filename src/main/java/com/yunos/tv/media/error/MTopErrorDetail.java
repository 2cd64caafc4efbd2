/*
 * Error detail that ErrorDetail's code-taking factories build for FROM_TAOTV and that every
 * default branch builds; it reports a fixed class path and renders its message as JSON.
 */
package com.yunos.tv.media.error;

import org.json.JSONObject;

/**
 * taott错误详情
 */
class MTopErrorDetail extends ErrorDetail {

    private static final long serialVersionUID = 5055709047264703248L;

    public MTopErrorDetail() {
        super();
    }

    public MTopErrorDetail(String message) {
        super(message);
    }

    public MTopErrorDetail(Throwable cause) {
        super(cause);
    }

    public MTopErrorDetail(int code) {
        super(code);
    }

    public MTopErrorDetail(int code, String msg) {
        super(code, msg);
    }

    public MTopErrorDetail(String message, Throwable cause) {
        super(message, cause);
    }

    public MTopErrorDetail(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public String errorPath() {

        return "/com/yunos/tv/media/error/MTopErrorDetail";
    }

    /**
     * Wraps getErrorMessage under the key error, as in {"error":"timeout"}; org.json drops a null
     * message, which gives {}, and on an exception the stack trace is printed and the starting
     * string is returned.
     */
    public String buildErrormsg() {
        String errormsg = "";
        try {
            JSONObject json = new JSONObject();
            json.put("error", getErrorMessage());
            errormsg = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errormsg;
    }

}
