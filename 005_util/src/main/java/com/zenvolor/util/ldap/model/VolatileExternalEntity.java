package com.zenvolor.util.ldap.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A user or group of an external directory, read on demand and not stored. Two entities are equal
 * when their ids are.
 */
public abstract class VolatileExternalEntity implements Serializable {

  private static final long serialVersionUID = 1L;
  private final String id;
  private final String name;
  private final String source;

  /**
   * @param id
   *            the id in the directory (for LDAP the readable objectSid)
   * @param name
   *            the display name
   * @param source
   *            the kind of directory, for example "ldap"
   */
  public VolatileExternalEntity(String id, String name, String source) {
    this.id = id;
    this.name = name;
    this.source = source;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getSource() {
    return source;
  }

  public abstract JSONObject toJson();

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    return obj != null && getClass() == obj.getClass() && Objects.equals(id, ((VolatileExternalEntity) obj).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
