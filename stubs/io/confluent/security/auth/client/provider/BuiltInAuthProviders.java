// Stand-in for the auth client library's BuiltInAuthProviders, which cannot be had here.
package io.confluent.security.auth.client.provider;

/**
 * The names of the credential providers that RestAuthorizer knows.
 */
public final class BuiltInAuthProviders {

  /** How requests carry credentials. */
  public enum HttpCredentialProviders {
    BASIC
  }

  /** Where the basic-auth user and password come from. */
  public enum BasicAuthCredentialProviders {
    USER_INFO
  }

  private BuiltInAuthProviders() {
  }
}
