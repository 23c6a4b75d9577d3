package com.zenretor.mongo;

import com.zenretor.product.engine.MongoMapper;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.query.WorkflowInstanceQuery;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.WorkflowExecutionListener;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.UnlockListener;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the workflow instances in the collection "workflowInstances", converted with the
 * MongoMapper; their properties (organizationId, sourceWorkflowId, ...) are top level fields, as
 * for workflows. A locked workflow instance has a "lock" field with the time it was locked. Only
 * the holder of the lock changes a workflow instance: it locks, changes the instance in memory and
 * then stores it with flushAndUnlock, which removes the lock.
 */
public class WorkflowInstanceStore implements Brewable {

  private static final Logger log = LoggerFactory.getLogger(WorkflowInstanceStore.class);

  public static final String COLLECTION_NAME = "workflowInstances";
  public static final String LOCK = "lock";
  public static final String WORKFLOW_ID = "workflowId";
  public static final String ORGANIZATION_ID = "organizationId";
  public static final String SOURCE_WORKFLOW_ID = "sourceWorkflowId";

  /** Waits between attempts while a workflow instance is locked: about 5 seconds in total. */
  protected static final long[] RETRY_WAIT_MILLIS = {50, 100, 200, 400, 800, 1600, 2000};

  protected MongoCollection workflowInstancesCollection;
  protected MongoMapper mongoMapper;
  protected WorkflowEngineImpl workflowEngine;
  protected Dependencies dependencies;

  @Override
  public void brew(Brewery brewery) {
    this.workflowInstancesCollection = brewery.get(MongoDb.class).createCollection(COLLECTION_NAME);
    this.mongoMapper = brewery.get(MongoMapper.class);
    this.workflowEngine = brewery.get(WorkflowEngineImpl.class);
    this.dependencies = brewery.get(Dependencies.class);
  }

  /** Stores a new workflow instance, locked by the caller. */
  public void insertWorkflowInstance(WorkflowInstanceImpl workflowInstance) {
    for (WorkflowExecutionListener listener : workflowEngine.getWorkflowExecutionListeners()) {
      listener.insert(workflowInstance);
    }
    BasicDBObject dbWorkflowInstance = workflowInstanceToMongo(workflowInstance);
    dbWorkflowInstance.put(LOCK, Time.now().toDate());
    workflowInstancesCollection.insert("insert-workflow-instance", dbWorkflowInstance);
  }

  /** Stores the changes of a locked workflow instance; it stays locked. */
  public void flush(WorkflowInstanceImpl workflowInstance) {
    notifyFlush(workflowInstance);
    BasicDBObject dbWorkflowInstance = workflowInstanceToMongo(workflowInstance);
    dbWorkflowInstance.put(LOCK, Time.now().toDate());
    workflowInstancesCollection.update("flush-workflow-instance", createIdQuery(workflowInstance.id), dbWorkflowInstance);
  }

  /**
   * Stores the workflow instance without its lock, then the workflow instances it holds locked.
   * After that the execution listeners and the unlock listeners of the workflow instance are told.
   * The held workflow instances stay with it, so what the listeners do next (continuing a calling
   * workflow instance, for example) works on the same objects.
   */
  public void flushAndUnlock(WorkflowInstanceImpl workflowInstance) {
    flushAndUnlock(workflowInstance, Collections.newSetFromMap(new IdentityHashMap<>()));
  }

  protected void flushAndUnlock(WorkflowInstanceImpl workflowInstance, Set<WorkflowInstanceImpl> flushed) {
    if (!flushed.add(workflowInstance)) {
      return;
    }
    notifyFlush(workflowInstance);
    workflowInstancesCollection.update("flush-and-unlock-workflow-instance", createIdQuery(workflowInstance.id), workflowInstanceToMongo(workflowInstance));
    if (workflowInstance.lockedWorkflowInstances != null) {
      for (WorkflowInstanceImpl lockedWorkflowInstance : new ArrayList<>(workflowInstance.lockedWorkflowInstances.values())) {
        flushAndUnlock(lockedWorkflowInstance, flushed);
      }
    }
    for (WorkflowExecutionListener listener : workflowEngine.getWorkflowExecutionListeners()) {
      listener.unlocked(workflowInstance);
    }
    List<UnlockListener> unlockListeners = workflowInstance.unlockListeners;
    workflowInstance.unlockListeners = null;
    if (unlockListeners != null) {
      for (UnlockListener unlockListener : unlockListeners) {
        unlockListener.unlocked(workflowInstance);
      }
    }
  }

  /**
   * Releases the lock of the workflow instance and of the ones it holds locked, without storing
   * their changes.
   */
  public void unlockWorkflowInstance(WorkflowInstanceImpl workflowInstance) {
    Map<String,WorkflowInstanceImpl> lockedWorkflowInstances = workflowInstance.lockedWorkflowInstances;
    workflowInstance.lockedWorkflowInstances = null;
    workflowInstancesCollection.update("unlock-workflow-instance", createIdQuery(workflowInstance.id), new Update().unset(LOCK).get());
    if (lockedWorkflowInstances != null) {
      for (WorkflowInstanceImpl lockedWorkflowInstance : lockedWorkflowInstances.values()) {
        unlockWorkflowInstance(lockedWorkflowInstance);
      }
    }
  }

  /**
   * Locks the workflow instance and returns it, waiting while someone else holds the lock. Returns
   * null when the workflow instance does not exist or stays locked.
   */
  public WorkflowInstanceImpl lockWorkflowInstanceWithRetry(WorkflowInstanceId workflowInstanceId) {
    BasicDBObject query = new Query()
      .equal(MongoDb._ID, WorkflowStore.toDbId(workflowInstanceId.getInternal()))
      .doesNotExist(LOCK)
      .get();
    for (int attempt = 0; ; attempt++) {
      BasicDBObject update = new Update().set(LOCK, Time.now().toDate()).get();
      BasicDBObject dbWorkflowInstance = workflowInstancesCollection.findAndModify("lock-workflow-instance", query, update);
      if (dbWorkflowInstance != null) {
        WorkflowInstanceImpl workflowInstance = mongoToWorkflowInstance(dbWorkflowInstance);
        if (workflowInstance == null) {
          workflowInstancesCollection.update("unlock-workflow-instance", createIdQuery(workflowInstanceId), new Update().unset(LOCK).get());
        }
        return workflowInstance;
      }
      if (workflowInstancesCollection.findOne("find-workflow-instance-lock", createIdQuery(workflowInstanceId), new Fields().include(LOCK).get()) == null) {
        log.debug("Workflow instance " + workflowInstanceId + " doesn't exist");
        return null;
      }
      if (attempt >= RETRY_WAIT_MILLIS.length) {
        log.warn("Couldn't lock workflow instance " + workflowInstanceId + ": it stays locked");
        return null;
      }
      waitBeforeRetry(attempt);
    }
  }

  /**
   * The workflow instance once it is not locked; after waiting about 5 seconds it is returned as
   * it was last stored. Null when it does not exist.
   */
  public WorkflowInstanceImpl findWorkflowInstanceImplById(WorkflowInstanceId workflowInstanceId) {
    for (int attempt = 0; ; attempt++) {
      BasicDBObject dbWorkflowInstance = workflowInstancesCollection.findOne("find-workflow-instance", createIdQuery(workflowInstanceId));
      if (dbWorkflowInstance == null || !dbWorkflowInstance.containsField(LOCK) || attempt >= RETRY_WAIT_MILLIS.length) {
        return mongoToWorkflowInstance(dbWorkflowInstance);
      }
      waitBeforeRetry(attempt);
    }
  }

  /** The workflow instance as it was last stored, locked or not. Null when it does not exist. */
  public WorkflowInstanceImpl findWorkflowInstanceImplByIdIgnoreLock(WorkflowInstanceId workflowInstanceId) {
    return mongoToWorkflowInstance(workflowInstancesCollection.findOne("find-workflow-instance-ignore-lock", createIdQuery(workflowInstanceId)));
  }

  /** The stored workflow instances with the ids, locked or not, by their id. */
  public Map<WorkflowInstanceId,WorkflowInstanceImpl> findWorkflowInstanceMap(Collection<ObjectId> workflowInstanceIds) {
    Map<WorkflowInstanceId,WorkflowInstanceImpl> workflowInstances = new LinkedHashMap<>();
    if (workflowInstanceIds != null && !workflowInstanceIds.isEmpty()) {
      DBCursor dbWorkflowInstances = workflowInstancesCollection.find("find-workflow-instances-by-ids", new Query()._ids(workflowInstanceIds).get());
      while (dbWorkflowInstances.hasNext()) {
        WorkflowInstanceImpl workflowInstance = mongoToWorkflowInstance((BasicDBObject) dbWorkflowInstances.next());
        if (workflowInstance != null) {
          workflowInstances.put(workflowInstance.id, workflowInstance);
        }
      }
    }
    return workflowInstances;
  }

  public List<WorkflowInstanceImpl> findWorkflowInstances(WorkflowInstanceQuery workflowInstanceQuery) {
    DBCursor dbWorkflowInstances = workflowInstancesCollection.find("find-workflow-instances", createQuery(workflowInstanceQuery).get());
    List<WorkflowInstanceImpl> workflowInstances = new ArrayList<>();
    while (dbWorkflowInstances.hasNext()) {
      WorkflowInstanceImpl workflowInstance = mongoToWorkflowInstance((BasicDBObject) dbWorkflowInstances.next());
      if (workflowInstance != null) {
        workflowInstances.add(workflowInstance);
      }
    }
    return workflowInstances;
  }

  /** The most recently started workflow instance of the source workflow, or null. */
  public WorkflowInstanceImpl getLatestWorkflowInstancesFromSourceWfId(String sourceWorkflowId) {
    Query query = new Query()
      .equal(SOURCE_WORKFLOW_ID, sourceWorkflowId)
      .orderDesc(ScopeInstanceFields.START)
      .page(0, 1);
    DBCursor dbWorkflowInstances = workflowInstancesCollection.find("find-latest-workflow-instance", query.get());
    query.applyCursorConfigs(dbWorkflowInstances);
    return dbWorkflowInstances.hasNext() ? mongoToWorkflowInstance((BasicDBObject) dbWorkflowInstances.next()) : null;
  }

  /** A query without any criterion is refused, so that it never deletes all workflow instances. */
  public void deleteWorkflowInstances(WorkflowInstanceQuery workflowInstanceQuery) {
    BasicDBObject query = createQuery(workflowInstanceQuery).get();
    if (query.isEmpty()) {
      throw new IllegalArgumentException("Workflow instance query without criteria");
    }
    workflowInstancesCollection.remove("delete-workflow-instances", query);
  }

  public void deleteWorkflowInstancesByWorkflowIds(Collection<ObjectId> workflowIds) {
    workflowInstancesCollection.remove("delete-workflow-instances-by-workflow-ids", new Query().in(WORKFLOW_ID, workflowIds).get());
  }

  /** The number of workflow instances of the organization that have not ended, by workflow id. */
  public Map<ObjectId,Integer> countOpenWorkflowInstances(ObjectId organizationId) {
    List<DBObject> pipeline = Arrays.asList(
      new BasicDBObject("$match", new Query()
        .equal(ORGANIZATION_ID, organizationId)
        .doesNotExist(ScopeInstanceFields.END)
        .get()),
      new BasicDBObject("$group", new BasicDBObject(MongoDb._ID, "$" + WORKFLOW_ID)
        .append("count", new BasicDBObject("$sum", 1))));
    Map<ObjectId,Integer> counts = new HashMap<>();
    Iterator<BasicDBObject> results = workflowInstancesCollection.aggregate("count-open-workflow-instances", pipeline);
    while (results.hasNext()) {
      BasicDBObject result = results.next();
      ObjectId workflowId = MongoHelper.toObjectId(result.get(MongoDb._ID));
      if (workflowId != null) {
        counts.put(workflowId, ((Number) result.get("count")).intValue());
      }
    }
    return counts;
  }

  protected Query createQuery(WorkflowInstanceQuery workflowInstanceQuery) {
    Query query = new Query();
    if (workflowInstanceQuery.getWorkflowInstanceId() != null) {
      query.equal(MongoDb._ID, WorkflowStore.toDbId(workflowInstanceQuery.getWorkflowInstanceId().getInternal()));
    }
    if (workflowInstanceQuery.getLockedBefore() != null) {
      query.lt(LOCK, workflowInstanceQuery.getLockedBefore().toDate());
    }
    return query;
  }

  protected BasicDBObject createIdQuery(WorkflowInstanceId workflowInstanceId) {
    return new Query().equal(MongoDb._ID, WorkflowStore.toDbId(workflowInstanceId.getInternal())).get();
  }

  protected BasicDBObject workflowInstanceToMongo(WorkflowInstanceImpl workflowInstance) {
    BasicDBObject dbWorkflowInstance = (BasicDBObject) mongoMapper.write(workflowInstance);
    WorkflowStore.writeProperties(dbWorkflowInstance);
    return dbWorkflowInstance;
  }

  /**
   * Reads the workflow instance and links it to its parsed workflow. Null for null, and for a
   * workflow instance whose workflow is gone.
   */
  protected WorkflowInstanceImpl mongoToWorkflowInstance(BasicDBObject dbWorkflowInstance) {
    if (dbWorkflowInstance == null) {
      return null;
    }
    BasicDBObject dbObject = new BasicDBObject(dbWorkflowInstance);
    dbObject.removeField(LOCK);
    WorkflowStore.readProperties(dbObject, WorkflowInstanceImpl.class, mongoMapper.getMappings());
    WorkflowInstanceImpl workflowInstance = mongoMapper.read(dbObject, WorkflowInstanceImpl.class);
    WorkflowImpl workflow = workflowInstance.workflowId != null ? workflowEngine.findWorkflowImpl(workflowInstance.workflowId) : null;
    if (workflow == null) {
      log.warn("Workflow " + workflowInstance.workflowId + " of workflow instance " + workflowInstance.id + " not found");
      return null;
    }
    workflowInstance.resolveReferences(workflow, dependencies);
    return workflowInstance;
  }

  protected void notifyFlush(WorkflowInstanceImpl workflowInstance) {
    for (WorkflowExecutionListener listener : workflowEngine.getWorkflowExecutionListeners()) {
      listener.flush(workflowInstance);
    }
  }

  protected void waitBeforeRetry(int attempt) {
    try {
      Thread.sleep(RETRY_WAIT_MILLIS[attempt]);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted while waiting for the lock of a workflow instance", e);
    }
  }
}
