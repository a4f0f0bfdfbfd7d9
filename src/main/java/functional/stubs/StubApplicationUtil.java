package functional.stubs;

/**
 * Shared values for the applications the suite starts.
 */
public final class StubApplicationUtil {

  /** A valid cluster registry: one Connect cluster of the Kafka cluster, on localhost. */
  public static final String TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB = "[ {"
      + " \"clusterName\": \"theDefaultConnectCluster\","
      + " \"scope\": { \"clusters\": { \"kafka-cluster\": \"defaultKafkaClusterId\","
      + " \"connect-cluster\": \"default-name\" } },"
      + " \"hosts\": [ { \"host\": \"localhost\", \"port\": 8083 } ]"
      + " } ]";

  private StubApplicationUtil() {
  }
}
