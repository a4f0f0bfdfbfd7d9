// Stand-in for the authorizer library's Scope, which cannot be had here.
package io.confluent.security.authorizer;

import java.util.Collections;
import java.util.Map;

/**
 * Where an action applies: cluster types mapped to cluster ids, as in {"kafka-cluster": id}.
 */
public class Scope {

  private final Map<String, String> clusters;

  private Scope(Map<String, String> clusters) {
    this.clusters = clusters;
  }

  public static Scope kafkaClusterScope(String clusterId) {
    return new Scope(Collections.singletonMap("kafka-cluster", clusterId));
  }

  public Map<String, String> getClusters() {
    return clusters;
  }
}
