package cn.seldanix;

/**
 * Starts an RTSP proxy for url, creating the server on first use. Otherwise it stops the running
 * proxy first.
 */
class SeldanixParserHelper$2 implements Runnable {
    String url;
    SeldanixParserHelper helper;
    public void run() {
        if (helper.rtspServer == null) {
            helper.rtspServer = new SeldanixRtspServer(helper.context, helper);
        } else {
            helper.rtspServer.stopServer();
        }
        helper.rtspServer.startProxy(url);
    }
}
