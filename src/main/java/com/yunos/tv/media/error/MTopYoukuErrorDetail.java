/*
 * Error detail that every ErrorDetail factory overload returns for FROM_YOUKU; errorPath gives a
 * fixed class path, and buildErrormsg returns the message as plain text with no JSON wrapping,
 * unlike MTopErrorDetail.
 */
package com.yunos.tv.media.error;

/**
 * taott错误详情
 */
class MTopYoukuErrorDetail extends ErrorDetail {

    private static final long serialVersionUID = 5055709047264703248L;

    public MTopYoukuErrorDetail() {
        super();
    }

    public MTopYoukuErrorDetail(String message) {
        super(message);
    }

    public MTopYoukuErrorDetail(Throwable cause) {
        super(cause);
    }

    public MTopYoukuErrorDetail(int code) {
        super(code);
    }

    public MTopYoukuErrorDetail(int code, String msg) {
        super(code, msg);
    }

    public MTopYoukuErrorDetail(String message, Throwable cause) {
        super(message, cause);
    }

    public MTopYoukuErrorDetail(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public String errorPath() {

        return "/com/yunos/tv/media/error/MTopYoukuErrorDetail";
    }

    /**
     * This yields Exception's message only when errorMessage is null.
     */
    public String buildErrormsg() {

        return getErrorMessage();
    }

}
