package com.zalnoren.mbs.services.remote.json;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * When a service of this interface is registered, it takes over every JSON-RPC call.
 */
public interface RemoteServiceInvoker {

  /**
   * @param service the called service, wrapped as a RemoteService when it is not one itself
   * @param module the pid part of the "pid/method" call
   * @param method the method part of the "pid/method" call
   * @param params the call's params, or null when the call has none
   * @param request the HTTP request carrying the call
   * @return the result, converted to JSON for the reply
   * @throws Exception sent back as an error reply
   */
  public Object handleRequest(RemoteService service, String module, String method, JSONArray params,
      HttpServletRequest request) throws Exception;
}
