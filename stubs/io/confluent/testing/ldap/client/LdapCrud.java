// Stand-in for the testing library's LdapCrud, which cannot be had here.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * Writes users into a test directory.
 */
public interface LdapCrud {

  /** Adds a user whose password attribute holds the password as given. */
  void createUser(String username, String password) throws LDAPException;
}
