/*
 * Turns the params of a JSON-RPC call into Java arguments for a reflective call, and turns a Java
 * result back into org.json values. map converts each param against its parameter type through
 * toJava. toJava recurses through arrays, collections, maps and beans, and hands numbers to
 * toNumber for widening or range-checked narrowing. toJSON recurses the other way. Both directions
 * read bean properties through properties, which fills the shared static cache on a class's first
 * use.
 */
package com.zalnoren.mbs.impl.services.remote.json;

import com.zalnoren.mbs.impl.services.remote.main.Messages;
import com.zalnoren.util.propertiesfile.NLS;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts JSON-RPC params to the Java arguments of a method, and Java results back to JSON. Beans
 * are read through their getters and filled through their setters; the properties found for each
 * class are cached until clearCache.
 */
public final class Introspector {
    /**
     * Class to a Hashtable of its bean properties, property name to PropertyDescriptor.
     */
    private static final Hashtable properties = new Hashtable();
    /**
     * Maps each primitive class to its wrapper, so toJava can run isInstance and Number checks
     * against a primitive parameter type.
     */
    private static final Hashtable wrappers = new Hashtable(16);

    static {
        wrappers.put(Boolean.TYPE, Boolean.class);
        wrappers.put(Byte.TYPE, Byte.class);
        wrappers.put(Short.TYPE, Short.class);
        wrappers.put(Character.TYPE, Character.class);
        wrappers.put(Integer.TYPE, Integer.class);
        wrappers.put(Long.TYPE, Long.class);
        wrappers.put(Float.TYPE, Float.class);
        wrappers.put(Double.TYPE, Double.class);
    }

    private Introspector() {}

    /**
     * Converts params to the arguments of a method with the given parameter types. With
     * passSessionMap the first argument is left null for the caller to fill.
     * 
     * @throws Exception if a param does not convert to its type
     */
    public static Object[] map(boolean passSessionMap, JSONArray params, Class[] types) throws Exception {
        // Param i - offset goes to args[i]; with passSessionMap, param 0 fills args[1] and args[0]
        // stays null. Params beyond the parameter count are not read.
        Object[] args = new Object[types.length];
        int offset = passSessionMap ? 1 : 0;

        for (int i = offset; i < types.length; i++) {
            args[i] = toJava(params.get(i - offset), types[i]);
        }

        return args;
    }

    /**
     * Puts value under key as JSON; a null value is put as JSON null.
     */
    public static void toJSON(JSONObject object, String key, Object value) throws Exception {
        object.put(key, toJSON(value));
    }

    /**
     * Drops the bean properties cached per class.
     */
    public static void clearCache() {
        properties.clear();
    }

    private static Object toJava(Object value, Class type) throws Exception {
        // JSON null is accepted only for reference types. A primitive cannot hold it, so the error
        // carries the type name, e.g. "int".
        if (value == null || value == JSONObject.NULL) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException(type.getName());
            }

            return null;
        }

        if (type.isPrimitive()) {
            // int becomes Integer and so on, so the checks below, and a primitive setter on a
            // bean, work on the boxed value.
            type = (Class) wrappers.get(type);
        }

        // Character is let through so a JSON number can become a char by its code.
        if (value instanceof Number && (Number.class.isAssignableFrom(type) || type == Character.class)) {
            return toNumber((Number) value, type);
        }

        // A JSONArray is kept as is only when the type already accepts one and is not Object; for
        // Object it becomes an ArrayList.
        if (value instanceof JSONArray && (type == Object.class || !type.isInstance(value))) {
            JSONArray array = (JSONArray) value;

            if (type.isArray()) {
                Object result = Array.newInstance(type.getComponentType(), array.length());

                for (int i = 0; i < array.length(); i++) {
                    Array.set(result, i, toJava(array.get(i), type.getComponentType()));
                }

                return result;
            }

            // List, Collection and Object get an ArrayList; any other collection class is created
            // with its no-arg constructor. Elements convert to Object, so ["x",1] becomes the list
            // [x, 1].
            Collection result = (Collection) (type.isAssignableFrom(ArrayList.class) ? new ArrayList() : type.newInstance());

            for (int i = 0; i < array.length(); i++) {
                result.add(toJava(array.get(i), Object.class));
            }

            return result;
        }

        if (value instanceof JSONObject && (type == Object.class || !type.isInstance(value))) {
            JSONObject object = (JSONObject) value;
            Iterator keys = object.keys();

            // A type that a HashMap satisfies, such as Map or Object, gets a HashMap; other Map
            // classes are instantiated. So a JSON object passed for an Object parameter becomes a
            // HashMap, never a bean.
            if (type.isAssignableFrom(HashMap.class) || Map.class.isAssignableFrom(type)) {
                Map result = (Map) (type.isAssignableFrom(HashMap.class) ? new HashMap() : type.newInstance());

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    result.put(key, toJava(object.get(key), Object.class));
                }

                return result;
            }

            // Any other type is filled as a bean: it needs a no-arg constructor, every key must
            // name a writable property, and a failing setter or value conversion is reported with
            // the key and the class name.
            Object bean = type.newInstance();
            Hashtable props = properties(type);

            while (keys.hasNext()) {
                String key = (String) keys.next();
                PropertyDescriptor property = (PropertyDescriptor) props.get(key);
                Method setter = property == null ? null : property.getWriteMethod();

                if (setter == null) {
                    throw new IllegalArgumentException(NLS.fmt(Messages.Json_ERR_NO_PROP, key, type.getName()));
                }

                try {
                    setter.invoke(bean, new Object[] { toJava(object.get(key), setter.getParameterTypes()[0]) });
                } catch (Exception e) {
                    throw new IllegalArgumentException(NLS.fmt(Messages.Json_ERR_PROP_SETTER, key, type.getName()), e);
                }
            }

            return bean;
        }

        // Strings and booleans end here; a mismatch such as a string for an int falls through to
        // the error.
        if (type.isInstance(value)) {
            return value;
        }

        throw new IllegalArgumentException(type.getName());
    }

    /**
     * A number converts to an integral type only when it is whole and in that type's range.
     */
    private static Object toNumber(Number n, Class type) {
        // type is already a wrapper, since toJava swaps primitives first.
        if (type.isInstance(n)) {
            return n;
        } else if (type == Double.class) {
            return new Double(n.doubleValue());
        } else if (type == Float.class) {
            return new Float(n.floatValue());
        }

        long l = n.longValue();

        // Whole-number check: 2.5 gives l = 2 and 2 != 2.5, so it is rejected, while 3.0 gives
        // Integer 3. The range check below casts and compares: for Byte, 300 casts to 44, which
        // differs from 300, so it is rejected.
        if (l == n.doubleValue()) {
            if (type == Long.class) {
                return new Long(l);
            } else if (type == Integer.class && l == (int) l) {
                return new Integer((int) l);
            } else if (type == Short.class && l == (short) l) {
                return new Short((short) l);
            } else if (type == Byte.class && l == (byte) l) {
                return new Byte((byte) l);
            } else if (type == Character.class && l == (char) l) {
                return new Character((char) l);
            }
        }

        throw new IllegalArgumentException(type.getName());
    }

    private static Object toJSON(Object value) throws Exception {
        if (value == null) {
            // JSON null keeps the key in the reply object with a null value instead of dropping
            // it.
            return JSONObject.NULL;
        }

        if (value instanceof String || value instanceof Number || value instanceof Boolean
            || value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL) {
            return value;
        }

        if (value instanceof Character) {
            // A char is sent as a one-character string.
            return value.toString();
        }

        if (value instanceof Map) {
            JSONObject result = new JSONObject();

            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();

                // Keys become strings through String.valueOf, so a null key is written as "null".
                result.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }

            return result;
        }

        // Shared by the collection and array branches below; it is created before the checks, even
        // for a value that becomes a JSON object.
        JSONArray array = new JSONArray();

        if (value instanceof Collection) {
            for (Iterator i = ((Collection) value).iterator(); i.hasNext();) {
                array.put(toJSON(i.next()));
            }

            return array;
        }

        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJSON(Array.get(value, i)));
            }

            return array;
        }

        // Any other object is written as a JSON object of its readable properties; an object with
        // no getters becomes {}.
        JSONObject result = new JSONObject();

        for (Iterator i = properties(value.getClass()).values().iterator(); i.hasNext();) {
            PropertyDescriptor property = (PropertyDescriptor) i.next();
            Method getter = property.getReadMethod();

            if (getter != null) {
                result.put(property.getName(), toJSON(getter.invoke(value, (Object[]) null)));
            }
        }

        return result;
    }

    private static Hashtable properties(Class c) throws IntrospectionException {
        Hashtable result = (Hashtable) properties.get(c);

        if (result == null) {
            // Stopping the analysis at Object leaves getClass out, so no "class" property is read
            // or written.
            PropertyDescriptor[] descriptors = java.beans.Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();

            // Sized so all descriptors fit without a rehash.
            result = new Hashtable(descriptors.length * 2 + 1);

            for (int i = 0; i < descriptors.length; i++) {
                result.put(descriptors[i].getName(), descriptors[i]);
            }

            properties.put(c, result);
        }

        return result;
    }
}
