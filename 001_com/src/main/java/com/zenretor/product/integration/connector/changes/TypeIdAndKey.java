package com.zenretor.product.integration.connector.changes;

import java.util.Objects;

import org.bson.types.ObjectId;

/**
 * Identifies a connector type by id and key together, so a type whose key changed counts as a
 * different one in set differences.
 */
public class TypeIdAndKey {

  public ObjectId id;
  public String key;

  public TypeIdAndKey(ObjectId id, String key) {
    this.id = id;
    this.key = key;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    TypeIdAndKey other = (TypeIdAndKey) object;
    return Objects.equals(id, other.id) && Objects.equals(key, other.key);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, key);
  }
}
