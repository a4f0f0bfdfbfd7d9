// Stand-in for the auth client library's RestAuthorizer, which cannot be had here: it sends the
// authorize call to the metadata service with the JDK's HTTP client and Jackson.
package io.confluent.security.auth.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Asks the metadata service whether a principal may perform actions.
 */
public class RestAuthorizer implements Closeable {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final HttpClient httpClient = HttpClient.newHttpClient();
  private String authorizeUrl;
  private String authorization;

  public void configure(Map<String, ?> configs) {
    String urls = (String) configs.get("confluent.metadata.bootstrap.server.urls");
    authorizeUrl = urls.split(",")[0].trim() + "/security/1.0/authorize";
    if (BuiltInAuthProviders.HttpCredentialProviders.BASIC.name()
        .equals(configs.get("confluent.metadata.http.auth.credentials.provider"))
        && BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name()
        .equals(configs.get("confluent.metadata.basic.auth.credentials.provider"))) {
      String userInfo = (String) configs.get("confluent.metadata.basic.auth.user.info");
      authorization = "Basic "
          + Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Returns one result per action, in their order; an error answer is thrown as a RuntimeException
   * caused by a RestClientException.
   */
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
      List<Action> actions) throws IOException, InterruptedException {
    Map<String, Object> body = new HashMap<>();
    body.put("userPrincipal", principal.toString());
    body.put("actions", actions);
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(authorizeUrl))
        .header("Content-Type", "application/json")
        .PUT(HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
    if (authorization != null) {
      request.header("Authorization", authorization);
    }
    HttpResponse<String> response =
        httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200) {
      String message = JSON.readTree(response.body()).path("message").asText();
      throw new RuntimeException(new RestClientException(message, response.statusCode()));
    }
    return JSON.readValue(response.body(), new TypeReference<List<AuthorizeResult>>() { });
  }

  @Override
  public void close() {
    // Nothing to release: the JDK client closes idle connections by itself.
  }
}
