// Stand-in for the authorizer library's AuthorizeResult, which cannot be had here.
package io.confluent.security.authorizer;

/**
 * The answer to one action of an authorize call.
 */
public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
