package utils;

import io.confluent.security.test.utils.RbacClusters;

/**
 * Ready-made settings for the clusters the suite starts.
 */
public final class KafkaConfigTool {

  private KafkaConfigTool() {
  }

  /** The metadata service on any free port, with no authentication. */
  public static RbacClusters.Config noAuth() {
    return new RbacClusters.Config();
  }

  /** Basic authentication against the users under ou=users of the LDAP server on ldapPort. */
  public static RbacClusters.Config justLDAP(int ldapPort, int mdsPort, String brokerUser) {
    return noAuth()
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPort)
        .overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method", "BASIC")
        .overrideMetadataBrokerConfig("ldap.java.naming.provider.url",
            "ldap://localhost:" + ldapPort)
        .overrideMetadataBrokerConfig("ldap.user.search.base", "ou=users,dc=example,dc=com")
        .overrideMetadataBrokerConfig("ldap.user.name.attribute", "uid")
        .overrideMetadataBrokerConfig("super.users", "User:" + brokerUser);
  }
}
