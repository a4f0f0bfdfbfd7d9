// Stand-in for the authorizer library's ResourcePattern, which cannot be had here.
package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * The resources a role binding covers: a type, a name and how the name matches.
 */
public class ResourcePattern {

  private final String resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePattern(String resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern other = (ResourcePattern) o;
    return resourceType.equals(other.resourceType) && name.equals(other.name)
        && patternType == other.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }
}
