package com.zenretor.mongo;

import com.zenretor.product.engine.MongoMapper;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.query.WorkflowQuery;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeField;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

/**
 * Keeps the deployed workflows in the collection "workflows", converted with the MongoMapper. The
 * properties of a workflow are stored as top level fields next to its mapped fields (the product
 * queries organizationId, access and commitMessage there); reading puts every field that the
 * class does not map back into the properties.
 */
public class WorkflowStore implements Brewable {

  public static final String COLLECTION_NAME = "workflows";
  static final String PROPERTIES = "properties";

  public MongoCollection workflowsCollection;
  protected MongoMapper mongoMapper;

  public WorkflowStore() {
  }

  @Override
  public void brew(Brewery brewery) {
    this.workflowsCollection = brewery.get(MongoDb.class).createCollection(COLLECTION_NAME);
    this.mongoMapper = brewery.get(MongoMapper.class);
  }

  public MongoCollection getWorkflowsCollection() {
    return workflowsCollection;
  }

  public void insertWorkflow(ExecutableWorkflow workflow) {
    workflowsCollection.insert("insert-workflow", workflowApiToMongo(workflow));
  }

  /**
   * The workflows with the id and the source workflow of the query (either may be left out), the
   * newest first.
   */
  public List<ExecutableWorkflow> findWorkflows(WorkflowQuery workflowQuery) {
    Query query = new Query()
      .equalOpt(WorkflowFields.SOURCE_WORKFLOW_ID, workflowQuery.getWorkflowSource())
      .orderDesc(WorkflowFields.CREATE_TIME);
    if (workflowQuery.getWorkflowId() != null) {
      query.equal(MongoDb._ID, toDbId(workflowQuery.getWorkflowId().getInternal()));
    }
    DBCursor dbWorkflows = workflowsCollection.find("find-workflows", query.get());
    query.applyCursorConfigs(dbWorkflows);
    List<ExecutableWorkflow> workflows = new ArrayList<>();
    while (dbWorkflows.hasNext()) {
      ExecutableWorkflow workflow = mongoToWorkflowApi((BasicDBObject) dbWorkflows.next(), ExecutableWorkflow.class);
      if (workflow != null) {
        workflows.add(workflow);
      }
    }
    return workflows;
  }

  /** The id of the newest workflow deployed from the source workflow, or null when there is none. */
  public WorkflowId findLatestWorkflowIdBySource(String sourceWorkflowId) {
    Query query = new Query()
      .equal(WorkflowFields.SOURCE_WORKFLOW_ID, sourceWorkflowId)
      .orderDesc(WorkflowFields.CREATE_TIME)
      .page(0, 1);
    DBCursor dbWorkflows = workflowsCollection.find("find-latest-workflow-id", query.get(), new Fields().include(MongoDb._ID).get());
    query.applyCursorConfigs(dbWorkflows);
    return dbWorkflows.hasNext() ? new WorkflowId(dbWorkflows.next().get(MongoDb._ID).toString()) : null;
  }

  /** The ids of the workflows of the organization deployed from the source workflow. */
  public List<ObjectId> findWorkflowIds(ObjectId organizationId, String sourceWorkflowId) {
    Query query = new Query()
      .equal(WorkflowFields.ORGANIZATION_ID, organizationId)
      .equal(WorkflowFields.SOURCE_WORKFLOW_ID, sourceWorkflowId);
    DBCursor dbWorkflows = workflowsCollection.find("find-workflow-ids", query.get(), new Fields().include(MongoDb._ID).get());
    List<ObjectId> workflowIds = new ArrayList<>();
    while (dbWorkflows.hasNext()) {
      ObjectId workflowId = MongoHelper.toObjectId(dbWorkflows.next().get(MongoDb._ID));
      if (workflowId != null) {
        workflowIds.add(workflowId);
      }
    }
    return workflowIds;
  }

  public void deleteWorkflows(Collection<ObjectId> workflowIds) {
    workflowsCollection.remove("delete-workflows", new Query()._ids(workflowIds).get());
  }

  /** Null gives null. */
  public <W extends AbstractWorkflow> W mongoToWorkflowApi(BasicDBObject dbWorkflow, Class<W> workflowClass) {
    if (dbWorkflow == null) {
      return null;
    }
    BasicDBObject dbObject = new BasicDBObject(dbWorkflow);
    readProperties(dbObject, workflowClass, mongoMapper.getMappings());
    return mongoMapper.read(dbObject, workflowClass);
  }

  /** Null gives null. */
  public BasicDBObject workflowApiToMongo(AbstractWorkflow workflow) {
    if (workflow == null) {
      return null;
    }
    BasicDBObject dbWorkflow = (BasicDBObject) mongoMapper.write(workflow);
    writeProperties(dbWorkflow);
    return dbWorkflow;
  }

  /**
   * Moves the entries of the mapped "properties" up to the top level of the document. A property
   * does not replace a mapped field of the same name.
   */
  static void writeProperties(BasicDBObject dbObject) {
    Object properties = dbObject.removeField(PROPERTIES);
    if (properties instanceof Map) {
      for (Map.Entry<?,?> property : ((Map<?,?>) properties).entrySet()) {
        String key = String.valueOf(property.getKey());
        if (!dbObject.containsField(key)) {
          dbObject.put(key, property.getValue());
        }
      }
    }
  }

  /**
   * Moves every top level field that the class does not map into "properties", where the
   * MongoMapper reads the properties from.
   */
  static void readProperties(BasicDBObject dbObject, Class<?> beanClass, Mappings mappings) {
    Set<String> mappedFieldNames = new HashSet<>();
    mappedFieldNames.add(MongoDb._ID);
    mappedFieldNames.add(TypeField.NAME);
    for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (!mappings.isIgnored(field)) {
          mappedFieldNames.add(field.getName());
        }
      }
    }
    Object storedProperties = dbObject.get(PROPERTIES);
    BasicDBObject properties = storedProperties instanceof Map ? new BasicDBObject((Map<?,?>) storedProperties) : new BasicDBObject();
    for (String key : new ArrayList<>(dbObject.keySet())) {
      if (!mappedFieldNames.contains(key)) {
        properties.put(key, dbObject.removeField(key));
      }
    }
    if (!properties.isEmpty()) {
      dbObject.put(PROPERTIES, properties);
    }
  }

  /** Ids that are ObjectIds are stored as ObjectIds, others as text. */
  static Object toDbId(String internal) {
    return internal != null && ObjectId.isValid(internal) ? new ObjectId(internal) : internal;
  }
}
