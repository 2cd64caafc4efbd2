/*
 * Error detail that every ErrorDetail factory overload returns for FROM_SOHU; errorPath gives a
 * fixed class path, and buildErrormsg returns the message as plain text with no JSON wrapping,
 * unlike MTopErrorDetail.
 */
package com.yunos.tv.media.error;

/**
 * taott错误详情
 */
class MTopSohuErrorDetail extends ErrorDetail {

    private static final long serialVersionUID = 5055709047264703248L;

    public MTopSohuErrorDetail() {
        super();
    }

    public MTopSohuErrorDetail(String message) {
        super(message);
    }

    public MTopSohuErrorDetail(Throwable cause) {
        super(cause);
    }

    public MTopSohuErrorDetail(int code) {
        super(code);
    }

    public MTopSohuErrorDetail(int code, String msg) {
        super(code, msg);
    }

    public MTopSohuErrorDetail(String message, Throwable cause) {
        super(message, cause);
    }

    public MTopSohuErrorDetail(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public String errorPath() {

        return "/com/yunos/tv/media/error/MTopSohuErrorDetail";
    }

    /**
     * This yields Exception's message only when errorMessage is null.
     */
    public String buildErrormsg() {

        return getErrorMessage();
    }

}
