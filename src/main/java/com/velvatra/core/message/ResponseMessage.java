/*
 * Response message stamped like a request at construction, adding a numeric result code and JSON
 * parsing of content.
 */
package com.velvatra.core.message;

import com.velvatra.core.util.Hashing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应消息
 */
public class ResponseMessage extends Message {
    public int code;

    public ResponseMessage() {
        timestamp = System.currentTimeMillis();
        requestId = Hashing.hash(timestamp + "");
    }

    /** 将 content 解析为 JSON，解析失败返回 null */
    public JSONObject parseContent() {
        // Malformed or non-object text yields null instead of an exception, so callers must check
        // for null.
        try {
            return new JSONObject(content);
        } catch (JSONException e) {

        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
