// Stand-in for the test library's RbacClusters, which cannot be had here: the metadata cluster is
// one metadata service in this JVM, a JDK HttpServer answering the authorize call, checking basic
// auth against LDAP with the UnboundID client and role bindings kept in memory.
package io.confluent.security.test.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.resource.PatternType;

/**
 * The clusters a test starts: a metadata cluster serving RBAC answers for one Kafka cluster id.
 */
public class RbacClusters {

  private static final String REGISTRY = "confluent.metadata.server.cluster.registry.clusters";
  // The one role the suite assigns; it allows every operation on its resources.
  private static final String RESOURCE_OWNER = "ResourceOwner";
  private static final ObjectMapper JSON =
      new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  private final Map<String, String> settings;
  private final String kafkaClusterId = Uuid.randomUuid().toString();
  // [principal, Kafka cluster id, role] -> the resources bound
  private final Map<List<String>, Set<ResourcePattern>> roleBindings = new ConcurrentHashMap<>();
  private HttpServer metadataServer;

  /** The metadata brokers' settings. */
  public static class Config {

    private final Map<String, String> metadataBrokerConfigs = new HashMap<>();

    public Config overrideMetadataBrokerConfig(String name, String value) {
      metadataBrokerConfigs.put(name, value);
      return this;
    }
  }

  public RbacClusters(Config config) throws Exception {
    this(config, true);
  }

  public RbacClusters(Config config, boolean startMetadataCluster) throws Exception {
    settings = new HashMap<>(config.metadataBrokerConfigs);
    if (startMetadataCluster) {
      startMetadataCluster(Duration.ofMinutes(1));
    }
  }

  /** Starts on another thread; a start-up failure is the cause of the ExecutionException. */
  public void startMetadataCluster(Duration timeout) throws Exception {
    FutureTask<Void> start = new FutureTask<>(() -> {
      String registry = settings.get(REGISTRY);
      if (registry != null) {
        checkClusterRegistry(registry);
      }
      URI listener = URI.create(
          settings.getOrDefault("confluent.metadata.server.listeners", "http://localhost:0"));
      metadataServer = HttpServer.create(
          new InetSocketAddress(listener.getHost(), listener.getPort()), 0);
      metadataServer.createContext("/security/1.0/authorize", this::authorize);
      metadataServer.start();
      return null;
    });
    new Thread(start, "metadata-cluster-start").start();
    start.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
  }

  private static void checkClusterRegistry(String registry) {
    JsonNode clusters;
    try {
      clusters = JSON.readTree(registry);
    } catch (IOException e) {
      throw new ConfigException(REGISTRY, registry, e.getMessage());
    }
    if (!clusters.isArray()) {
      throw new ConfigException(REGISTRY, registry, "expected a JSON array of clusters");
    }
    for (JsonNode cluster : clusters) {
      if (cluster.path("clusterName").asText().matches(".*\\s.*")) {
        throw new ConfigException(REGISTRY, registry,
            "clusterName should not contain whitespaces");
      }
      if (!cluster.path("scope").path("clusters").has("kafka-cluster")) {
        throw new ConfigException(REGISTRY, registry,
            "Invalid Scope: clusters must name a kafka-cluster");
      }
    }
  }

  public void shutdown() {
    if (metadataServer != null) {
      metadataServer.stop(0);
    }
  }

  public String kafkaClusterId() {
    return kafkaClusterId;
  }

  public int metadataServerPort() {
    return metadataServer.getAddress().getPort();
  }

  public void assignRole(String principalType, String principalName, String role,
      String clusterId, Collection<ResourcePattern> resourcePatterns) {
    roleBindings.computeIfAbsent(Arrays.asList(principalType + ":" + principalName, clusterId, role),
        key -> ConcurrentHashMap.newKeySet()).addAll(resourcePatterns);
  }

  private void authorize(HttpExchange exchange) throws IOException {
    int status = 401;
    Object reply = Map.of("error_code", 401, "message", "Authentication failed");
    if (authenticated(exchange.getRequestHeaders().getFirst("Authorization"))) {
      JsonNode request = JSON.readTree(exchange.getRequestBody());
      String principal = request.path("userPrincipal").asText();
      boolean superUser = Arrays.asList(settings.getOrDefault("super.users", "").split(";"))
          .contains(principal);
      List<AuthorizeResult> results = new ArrayList<>();
      for (JsonNode action : request.path("actions")) {
        String clusterId = action.path("scope").path("clusters").path("kafka-cluster").asText();
        ResourcePattern resource = new ResourcePattern(action.path("resourceType").asText(),
            action.path("resourceName").asText(), PatternType.LITERAL);
        boolean owner = roleBindings.getOrDefault(Arrays.asList(principal, clusterId,
            RESOURCE_OWNER), Collections.emptySet()).contains(resource);
        results.add(superUser || owner ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED);
      }
      status = 200;
      reply = results;
    }
    byte[] body = JSON.writeValueAsBytes(reply);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Checks "Basic" credentials against LDAP when basic authentication is on. */
  private boolean authenticated(String authorization) {
    if (!"BASIC".equals(settings.get("confluent.metadata.server.authentication.method"))) {
      return true;
    }
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return false;
    }
    String[] userInfo = new String(Base64.getDecoder().decode(authorization.substring(6)),
        StandardCharsets.UTF_8).split(":", 2);
    if (userInfo.length < 2) {
      return false;
    }
    URI ldapUrl = URI.create(settings.get("ldap.java.naming.provider.url"));
    String passwordAttribute = settings.get("ldap.user.password.attribute");
    try (LDAPConnection ldap = new LDAPConnection(ldapUrl.getHost(), ldapUrl.getPort())) {
      SearchResultEntry user = ldap.searchForEntry(settings.get("ldap.user.search.base"),
          SearchScope.SUB, Filter.createEqualityFilter(settings.get("ldap.user.name.attribute"),
              userInfo[0]), passwordAttribute == null ? "1.1" : passwordAttribute);
      if (user == null) {
        return false;
      }
      if (passwordAttribute == null) {
        ldap.bind(user.getDN(), userInfo[1]);
        return true;
      }
      String stored = user.getAttributeValue(passwordAttribute);
      String given = userInfo[1];
      if (stored != null && stored.startsWith("{MD5}")) {
        given = "{MD5}" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5")
            .digest(given.getBytes(StandardCharsets.UTF_8)));
      }
      return given.equals(stored);
    } catch (LDAPException | GeneralSecurityException e) {
      return false;
    }
  }
}
