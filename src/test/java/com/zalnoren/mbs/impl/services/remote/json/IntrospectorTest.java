/*
 * Checks both directions of Introspector's conversions. map turns a JSONArray of call parameters
 * into Java values for the given parameter types, and toJSON writes a Java value into a JSONObject
 * under a key. Each test builds JSON text, converts it, and compares the result with the expected
 * Java values or JSON. Misfitting input is expected to throw, and two bean failures must carry
 * exact messages.
 */
package com.zalnoren.mbs.impl.services.remote.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.impl.services.remote.Demo;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IntrospectorTest {

    /**
     * Wraps one JSON value in brackets to make a one-element parameter array, maps it with the
     * first argument false, and returns the only result; for example, one("2.5", double.class)
     * maps [2.5] and yields 2.5.
     */
    static Object one(String json, Class type) throws Exception {
        return Introspector.map(false, new JSONArray("[" + json + "]"), new Class[] { type })[0];
    }

    @Test
    void numbersConvertToEveryPrimitiveAndWrapper() throws Exception {
        // The number 65 goes to each of the 15 types; the expected array shows char and Character
        // reading it as the code of 'A', and Object keeping an Integer.
        Class[] types = { int.class, Integer.class, long.class, Long.class, short.class, Short.class, byte.class, Byte.class,
            double.class, Double.class, float.class, Float.class, char.class, Character.class, Object.class };
        JSONArray params = new JSONArray();
        for (int i = 0; i < types.length; i++) {
            params.put(65);
        }
        assertArrayEquals(new Object[] { 65, 65, 65L, 65L, (short) 65, (short) 65, (byte) 65, (byte) 65, 65.0, 65.0, 65f, 65f,
            'A', 'A', 65 }, Introspector.map(false, params, types));
        assertEquals(2.5, one("2.5", double.class));
        // 3000000000 is beyond int range, so it must fit long here while the misfit test expects
        // int to reject it.
        assertEquals(3000000000L, one("3000000000", long.class));
    }

    @Test
    void paramsThatDoNotFitTheirTypeThrow() throws Exception {
        // Each pair is JSON text and a type it must not fit: fractions, out-of-range numbers, null
        // for a primitive, strings versus numbers or booleans, and mismatched array, list and map
        // shapes.
        Object[][] misfits = { { "1.5", int.class }, { "300", byte.class }, { "3000000000", int.class }, { "null", int.class },
            { "\"1\"", int.class }, { "1", String.class }, { "true", int.class }, { "\"x\"", boolean.class }, { "[1]", String.class },
            { "[\"a\"]", int[].class }, { "{}", List.class }, { "1", Map.class } };
        for (Object[] m : misfits) {
            assertThrows(Exception.class, () -> one((String) m[0], (Class) m[1]), m[0] + " as " + m[1]);
        }
        String bean = Demo.Bean.class.getName();
        // Bean failures must be IllegalArgumentException naming the property and the bean class,
        // both for an unknown key and for a value whose setting fails.
        assertEquals("No property nope in " + bean,
            assertThrows(IllegalArgumentException.class, () -> one("{\"nope\":1}", Demo.Bean.class)).getMessage());
        assertEquals("Failed to set the property count of " + bean,
            assertThrows(IllegalArgumentException.class, () -> one("{\"count\":-1}", Demo.Bean.class)).getMessage());
    }

    @Test
    void arraysListsMapsBeansAndNullConvertToJava() throws Exception {
        // With the first argument true there are nine types for eight JSON values: the first type,
        // Map, receives null, and each JSON value lines up with the next type, as args[0] being
        // null and args[1] holding [1,2] show.
        Object[] args = Introspector.map(true, new JSONArray("[[1,2],[[1],[2,3]],[\"a\",{\"k\":[1]}],{\"a\":null,\"b\":\"c\"},"
            + "{\"name\":\"n\",\"count\":2,\"items\":[1,\"x\"]},null,\"s\",true]"), new Class[] { Map.class, int[].class,
                int[][].class, List.class, Map.class, Demo.Bean.class, String.class, String.class, boolean.class });
        assertNull(args[0]);
        assertArrayEquals(new int[] { 1, 2 }, (int[]) args[1]);
        assertArrayEquals(new int[][] { { 1 }, { 2, 3 } }, (int[][]) args[2]);
        assertEquals(Arrays.asList("a", Map.of("k", Arrays.asList(1))), args[3]);
        // A JSON null inside an object must stay a present key with a null value.
        assertTrue(((Map) args[4]).containsKey("a") && ((Map) args[4]).get("a") == null && "c".equals(((Map) args[4]).get("b")));
        Demo.Bean bean = (Demo.Bean) args[5];
        assertEquals("n|2|[1, x]", bean.getName() + "|" + bean.getCount() + "|" + bean.getItems());
        assertNull(args[6]);
        assertEquals("s", args[7]);
        assertEquals(Boolean.TRUE, args[8]);
    }

    @Test
    void javaValuesConvertToJSON() throws Exception {
        Demo.Bean bean = new Demo.Bean();
        bean.setCount(4);
        bean.setItems(Arrays.asList(new int[] { 1 }, 'c'));
        // The Integer key is expected to come out as the JSON name "1" and the long array as [2].
        Hashtable map = new Hashtable();
        map.put(Integer.valueOf(1), new long[] { 2L });
        JSONObject json = new JSONObject();
        Introspector.toJSON(json, "bean", bean);
        Introspector.toJSON(json, "map", map);
        Introspector.toJSON(json, "json", new JSONArray("[{\"a\":1}]"));
        // Null must give an explicit JSON null under the key, not a missing key.
        Introspector.toJSON(json, "none", null);
        // similar compares content regardless of key order; the message prints the actual JSON
        // when it fails.
        assertTrue(new JSONObject("{\"bean\":{\"name\":null,\"count\":4,\"items\":[[1],\"c\"]},\"map\":{\"1\":[2]},"
            + "\"json\":[{\"a\":1}],\"none\":null}").similar(json), json.toString());
    }
}
