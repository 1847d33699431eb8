/*
 * Mutable data holder shared by request and response messages: public fields for id, type,
 * channel, tag, content, time and extra, plus two string helpers.
 */
package com.velvatra.core.message;

import org.json.JSONObject;

/**
 * 消息
 */
public class Message {

    public static final String BUSINESS_TYPE_KEY = "business_type";

    public static final int MSG_TYPE_REQUEST = 1000;
    public static final int MSG_TYPE_RESPONSE = 1001;

    public String requestId; // 请求ID
    public int requestType;
    public String channel;
    public String tag;
    public String content; // 实际数据
    public long timestamp; // 时间戳
    public String extra;

    /**
     * Returns, e.g., {"business_type":3} for type 3; if put fails, the trace is printed and "{}"
     * is returned.
     */
    public static String toBusinessJson(int type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Message.BUSINESS_TYPE_KEY, type);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Null fields print as "null"; channel, requestId and timestamp are left out.
     */
    public String toLogString() {
        return tag + "--extra: " + extra
                + "--requestType: " + requestType
                + "--content:" + content;
    }
}
