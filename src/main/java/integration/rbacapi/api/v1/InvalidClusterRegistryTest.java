/*
 * Checks that a metadata cluster refuses to start when the cluster registry config is malformed
 * JSON, names a cluster with whitespace, or uses a scope key it does not accept. Each test puts
 * one bad value under the registry key, builds the clusters, starts the metadata cluster and
 * expects an ExecutionException whose cause is a ConfigException with given message fragments. The
 * shared field is cleared by tearDown after each method.
 */
package integration.rbacapi.api.v1;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import functional.stubs.StubApplicationUtil;

import io.confluent.security.test.utils.RbacClusters;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.config.ConfigException;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

@Test(groups = {"classParallelTests"})
public class InvalidClusterRegistryTest {

  // Assigned before the start call, so tearDown can shut down a cluster that was built but then
  // failed to start.
  private RbacClusters rbacClusters;

  @AfterMethod
  public void tearDown() {
    // Null when construction itself threw; resetting to null keeps the next method's tearDown from
    // shutting down the same instance twice.
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
  }


  @Test
  public void invalidJSONConfig() throws Exception {
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.noAuth();
    // Dropping the first two characters of the default registry JSON leaves text the parser is
    // expected to reject.
    rbacClustersConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB.substring(2));

    try {
      rbacClusters = new RbacClusters(rbacClustersConfig, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      // Reached only if the metadata cluster starts despite the bad config.
      fail();

    } catch (ExecutionException e) {
      // The config error arrives wrapped, so the checks look at the cause rather than the
      // ExecutionException itself.
      assertTrue(e.getCause() instanceof ConfigException);
      assertThat(e.getCause().getMessage(), containsString("Invalid"));
      assertThat(e.getCause().getMessage(), containsString("cluster.registry.clusters"));
    }
  }

  @Test
  public void validJsonButBadConfig_ClusterName() throws Exception {
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.noAuth();
    // Well-formed apart from the spaces in clusterName, so only the name rule can cause the
    // failure.
    String config = "[ {"
        + "    'clusterName': 'the Mds Connect Cluster',"
        + "    'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ', "
        + "'connect-cluster': 'default-name' } },"
        + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]"
        + "} ]";

    // Single quotes keep the literal readable without escapes; swapping them for double quotes
    // makes it valid JSON.
    config = config.replace("'", "\"");

    rbacClustersConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        config);

    try {
      rbacClusters = new RbacClusters(rbacClustersConfig, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      fail();

    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof ConfigException);
      assertThat(e.getCause().getMessage(), containsString("Invalid"));
      assertThat(e.getCause().getMessage(), containsString("cluster.registry.clusters"));
      assertThat(e.getCause().getMessage(), containsString("should not contain whitespaces"));
    }
  }


  @Test
  public void validJsonButBadConfig_Scope() throws Exception {

    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.noAuth();
    // The scope key uses an underscore, which the validator is expected to reject.
    String config = "[ {"
        + "    'clusterName': 'theMdsConnectCluster',"
        + "    'scope': { 'clusters': { 'kafka_cluster': 'id' } },"
        + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]"
        + "} ]";

    config = config.replace("'", "\"");

    rbacClustersConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        config);

    try {
      rbacClusters = new RbacClusters(rbacClustersConfig, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      fail();

    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof ConfigException);
      assertThat(e.getCause().getMessage(), containsString("Invalid Scope"));
      assertThat(e.getCause().getMessage(), containsString("cluster.registry.clusters"));
      // The error is expected to name the hyphenated form, kafka-cluster.
      assertThat(e.getCause().getMessage(), containsString("kafka-cluster"));
    }
  }
}
