/*
 * Holds the localized texts for this package and the json package as public static String fields.
 * The static initializer passes the bundle name and this class to NLS.initializeMessages, which
 * supplies the field values; callers then use them as patterns for NLS.fmt or hand them straight
 * to the log.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import com.zalnoren.util.propertiesfile.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle that holds the texts.
     */
    private static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.remote.main.messages";

    public static String DATA_RX;
    public static String DATA_TX;
    public static String ERR_INVALID_REG_PROP;
    public static String ERR_JSON;
    public static String ERR_METHOD_SPEC;
    public static String ERR_MISSING_REG_PROP;
    public static String ERR_NO_METHOD;
    public static String ERR_NO_SERV;
    public static String ERR_NOT_ALLOWED;
    public static String ERR_PS_STARTING;
    public static String ERR_PS_BACKUPING;
    public static String ERR_PS_UPDATING;
    public static String ERR_PS_RESTORING;
    public static String ERR_PS_INITIALIZING;
    public static String ERR_PS_VALIDATING;
    public static String ERR_PS_BUSY;
    public static String ERR_PS_STOPPING;
    public static String ERR_PS_UNKNOWN;
    public static String ERR_PARSE;
    public static String ERR_PROCESSING_METHOD;
    public static String ERR_UNKN_REG_PROP;
    public static String ERR_VERSION;
    public static String EXPORTED_REMOTE_SVC;
    public static String FAIL_REG_JSONRPC;
    public static String FAIL_UNREG_JSONRPC;
    public static String Json_DO_CLASS;
    public static String Json_ERR_METHOD_INVOKE;
    public static String Json_ERR_NO_METHOD;
    public static String Json_ERR_BAD_PARAMS;
    public static String Json_ERR_NO_PROP;
    public static String Json_ERR_PROP_SETTER;
    public static String Json_METHOD_INVOKE;
    public static String Json_METHOD_PARAMS_OK;
    public static String Json_SKIP_CLASS;
    public static String MULTICALL;
    public static String Secure_ERR_CIDR_PART;
    public static String Secure_REALM;
    public static String BAD_PROP;

    static {
        // Runs once, when the class is first used, so the fields are filled before any caller
        // reads them.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, so the class is used only through its static fields.
     */
    private Messages() {}
}
