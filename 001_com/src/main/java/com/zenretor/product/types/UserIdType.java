/*
 * Declares the "userId" data type, whose values are ObjectIds, and carries lists of candidate user
 * ids and candidate group ids. readBpmn reads the candidates from "candidate" extension elements,
 * and writeBpmn writes them back as one element per id. checkReferences replaces both lists with
 * what the reference context returns. An element read with both attributes adds to both lists, and
 * is later written back as two separate elements.
 */
package com.zenretor.product.types;

import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

@TypeName("userId")
public class UserIdType extends DataType implements Checkable {

  /**
   * The candidate methods mutate this object, so adding candidates to INSTANCE changes state seen
   * by everything that shares it.
   */
  public static final UserIdType INSTANCE = new UserIdType();

  protected List<ObjectId> candidateIds;
  protected List<ObjectId> candidateGroupIds;

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    // Each candidate element is read independently for a userId and a groupId attribute, and
    // either, both or neither may be present.
    List<XmlElement> groupBindingElements = r.readElementsZenretor("candidate");
    for (XmlElement candidate : groupBindingElements) {
      // Each element is entered before its attributes are read and left afterwards, so the reader
      // stays positioned for the next candidate.
      r.startElement(candidate);
      String userId = r.readStringAttributeZenretor("userId");
      if (userId!=null) {
        candidateId(userId);
      }
      String groupId = r.readStringAttributeZenretor("groupId");
      if (groupId!=null) {
        candidateGroupId(groupId);
      }
      r.endElement();
    }
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.startExtensionElements();
    if (candidateIds!=null) {
      for (ObjectId candidateId : candidateIds) {
        w.startElementZenretor("candidate");
        w.writeStringAttributeZenretor("userId", candidateId.toString());
        w.endElement();
      }
    }
    if (candidateGroupIds!=null) {
      for (ObjectId candidateGroupId: candidateGroupIds) {
        w.startElementZenretor("candidate");
        w.writeStringAttributeZenretor("groupId", candidateGroupId.toString());
        w.endElement();
      }
    }
    w.endExtensionElements();
  }

  @Override
  public Object readBpmnValue(BpmnReader r) {
    String value = r.readStringAttributeZenretor("value");
    // An absent attribute gives null; a string that is not a valid hex ObjectId makes the ObjectId
    // constructor throw IllegalArgumentException.
    return (value==null ? null : new ObjectId(value));
  }

  public List<ObjectId> getCandidateIds() {
    return candidateIds;
  }

  public void setCandidateIds(List<ObjectId> candidateIds) {
    this.candidateIds = candidateIds;
  }

  public UserIdType candidateId(String candidateId) {
    // Null is ignored; the same conversion rule as readBpmnValue applies, so malformed strings
    // throw.
    if (candidateId!=null) {
      candidateId(new ObjectId(candidateId));
    }
    return this;
  }

  public UserIdType candidateId(ObjectId candidateId) {
    // The list is created on the first id, and duplicates are kept.
    if (candidateId!=null) {
      if (this.candidateIds==null) {
        this.candidateIds = new ArrayList<ObjectId>();
      }
      this.candidateIds.add(candidateId);
    }
    return this;
  }

  public List<ObjectId> getCandidateGroupIds() {
    return candidateGroupIds;
  }

  public void setCandidateGroupIds(List<ObjectId> candidateGroupIds) {
    this.candidateGroupIds = candidateGroupIds;
  }

  public UserIdType candidateGroupId(String candidateGroupId) {
    if (candidateGroupId!=null) {
      candidateGroupId(new ObjectId(candidateGroupId));
    }
    return this;
  }

  public UserIdType candidateGroupId(ObjectId candidateGroupId) {
    // The list is created on the first id, and duplicates are kept.
    if (candidateGroupId!=null) {
      if (this.candidateGroupIds==null) {
        this.candidateGroupIds = new ArrayList<ObjectId>();
      }
      this.candidateGroupIds.add(candidateGroupId);
    }
    return this;
  }

  @Override
  public Type getValueType() {
    return ObjectId.class;
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Both lists are replaced by whatever the context returns, which may differ from the input.
    this.candidateIds = ctx.checkUserIds(candidateIds);
    this.candidateGroupIds = ctx.checkGroupIds(candidateGroupIds);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }
}
