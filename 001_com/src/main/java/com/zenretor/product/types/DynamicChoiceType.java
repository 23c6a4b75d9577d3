/*
 * A choice type whose options are fetched at runtime from an integration service. The service is
 * named by serviceKey, the option set by optionsKey, and the account by an optional accountId. The
 * three settings are saved to BPMN as attributes of an "options" extension element and read back
 * from it. Values are plain strings.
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

import org.bson.types.ObjectId;

@TypeName("dynamicChoice")
public class DynamicChoiceType extends DataType implements Checkable {

  protected String serviceKey;
  protected String optionsKey;
  protected ObjectId accountId;

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    // Options live in an zenretor "options" extension element; if it is absent all three keys stay
    // unchanged.
    r.startExtensionElements();
    XmlElement options = r.readElementZenretor("options");
    if (options!=null) {
      r.startElement(options);
      serviceKey = r.readStringAttributeZenretor("serviceKey");
      optionsKey = r.readStringAttributeZenretor("optionsKey");
      String accountIdString = r.readStringAttributeZenretor("accountId");
      // An accountId attribute that is not a valid ObjectId makes the constructor throw, and the
      // whole read fails.
      accountId = accountIdString!=null ? new ObjectId(accountIdString) : null;
      r.endElement();
    }
    r.endExtensionElements();
  }
  
  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    // The options element is always written, even when all three keys are null, so readBpmn always
    // finds it on a round trip.
    w.startExtensionElements();
    w.startElementZenretor("options");
    w.writeStringAttributeZenretor("serviceKey", this.serviceKey);
    w.writeStringAttributeZenretor("optionsKey", this.optionsKey);
    w.writeStringAttributeZenretor("accountId", this.accountId!=null ? accountId.toString() : null);
    w.endElement();
    w.endExtensionElements();
  }

  @Override
  public Type getValueType() {
    return String.class;
  }

  public String getServiceKey() {
    return serviceKey;
  }

  public void setServiceKey(String serviceKey) {
    this.serviceKey = serviceKey;
  }

  public DynamicChoiceType serviceKey(String serviceKey) {
    this.serviceKey = serviceKey;
    return this;
  }

  public String getOptionsKey() {
    return optionsKey;
  }

  public void setOptionsKey(String optionsKey) {
    this.optionsKey = optionsKey;
  }

  public DynamicChoiceType optionsKey(String optionsKey) {
    this.optionsKey = optionsKey;
    return this;
  }

  public ObjectId getAccountId() {
    return accountId;
  }

  public void setAccountId(ObjectId accountId) {
    this.accountId = accountId;
  }

  public DynamicChoiceType accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // The account check runs only when an account is set, and the context's result replaces the
    // stored id.
    if (accountId!=null) {
      accountId = ctx.checkAccount(accountId);
    }
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }
}
