/*
 * Pairs each query-builder error kind with the HTTP status it maps to; several kinds share one
 * status, such as three kinds mapping to 409.
 */
package com.pb.spectrum.query.vqb;

public enum ErrorCode {
  UNAUTHORIZED(401),
  DUPLICATE(409),
  CONFLICT(409),
  IN_PROGRESS(409),
  IN_USE(412),
  IS_READONLY(403),
  FORBIDDEN(403),
  NOT_FOUND(404),
  NO_TEMPLATE(404),
  INTERNAL_SERVER_ERROR(500),
  NOT_IMPLEMENTED(501);

  private final int httpErrorCode;
    
  private ErrorCode(int httpErrorCode)
  {
      this.httpErrorCode = httpErrorCode;
  }
  
  public int getHttpErrorCode() {
      return this.httpErrorCode;
  } 
}
