package com.zalnoren.mbs.services.remote.json;

/**
 * This class represents an RemoteServiceException specific for the json module.
 * It adds different error codes to the base remote exception.
 */

public class RemoteServiceException extends com.zalnoren.mbs.services.remote.RemoteServiceException {

  /**
   * Codes -32700 through -32603 are the standard JSON-RPC 2.0 error codes for parse, request,
   * method, params and internal failures.
   */
  public static final int PARSE_ERROR      = -32700;
  public static final int INVALID_REQUEST  = -32600;
  public static final int METHOD_NOT_FOUND = -32601;
  public static final int INVALID_PARAMS   = -32602;
  public static final int INTERNAL_ERROR   = -32603;
  /**
   * Codes from -32000 down follow the JSON-RPC range reserved for server-defined errors, so they
   * must not collide with the standard codes above.
   */
  public static final int SECURITY_ERROR   = -32000;
  public static final int INVOCATION_ERROR = -32001;
  public static final int PS_STARTING_ERROR = -32002;
  public static final int PS_BACKUP_ERROR = -32003;
  public static final int PS_UPDATE_ERROR = -32004;
  public static final int PS_RESTORE_ERROR = -32005;
  public static final int PS_INIT_ERROR = -32006;
  public static final int PS_VALIDATE_ERROR = -32007;
  public static final int PS_BUSY_ERROR = -32008;
  public static final int PS_STOPPING_ERROR = -32009;
  public static final int PS_OTHER_ERROR = -32010;
  
  /**
   * Stays -1 unless the HTTP constructor or setHttpStatus sets it, which lets callers tell a
   * transport failure from an HTTP error response.
   */
  int httpStatus = -1;
  String httpBody;
  String httpContentType;

  /**
   * Constructs RemoteServiceException with the specified detail message and
   * cause.
   * 
   * @param message the detail message.
   * @param errorCode the detail code.
   * @param cause the cause (which is saved for later retrieval by the
   *              Throwable.getCause() method). (A null value is permitted, and
   *              indicates that the cause is nonexistent or unknown.)
   */
  public RemoteServiceException(String message, int errorCode, Throwable cause) {
    super(message, errorCode, cause); 
  }
  
  /**
   * Constructs RemoteServiceException with the specified detail message and
   * code.
   * 
   * @param message the detail message.
   * @param errorCode the detail code.
   */
  public RemoteServiceException(String message, int errorCode) {
    super(message, errorCode, null);
  }
  
  /**
   * Constructs a new RemoteServiceException with the given status and body of
   * a received HTTP response and with INVOCATION_ERROR code.
   * 
   * @param httpStatus HTTP status code
   * @param httpBody HTTP response body
   * @param httpContentType HTTP response content type 
   */
  public RemoteServiceException(int httpStatus, String httpBody, String httpContentType) {
    // The HTTP body doubles as the exception message and the code is always INVOCATION_ERROR, so a
    // null body gives a null message.
    super(httpBody, INVOCATION_ERROR, null);
    this.httpStatus = httpStatus;
    this.httpBody = httpBody;
    this.httpContentType = httpContentType;
  }
  
  /**
   * Returns the http status of the response if the exceptions was caused by
   * receiving http error code. This property is available if the the exception
   * code is INVOCATION_ERROR. If the error is not by the server but some 
   * transport exception this method will return -1.  
   *  
   * @return the http status of the response delivered from the server or -1
   */
  public final int getHttpStatus() {
    return httpStatus;
  }
  
  /**
   * Sets the status of the received http response.
   * 
   * @param httpStatus http response status
   */
  public final void setHttpStatus(int httpStatus) {
    // Only the status changes; the body and content type keep whatever the constructor set, which
    // is null for the non-HTTP constructors.
    this.httpStatus = httpStatus;
  }
  
  /**
   * Returns the response body of the received http response. By default the 
   * body of the http response is contained as a message of the exception.
   * 
   * @return the http body of the response received from the server
   */
  public final String getHttpBody() {
    return this.httpBody;
  }
  
  /**
   * Returns the content type of the response body of the received http 
   * response. Since the body data of the http response is contained as a 
   * message of the exception the developers can use the content type if they 
   * want to parse deserialize it taking into account the format of the data. 
   * 
   * @return the content type of the response body of the received http response.
   */
  public String getHttpContentType() {
    return this.httpContentType;
  }
}
