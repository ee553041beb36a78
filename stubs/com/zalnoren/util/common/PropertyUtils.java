/*
 * Stand-in for the maker's util library (not served by any registry): property look-ups.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {

    /**
     * @return the framework property key (the system property when context is null), or def
     */
    public static String getProperty(BundleContext context, String key, String def) {
        String value = context != null ? context.getProperty(key) : System.getProperty(key);

        return value != null ? value : def;
    }

    /**
     * @return true when the property key is "true", ignoring case
     */
    public static boolean getBoolean(BundleContext context, String key) {
        return "true".equalsIgnoreCase(getProperty(context, key, null));
    }
}
