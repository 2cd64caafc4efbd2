/*
 * Builds a JSON string with the source url under "from" and the full stack trace under
 * "exception", falling back to "{}" if a JSONException occurs.
 */
package com.solvetra.jsview;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorJson {
    public static String buildErrorJson(String url, Exception e) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from", url);
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            jsonObject.put("exception", stringWriter.toString());
            return jsonObject.toString();
        } catch (JSONException e1) {
            return "{}";
        }
    }
}
