/*
 * Stand-in for the maker's util library (not served by any registry): message texts from a
 * properties resource.
 */
package com.zalnoren.util.propertiesfile;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Base of the Messages classes: fills their public static String fields from a properties file.
 */
public class NLS {

    protected NLS() {}

    /**
     * Fills the public static String fields of clazz from the properties resource bundleName
     * (dotted, without ".properties"), found through the class's loader. A field with no text keeps
     * its name.
     */
    public static void initializeMessages(String bundleName, Class clazz) {
        Properties texts = new Properties();

        try {
            InputStream in = clazz.getClassLoader().getResourceAsStream(bundleName.replace('.', '/') + ".properties");

            if (in != null) {
                try {
                    texts.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            // the fields keep their names
        }

        Field[] fields = clazz.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            int mod = fields[i].getModifiers();

            if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && fields[i].getType() == String.class) {
                try {
                    fields[i].set(null, texts.getProperty(fields[i].getName(), fields[i].getName()));
                } catch (IllegalAccessException e) {
                    // a final field stays as it is
                }
            }
        }
    }

    /**
     * Replaces each {n} in pattern with String.valueOf(args[n]).
     */
    public static String fmt(String pattern, Object... args) {
        StringBuffer sb = new StringBuffer(pattern);

        for (int i = args.length - 1; i >= 0; i--) {
            String key = "{" + i + "}";
            String value = String.valueOf(args[i]);

            for (int at = sb.indexOf(key); at != -1; at = sb.indexOf(key, at + value.length())) {
                sb.replace(at, at + key.length(), value);
            }
        }

        return sb.toString();
    }
}
