/*
 * Stores ActionInstance entities in the "actionInstances" collection through AbstractGenericStore,
 * and every lookup and delete here is scoped by organization id. Saving also places the instance
 * in the RequestContext cache. lockActionInstance claims an instance with one findAndModify that
 * matches only when no lock field exists and sets it to the current time, so among concurrent
 * callers only the first one matches.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.service.ActionInstance;
import com.zenretor.mongo.Index;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;

import java.util.List;

import org.bson.types.ObjectId;

public class ActionInstanceStore extends AbstractGenericStore<ActionInstance> {

  public ActionInstanceStore() {
    super("actionInstances");
  }

  @Override
  public List<Index> getIndexes() {
    // Serves the serviceKey and actionKey filter used when locking.
    return Lists.of(
      new Index().ascending("serviceKey").ascending("actionKey")
    );
  }

  @Override
  protected String getEntityName() {
    return "action-instance";
  }

  @Override
  protected Class<ActionInstance> getEntityClass() {
    return ActionInstance.class;
  }

  @Override
  public void save(ActionInstance actionInstance) {
    super.save(actionInstance);
    // Cached only after super.save, so the cache holds the instance as it was written.
    RequestContext.cachePut(actionInstance);
  }

  public ActionInstance lockActionInstance(ObjectId organizationId, String serviceKey, String actionKey) {
    return findAndModify("lock-action-instance",
      createQuery()
        .organizationId(organizationId)
        .equal("serviceKey", serviceKey)
        .equal("actionKey", actionKey)
        .doesNotExist("lock"),
      createUpdate()
        .set("lock", Time.now().toDate()));
  }

  public ActionInstance getActionInstance(ObjectId organizationId, ObjectId actionInstanceId) {
    return findEntity("find-action-instance", createQuery(actionInstanceId).organizationId(organizationId));
  }

  public void deleteByCaseId(ObjectId organizationId, ObjectId caseId) {
    deleteEntity("delete-action-instance-by-case-id", createQuery().organizationId(organizationId).equal("caseId", caseId));
  }

  public void deleteBySourceWorkflowId(ObjectId organizationId, ObjectId sourceWorkflowId) {
    // The stored field is editorWorkflowId although the parameter is the source workflow id.
    deleteEntity("delete-action-instance-by-editor-workflow-id", createQuery().organizationId(organizationId).equal("editorWorkflowId", sourceWorkflowId));
  }
}
