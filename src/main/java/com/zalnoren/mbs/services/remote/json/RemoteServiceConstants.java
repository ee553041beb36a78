package com.zalnoren.mbs.services.remote.json;

/**
 * The interface defines constants used by the platform extension.
 */
public interface RemoteServiceConstants extends com.zalnoren.mbs.services.remote.RemoteServiceConstants {

  /**
   * The string representing the 'json-rpc' configuration.
   */
  public static final String CONFIG_JSON_RPC = "json-rpc";

}
