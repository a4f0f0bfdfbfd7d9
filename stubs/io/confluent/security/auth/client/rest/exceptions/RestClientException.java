// Stand-in for the auth client library's RestClientException, which cannot be had here.
package io.confluent.security.auth.client.rest.exceptions;

/**
 * An error answer from the metadata service, with its error code.
 */
public class RestClientException extends Exception {

  private final int errorCode;

  public RestClientException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int errorCode() {
    return errorCode;
  }
}
