/*
 * Checks request and response messages and the parsing of smart cache settings from JSON. A new
 * RequestMessage derives its requestId by hashing its timestamp, and toLogString joins the tag,
 * extra, request type and content. SmartCacheConfig.parseAll reads one entry per JSON key, skips
 * values that are not objects, and normalises counts and switch modes.
 */
package com.velvatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvatra.core.message.Message;
import com.velvatra.core.message.RequestMessage;
import com.velvatra.core.message.ResponseMessage;
import com.velvatra.core.pool.SmartCacheConfig;
import com.velvatra.core.util.Hashing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageAndConfigTest {

    @Test
    public void messagesCarryHashedIdsAndTheirContent() throws Exception {
        RequestMessage request = new RequestMessage();
        // The id is the hash of the timestamp's decimal string and is 32 characters long.
        assertEquals(Hashing.hash(String.valueOf(request.timestamp)), request.requestId);
        assertEquals(32, request.requestId.length());
        request.tag = "load";
        request.requestType = Message.MSG_TYPE_REQUEST;
        request.content = "{\"a\":1}";
        // An unset extra prints as null, and MSG_TYPE_REQUEST prints as 1000.
        assertEquals("load--extra: null--requestType: 1000--content:{\"a\":1}", request.toLogString());
        assertEquals("{\"business_type\":7}", Message.toBusinessJson(7));

        ResponseMessage response = new ResponseMessage();
        response.setCode(200);
        response.content = "{\"ok\":true}";
        // parseContent returns the parsed object for JSON content and null for anything else. The
        // code set earlier is kept.
        assertTrue(response.parseContent().getBoolean("ok"));
        response.content = "not json";
        assertNull(response.parseContent());
        assertEquals(200, response.getCode());
    }

    @Test
    public void smartCacheConfigIsReadAndNormalised() throws Exception {
        Map<String, SmartCacheConfig> all = SmartCacheConfig.parseAll(new JSONObject(
                "{\"inter\":{\"sw\":1,\"min\":2,\"max\":4,\"pl_ids\":[\"p1\",\"\",\"p2\"]},"
                        + "\"banner\":{\"sw\":3,\"min\":0,\"max\":-3,\"pl_ids\":[\"b\"]},"
                        + "\"reward\":{\"sw\":1},\"bad\":5}"));
        // The non-object entry bad is skipped, which leaves three configs.
        assertEquals(3, all.size());
        SmartCacheConfig inter = all.get("inter");
        // Empty placement ids are dropped.
        assertEquals(List.of("p1", "p2"), inter.getPlacementIds());
        assertEquals(2, inter.getMinCount());
        assertEquals(4, inter.getMaxCount());
        assertTrue(inter.isEnabled());
        SmartCacheConfig banner = all.get("banner");
        // Out-of-range input is normalised: switch 3 becomes 2, min 0 becomes 1, and a max of -3
        // becomes 1. That switch mode reports disabled.
        assertEquals(2, banner.getSwitchMode());
        assertEquals(1, banner.getMinCount());
        assertEquals(1, banner.getMaxCount());
        assertFalse(banner.isEnabled());
        // reward has switch 1 but no counts or placements, and it still reports disabled. Null
        // JSON gives an empty map from parseAll and null from parse.
        assertFalse(all.get("reward").isEnabled());
        assertTrue(SmartCacheConfig.parseAll(null).isEmpty());
        assertNull(SmartCacheConfig.parse(null));
    }
}
