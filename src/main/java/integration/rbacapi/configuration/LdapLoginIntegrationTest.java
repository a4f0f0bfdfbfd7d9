/*
 * Checks that the metadata service authenticates REST callers against LDAP, both with plain
 * passwords and with passwords stored as "{MD5}" hashes. One LDAP server with no users runs for
 * the whole class; each test starts RbacClusters pointed at it, creates users, grants each
 * ResourceOwner on the literal topic TestTopic, then builds basic-auth RestAuthorizer clients.
 * Good credentials must give ALLOWED for TestTopic and DENIED for SensitiveTopic, and wrong or
 * empty passwords must give HTTP 401. The second test differs only by setting
 * ldap.user.password.attribute to userPassword. tearDown must run after each test to stop the
 * clusters and release their port.
 */
package integration.rbacapi.configuration;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = {"classParallelTests"})
public class LdapLoginIntegrationTest {

  // Requested port; the port the service actually binds is read back with lookupActualMdsPort and
  // used for all clients.
  private int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();
  private static final String BROKER_USER = "kafka";
  private LdapCrud ldapCrud;
  private LdapServer ldapServer;
  private int actualLdapPort;
  private RbacClusters rbacClusters;

  @BeforeClass
  public void setupClass() {
    // Started once and shared by both tests, so user names must not collide between them.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
  }

  @AfterClass
  public void teardownClass() {
    ldapServer.stop();
  }

  @AfterMethod
  public void tearDown() throws InterruptedException {
    // The port is read while the clusters are still up, then released after shutdown.
    int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testLdapAuthenticationUsingBind() throws Exception {

    rbacClusters = new RbacClusters(
        KafkaConfigTool.justLDAP(actualLdapPort, mdsTestPort, BROKER_USER));

    int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // A fresh integer per user keeps names distinct on the shared LDAP server, e.g. 7 gives
    // testUser-7 with password testUser-7-password.
    int uniqueInt = TestIndependenceUtil.getUniqueInteger();
    String username = "testUser-" + uniqueInt;
    String password = username + "-password";
    ldapCrud.createUser(username, password);
    // The grant covers only TestTopic, which is what makes the SensitiveTopic check come back
    // DENIED.
    rbacClusters.assignRole("User",
        username,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(actualMdsPort, username, password);
    verifyBadPasswordFailure(actualMdsPort, username, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username, "", "with an empty string password");

    // Same checks for a user whose password is stored as an MD5 hash.
    int uniqueInt1 = TestIndependenceUtil.getUniqueInteger();
    String username1 = "testUser-" + uniqueInt1;
    String password1 = username1 + "-password";
    // The directory stores only the hash; the client still sends the plain password1, so a pass
    // here shows the server checks plaintext against the "{MD5}" value.
    ldapCrud.createUser(username1, encryptLdapPassword(password1));
    rbacClusters.assignRole("User",
        username1,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(actualMdsPort, username1, password1);
    verifyBadPasswordFailure(actualMdsPort, username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username1, "", "with an empty string password");
  }

  @Test
  public void testLdapAuthenticationUsingPasswordSearch() throws Exception {

    // Same LDAP config as the other test, plus the attribute the password is read from.
    RbacClusters.Config clusterConfig =
        KafkaConfigTool.justLDAP(actualLdapPort, mdsTestPort, BROKER_USER)
            .overrideMetadataBrokerConfig(
                "ldap.user.password.attribute",
                "userPassword");

    rbacClusters = new RbacClusters(clusterConfig);

    int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    int uniqueInt = TestIndependenceUtil.getUniqueInteger();
    String username = "testUser-" + uniqueInt;
    String password = username + "-password";
    ldapCrud.createUser(username, password);
    rbacClusters.assignRole("User",
        username,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(actualMdsPort, username, password);
    verifyBadPasswordFailure(actualMdsPort, username, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username, "", "with an empty string password");

    // Same checks for a user whose password is stored as an MD5 hash.
    int uniqueInt1 = TestIndependenceUtil.getUniqueInteger();
    String username1 = "testUser-" + uniqueInt1;
    String password1 = username1 + "-password";
    ldapCrud.createUser(username1, encryptLdapPassword(password1));
    rbacClusters.assignRole("User",
        username1,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(actualMdsPort, username1, password1);
    verifyBadPasswordFailure(actualMdsPort, username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username1, "", "with an empty string password");
  }

  private void verifyClientAuthentication(final int actualMdsPort,
      final String username,
      final String goodPassword) throws Exception {

    try (final RestAuthorizer restAuthorizer = createClient(actualMdsPort, username, goodPassword)) {
      final Action action1 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()),
          new ResourceType("Topic"),
          "TestTopic",
          new Operation("Write"));

      final Action action2 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()),
          new ResourceType("Topic"),
          "SensitiveTopic",
          new Operation("Write"));

      // Results come back in the order of the action list, so index 0 is TestTopic and index 1 is
      // SensitiveTopic.
      List<AuthorizeResult> result = restAuthorizer.authorize(new KafkaPrincipal("User",
              username),
          "",
          Arrays.asList(action1, action2));

      Assert.assertEquals(2, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));
    }
  }

  private static void verifyBadPasswordFailure(final int actualMdsPort,
      final String username,
      final String badPassword,
      final String failReason) throws
      IOException {

    // Built outside the try so the finally block can close it; the try-with-resources form is not
    // used here.
    final RestAuthorizer restAuthorizer = createClient(actualMdsPort, username, badPassword);

    try {
      // The cluster id and host are never checked because the request is rejected at
      // authentication.
      final Action action = new Action(Scope.kafkaClusterScope("clusterID"),
          new ResourceType("Topic"),
          "SensitiveTopic",
          new Operation("Write"));

      restAuthorizer.authorize(new KafkaPrincipal("User", username),
          "http://myMDShost.com",
          Arrays.asList(action));

      Assert.fail("Should not have been able to create a RestAuthorizer with : " + failReason);
    } catch (RuntimeException e) {
      Throwable cause = e.getCause();
      Assert.assertTrue(cause instanceof RestClientException);
      RestClientException restException = (RestClientException) cause;
      // 401 means the credentials were rejected, not that the action was denied.
      Assert.assertEquals(401, restException.errorCode());
    } catch (Exception e) {
      Assert.fail(
          "Unexpected exception thrown from RestAuthorizer of type:" + e.getClass().getSimpleName());
    } finally {
      // Runs on every path, including the assertion failures above.
      restAuthorizer.close();
    }
  }

  private static RestAuthorizer createClient(int mdsPort, String username, String password) {
    Map<String, Object> configs = new HashMap<>();
    // Clients talk to the port the service really bound, not the requested one.
    configs.put("confluent.metadata.bootstrap.server.urls",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPort);

    configs.put("confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());

    // Joined as username:password, e.g. testUser-7:invalid, and for the empty-password case
    // testUser-7: with nothing after the colon.
    configs.put("confluent.metadata.basic.auth.user.info", String.format("%s:%s",
        username, password));

    configs.put("confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());

    // The caller owns the returned client and must close it.
    RestAuthorizer restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }

  private static String encryptLdapPassword(String password) throws Exception {
    // An MD5 digest is 16 bytes, which Base64 turns into 24 characters ending in "==", so the
    // stored value is 29 characters with the prefix.
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));
    // The "{MD5}" prefix names the hash scheme so the LDAP server can verify a plaintext password
    // against it.
    return "{MD5}" + DatatypeConverter.printBase64Binary(digest);
  }
}
