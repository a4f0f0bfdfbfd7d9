// Stand-in for the authorizer library's Action, which cannot be had here.
package io.confluent.security.authorizer;

/**
 * An operation on a named resource within a scope; its getters give the JSON of the authorize call.
 */
public class Action {

  private final Scope scope;
  private final ResourceType resourceType;
  private final String resourceName;
  private final Operation operation;

  public Action(Scope scope, ResourceType resourceType, String resourceName, Operation operation) {
    this.scope = scope;
    this.resourceType = resourceType;
    this.resourceName = resourceName;
    this.operation = operation;
  }

  public Scope getScope() {
    return scope;
  }

  public ResourceType getResourceType() {
    return resourceType;
  }

  public String getResourceName() {
    return resourceName;
  }

  public Operation getOperation() {
    return operation;
  }
}
