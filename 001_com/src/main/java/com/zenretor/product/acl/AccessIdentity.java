package com.zenretor.product.acl;

import com.zenretor.product.checker.Checkable;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * An entry of an access list: a user, group or organization by id. inheritedFrom lists the objects
 * (e.g. tasks) the grant comes from; it is null for a direct grant. Two identities are equal when
 * they are of the same kind and have the same id, whatever they inherit from.
 */
public abstract class AccessIdentity implements Checkable {

  public ObjectId id;
  protected List<ObjectId> inheritedFrom;

  public AccessIdentity() {
  }

  public AccessIdentity(ObjectId id) {
    this.id = id;
  }

  public ObjectId getId() {
    return id;
  }

  public List<ObjectId> getInheritedFrom() {
    return inheritedFrom;
  }

  public void setInheritedFrom(List<ObjectId> inheritedFrom) {
    this.inheritedFrom = inheritedFrom;
  }

  /** adds the source once */
  public void addInheritedFrom(ObjectId source) {
    if (inheritedFrom==null) {
      inheritedFrom = new ArrayList<>();
    }
    if (!inheritedFrom.contains(source)) {
      inheritedFrom.add(source);
    }
  }

  /** takes over the sources of an equal identity */
  public void merge(AccessIdentity other) {
    if (other.inheritedFrom!=null) {
      for (ObjectId source: other.inheritedFrom) {
        addInheritedFrom(source);
      }
    }
  }

  /** the attributes of a permission element, as ProductBpmnMapper reads them */
  public void writeBpmn(BpmnWriter w) {
    w.writeStringAttributeZenretor("identityType", getClass().getAnnotation(TypeName.class).value());
    w.writeStringAttributeZenretor("identityId", id!=null ? id.toString() : null);
  }

  @Override
  public boolean equals(Object other) {
    if (this==other) {
      return true;
    }
    if (other==null || other.getClass()!=getClass()) {
      return false;
    }
    ObjectId otherId = ((AccessIdentity) other).id;
    return id!=null ? id.equals(otherId) : otherId==null;
  }

  @Override
  public int hashCode() {
    return 31*getClass().hashCode()+(id!=null ? id.hashCode() : 0);
  }
}
