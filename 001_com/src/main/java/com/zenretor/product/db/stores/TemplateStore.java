/*
 * Stores editor workflows used as templates in the "templates" collection: insert, delete by id,
 * single lookup and category listings. Conversion between EditorWorkflow and Mongo documents goes
 * both ways through the EditorWorkflowStore resolved at call time. Both category listings go
 * through one private method, which runs the find with or without a field projection, applies
 * cursor settings and converts each document.
 */
package com.zenretor.product.db.stores;

import com.zenretor.mongo.MongoCollection;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Query;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class TemplateStore extends AbstractStore {

  public TemplateStore() {
    super("templates");
  }

  /**
   * Sets lastUpdated on the caller's template object itself before conversion, so the stored
   * document and the passed object both carry the insert time.
   */
  public void insertTemplate(EditorWorkflow template) {
    template.setLastUpdated(Time.now());
    BasicDBObject dbWorkflow = editorWorkflowToMongo(template);
    dbCollection.insert("insert-template", dbWorkflow);
  }

  public void deleteById(ObjectId templateId) {
    Query query = new Query()._id(templateId);
    dbCollection.remove("delete-template", query.get());
  }

  public EditorWorkflow findTemplate(ObjectId templateId) {
    Query query = new Query()._id(templateId);
    BasicDBObject workflow = dbCollection.findOne("find-template", query.get());
    return mongoToEditorWorkflow(workflow);
  }

  /**
   * No projection is passed, so each template is converted from its full stored document.
   */
  public List<EditorWorkflow> findTemplates(String category) {
    Query query = new Query()
      .equal("category", category);
    
    return findTemplates("list-templates", query, null);
  }

  /**
   * Sorts by nameLower ascending and requests only five summary fields, so the listed templates
   * carry just those values.
   */
  public List<EditorWorkflow> findTemplatesForSummary(String category) {
    Query query = new Query()
      .equal("category", category)
      .orderAsc("nameLower");
    Fields fields = new Fields()
      .include("category")
      .include("description")
      .include("lastUpdated")
      .include("name")
      .include("trigger");
               
    return findTemplates("list-templates", query, fields);
  }

  /**
   * Picks a projected or unprojected find depending on whether fields is null, then applies the
   * query's cursor settings before the loop reads any document.
   */
  private List<EditorWorkflow> findTemplates(String queryName, Query query, Fields fields) {
    DBCursor mongoWorkflows;
   if (fields != null) {
     mongoWorkflows = dbCollection.find(queryName, query.get(), fields.get());
   } else {
     mongoWorkflows = dbCollection.find(queryName, query.get());
   }
   query.applyCursorConfigs(mongoWorkflows);
   List<EditorWorkflow> editorWorkflows = new ArrayList<EditorWorkflow>();
   while (mongoWorkflows.hasNext()) {
     BasicDBObject workflow = (BasicDBObject) mongoWorkflows.next();
     EditorWorkflow editorWorkflow = mongoToEditorWorkflow(workflow);
     // Documents that convert to null are skipped, so the list can be shorter than the cursor's
     // result.
     if (editorWorkflow!=null) {
       editorWorkflows.add(editorWorkflow);
     }
   }
   return editorWorkflows;
  }

  /** Templates are serialized with the serializer of {@link EditorWorkflowStore}. */
  public BasicDBObject editorWorkflowToMongo(EditorWorkflow template) {
    return resolve(EditorWorkflowStore.class).editorWorkflowToMongo(template);
  }

  public EditorWorkflow mongoToEditorWorkflow(BasicDBObject dbTemplate) {
    return resolve(EditorWorkflowStore.class).mongoToEditorWorkflow(dbTemplate);
  }

  @Override
  public MongoCollection getDbCollection() {
    return dbCollection;
  }

  /**
   * Every method reads dbCollection at call time, so calls made after this one use the new
   * collection.
   */
  public void setDbCollection(MongoCollection builderWorkflowsCollection) {
    dbCollection = builderWorkflowsCollection;
  }
}
