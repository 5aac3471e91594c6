/*
 * Checks that JSONParser's getters convert string values, and that they return null, false or the
 * given default instead of throwing on bad text, wrong types, missing keys or a null object.
 * Robolectric supplies a working org.json for it.
 */
package com.cyritro.smart.common.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    @Test
    public void readsValuesAndFallsBackInsteadOfThrowing() {
        JSONObject res = JSONParser.createJSONObject("{\"LIST\":[{\"NO\":\"7\",\"ON\":\"true\"}],\"NAME\":\"\",\"CNT\":\"3\"}");
        JSONObject first = JSONParser.getJSONObjectFromJSONArray(JSONParser.getJSONArray(res, "LIST"));
        // "7" and "true" are strings in the text, so these checks pass only because the getters
        // convert them.
        assertEquals(7, JSONParser.getJSONInteger(first, "NO"));
        assertTrue(JSONParser.getJSONBoolean(first, "ON"));
        assertEquals(3, JSONParser.getJSONInteger(res, "CNT"));
        assertEquals("", JSONParser.getJSONString(res, "NAME", "none"));
        // With the extra true flag an empty string counts as missing and the default is returned;
        // without it, the empty value comes back as is.
        assertEquals("none", JSONParser.getJSONString(res, "NAME", "none", true));
        assertEquals("none", JSONParser.getJSONStringWithLengthCheck(res, "MISSING", "none"));

        assertNull(JSONParser.createJSONObject("not json"));
        // LIST holds an array, so asking for an object gives null rather than an exception.
        assertNull(JSONParser.getJSONObject(res, "LIST"));
        assertNull(JSONParser.getJSONArray("{}", "LIST"));
        assertFalse(JSONParser.getJSONBoolean(null, "ON"));
        // The keys come out in the order they were put: the code key first, then the message key.
        assertEquals("{\"CODE\":\"E1\",\"MSG\":\"fail\"}", JSONParser.createJSONErrorObject("CODE", "MSG", "E1", "fail").toString());
    }
}
