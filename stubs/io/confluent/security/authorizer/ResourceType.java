// Stand-in for the authorizer library's ResourceType, which cannot be had here.
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A resource type by name, such as Topic; it goes on the wire as that name.
 */
public class ResourceType {

  private final String name;

  public ResourceType(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }
}
