package com.admixer;

import android.content.Context;

import com.admixer.core.APConfig;

import org.json.JSONObject;

/**
 * An HttpCommand whose answer is the ad server's envelope {"error_code", "error_msg", "body"}. A
 * failed connection or an unreadable answer gives the packet error (1).
 */
public class JSONCommand extends HttpCommand {
    /**
     * Starts as the packet error, so a failed connection keeps it.
     */
    int errorCode = APConfig.ERR_PACKET_ERROR;
    String errorMsg;
    JSONObject body;

    public JSONCommand(Context context, String url) {
        setUrl(url);
    }

    @Override
    protected void onResponse() {
        if (error != null) {
            errorMsg = "Connection failed : " + error.getMessage();
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            // A missing error_code or a body that is not JSON throws and gives the packet error.
            // error_msg defaults to "" and body defaults to null.
            errorCode = json.getInt("error_code");
            errorMsg = json.optString("error_msg");
            body = json.optJSONObject("body");
        } catch (Exception e) {
            errorCode = APConfig.ERR_PACKET_ERROR;
            errorMsg = "Invalid response : " + e.getMessage();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public JSONObject getBody() {
        return body;
    }
}
