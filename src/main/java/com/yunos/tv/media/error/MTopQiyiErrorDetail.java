/*
 * Error detail that every ErrorDetail factory overload returns for FROM_QIYI; errorPath gives a
 * fixed class path, and buildErrormsg returns the message as plain text with no JSON wrapping,
 * unlike MTopErrorDetail.
 */
package com.yunos.tv.media.error;

/**
 * taott错误详情
 */
class MTopQiyiErrorDetail extends ErrorDetail {

    private static final long serialVersionUID = 5055709047264703248L;

    public MTopQiyiErrorDetail() {
        super();
    }

    public MTopQiyiErrorDetail(String message) {
        super(message);
    }

    public MTopQiyiErrorDetail(Throwable cause) {
        super(cause);
    }

    public MTopQiyiErrorDetail(int code) {
        super(code);
    }

    public MTopQiyiErrorDetail(int code, String msg) {
        super(code, msg);
    }

    public MTopQiyiErrorDetail(String message, Throwable cause) {
        super(message, cause);
    }

    public MTopQiyiErrorDetail(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public String errorPath() {

        return "/com/yunos/tv/media/error/MTopQiyiErrorDetail";
    }

    /**
     * This yields Exception's message only when errorMessage is null.
     */
    public String buildErrormsg() {

        return getErrorMessage();
    }

}
