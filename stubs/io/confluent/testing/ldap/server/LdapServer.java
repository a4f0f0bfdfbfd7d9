// Stand-in for the testing library's LdapServer, which cannot be had here: an UnboundID
// in-memory directory server.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * An LDAP server for dc=example,dc=com, listening on a free loopback port.
 */
public final class LdapServer {

  private final InMemoryDirectoryServer server;

  private LdapServer(InMemoryDirectoryServer server) {
    this.server = server;
  }

  /** A directory holding ou=users and no users yet. */
  public static LdapServer defaultServerNoUsers() {
    try {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
      config.setSchema(null);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
          InetAddress.getLoopbackAddress(), 0, null));
      // No primary encoder, so passwords are stored as given; a bind with the plaintext still
      // matches a stored "{MD5}" value.
      config.setPasswordEncoders(null, new UnsaltedMessageDigestInMemoryPasswordEncoder("{MD5}",
          Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("MD5")));
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
      server.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
      return new LdapServer(server);
    } catch (LDAPException | LDIFException | GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public LdapServer start() {
    try {
      server.startListening();
      return this;
    } catch (LDAPException e) {
      throw new IllegalStateException(e);
    }
  }

  public int actualPort() {
    return server.getListenPort();
  }

  public void stop() {
    server.shutDown(true);
  }
}
