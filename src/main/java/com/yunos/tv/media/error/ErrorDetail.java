/*
 * Base checked exception for media playback errors that keeps an integer code and its own
 * errorMessage alongside Exception's message and cause. The static createErrorDetail overloads
 * pick a concrete subclass from the MediaType source and pass the code and message on to it. This
 * lets callers get a source-specific error object without naming the package-private subclasses.
 * getErrorMessage prefers the stored errorMessage over Exception's message.
 */
package com.yunos.tv.media.error;

import com.yunos.tv.media.data.MediaType;

public abstract class ErrorDetail extends Exception implements IMediaErrorMsg, IMediaErrorPath {

    private static final long serialVersionUID = 896028334449209295L;
    protected static final String NULL = "";
    /**
     * Starts at the NULL constant rather than null, so getErrorMessage returns this field unless a
     * caller sets it to null.
     */
    protected String errorMessage = NULL;
    /**
     * Stays 0 when a constructor without a code is used.
     */
    protected int code;

    protected ErrorDetail() {

    }

    protected ErrorDetail(int code) {

        this.code = code;
    }

    protected ErrorDetail(int code, String msg) {
        this.code = code;
        this.errorMessage = msg;
    }

    /**
     * Gives only the cause to Exception, so Exception's message comes from the cause while the
     * given text goes to errorMessage.
     */
    protected ErrorDetail(String message, Throwable cause) {
        super(cause);
        this.errorMessage = message;
    }

    protected ErrorDetail(Throwable cause) {
        super(cause);
    }

    /**
     * Stores the text as Exception's message only; errorMessage keeps its NULL starting value, so
     * getErrorMessage does not return this text.
     */
    protected ErrorDetail(String message) {
        super(message);
    }

    protected ErrorDetail(int code, String message, Throwable cause) {
        super(cause);
        this.code = code;
        this.errorMessage = message;
    }

    /**
     * Picks the subclass by source; here FROM_TAOTV maps to MTopErrorDetail, while the no-code
     * overload maps it to MTopTaoTvErrorDetail. A null sourceType throws NullPointerException at
     * the switch, and default is reached only for constants with no case of their own.
     */
    public static ErrorDetail createErrorDetail(MediaType sourceType, int code) {
        ErrorDetail mErrorDetail;
        switch (sourceType) {
            case FROM_TAOTV:
                mErrorDetail = new MTopErrorDetail(code);
                break;
            case FROM_YOUKU:
                mErrorDetail = new MTopYoukuErrorDetail(code);
                break;
            case FROM_SOHU:
                mErrorDetail = new MTopSohuErrorDetail(code);
                break;
            case FROM_QIYI:
                mErrorDetail = new MTopQiyiErrorDetail(code);
                break;
            default:
                mErrorDetail = new MTopErrorDetail(code);
                break;
        }
        return mErrorDetail;
    }

    /**
     * Same mapping, except that FROM_TAOTV yields MTopTaoTvErrorDetail and the code is left at 0.
     */
    public static ErrorDetail createErrorDetail(MediaType sourceType) {
        ErrorDetail mErrorDetail;
        switch (sourceType) {
            case FROM_TAOTV:
                mErrorDetail = new MTopTaoTvErrorDetail();
                break;
            case FROM_YOUKU:
                mErrorDetail = new MTopYoukuErrorDetail();
                break;
            case FROM_SOHU:
                mErrorDetail = new MTopSohuErrorDetail();
                break;
            case FROM_QIYI:
                mErrorDetail = new MTopQiyiErrorDetail();
                break;
            default:
                mErrorDetail = new MTopErrorDetail();
                break;
        }
        return mErrorDetail;
    }

    /**
     * Same mapping as the code-only overload, and it also stores message as errorMessage.
     */
    public static ErrorDetail createErrorDetail(MediaType sourceType, int code, String message) {
        ErrorDetail mErrorDetail;
        switch (sourceType) {
            case FROM_TAOTV:
                mErrorDetail = new MTopErrorDetail(code, message);
                break;
            case FROM_YOUKU:
                mErrorDetail = new MTopYoukuErrorDetail(code, message);
                break;
            case FROM_SOHU:
                mErrorDetail = new MTopSohuErrorDetail(code, message);
                break;
            case FROM_QIYI:
                mErrorDetail = new MTopQiyiErrorDetail(code, message);
                break;
            default:
                mErrorDetail = new MTopErrorDetail(code, message);
                break;
        }
        return mErrorDetail;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Falls back to Exception's message only when errorMessage is null, for example after
     * setErrorMessage(null) or after a constructor was given a null msg.
     */
    public String getErrorMessage() {
        if (errorMessage != null) {
            return errorMessage;
        } else {
            return super.getMessage();// 取getMessage
        }

    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
