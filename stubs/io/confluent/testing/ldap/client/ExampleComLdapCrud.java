// Stand-in for the testing library's ExampleComLdapCrud, which cannot be had here: it writes
// with the UnboundID LDAP client.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

/**
 * Writes users under ou=users,dc=example,dc=com of the directory on a localhost port.
 */
public class ExampleComLdapCrud implements LdapCrud {

  private final int port;

  public ExampleComLdapCrud(int port) {
    this.port = port;
  }

  @Override
  public void createUser(String username, String password) throws LDAPException {
    try (LDAPConnection connection = new LDAPConnection("localhost", port)) {
      connection.add(new RDN("uid", username) + ",ou=users,dc=example,dc=com",
          new Attribute("objectClass", "inetOrgPerson"),
          new Attribute("uid", username),
          new Attribute("cn", username),
          new Attribute("sn", username),
          new Attribute("userPassword", password));
    }
  }
}
