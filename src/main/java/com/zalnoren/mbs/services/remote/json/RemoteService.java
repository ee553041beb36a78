package com.zalnoren.mbs.services.remote.json;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * A service exported over JSON-RPC that implements this interface handles its calls itself,
 * instead of having them dispatched to its Java methods.
 */
public interface RemoteService {

  /**
   * @param method the method part of the "pid/method" call
   * @param params the call's params, or null when the call has none
   * @param request the HTTP request carrying the call
   * @return the result, converted to JSON for the reply
   * @throws Exception sent back as an error reply
   */
  public Object handleRequest(String method, JSONArray params, HttpServletRequest request) throws Exception;
}
