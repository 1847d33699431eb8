/*
 * Request message stamped at construction with the current time and a requestId hashed from that
 * time's decimal string.
 */
package com.velvatra.core.message;

import com.velvatra.core.util.Hashing;

/**
 * 请求消息
 */
public class RequestMessage extends Message {

    public RequestMessage() {
        timestamp = System.currentTimeMillis();
        requestId = Hashing.hash(timestamp + "");
    }
}
