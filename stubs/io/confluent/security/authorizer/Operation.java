// Stand-in for the authorizer library's Operation, which cannot be had here.
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An operation by name, such as Write; it goes on the wire as that name.
 */
public class Operation {

  private final String name;

  public Operation(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }
}
