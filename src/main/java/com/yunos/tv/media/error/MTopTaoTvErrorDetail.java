/*
 * Error detail returned only by the no-code createErrorDetail overload for FROM_TAOTV, since the
 * code-taking overloads use MTopErrorDetail instead; errorPath gives a fixed class path and
 * buildErrormsg returns the plain message.
 */
package com.yunos.tv.media.error;

/**
 * taott错误详情
 */
class MTopTaoTvErrorDetail extends ErrorDetail {

    private static final long serialVersionUID = 5055709047264703248L;

    public MTopTaoTvErrorDetail() {
        super();
    }

    public MTopTaoTvErrorDetail(String message) {
        super(message);
    }

    public MTopTaoTvErrorDetail(Throwable cause) {
        super(cause);
    }

    public MTopTaoTvErrorDetail(int code) {
        super(code);
    }

    public MTopTaoTvErrorDetail(int code, String msg) {
        super(code, msg);
    }

    public MTopTaoTvErrorDetail(String message, Throwable cause) {
        super(message, cause);
    }

    public MTopTaoTvErrorDetail(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public String errorPath() {

        return "/com/yunos/tv/media/error/MTopTaoTvErrorDetail";
    }

    /**
     * This yields Exception's message only when errorMessage is null.
     */
    public String buildErrormsg() {

        return getErrorMessage();
    }

}
