/*
 * Services that a Checkable element uses from checkReferences and that
 * CheckableTrigger.canBeReused also receives. It exposes the organization, workflow ID and owner
 * being checked, pairs of methods for creating and looking up replacement IDs, registering and
 * fetching variables by ID, and check methods for users, groups, accounts, files, bindings, types,
 * typed values, text templates, descriptors and relative times.
 */
package com.zenretor.product.checker;

import com.zenretor.model.Organization;
import com.zenretor.model.service.Account;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Variable;

import java.util.List;

import org.bson.types.ObjectId;

public interface WorkflowReferenceContext {

  ObjectId getOrganizationId();

  Organization getOrganization();

  WorkflowId getWorkflowId();

  ObjectId getOwnerId();

  String createReplacementId(String id);

  String lookupReplacementId(String id);

  void registerVariable(Variable variable);

  Variable getVariable(String variableId);

  /**
   * Each single-value check returns the same type it receives, and each list variant takes and
   * returns a list of that type, except checkType, which returns nothing.
   */
  ObjectId checkUserId(ObjectId userId);

  List<ObjectId> checkUserIds(List<ObjectId> userIds);

  ObjectId checkGroupId(ObjectId groupId);

  List<ObjectId> checkGroupIds(List<ObjectId> groupIds);

  ObjectId checkAccount(ObjectId accountId);

  Account findAccount(ObjectId accountId);

  ObjectId checkFile(ObjectId file);

  List<ObjectId> checkFiles(List<ObjectId> ids);

  Binding checkBinding(Binding binding);

  List<Binding<?>> checkBindings(List<Binding<?>> bindings);

  Binding checkTypedBinding(DataType type, Binding binding);

  <T> List<Binding<T>> checkTypedBindings(DataType type, List<Binding<T>> bindings);

  void checkType(DataType type);

  Object checkTypedValue(DataType type, Object value);

  TypedValue checkTypedValue(TypedValue typedValue);

  String checkTextTemplate(String template);

  ObjectId checkDescriptor(ObjectId descriptor);

  RelativeTime checkRelativeTime(RelativeTime offset);
}
