package com.zalnoren.mbs.services.remote;

/**
 * The base of the exceptions thrown by remote services. It carries the error code that is sent
 * back to the caller.
 */
public class RemoteServiceException extends Exception {

  private final int errorCode;

  /**
   * Constructs RemoteServiceException with the specified detail message, code and cause.
   * 
   * @param message the detail message.
   * @param errorCode the detail code.
   * @param cause the cause, or null if it is nonexistent or unknown.
   */
  public RemoteServiceException(String message, int errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  /**
   * @return the error code sent back to the caller
   */
  public int getErrorCode() {
    return errorCode;
  }
}
