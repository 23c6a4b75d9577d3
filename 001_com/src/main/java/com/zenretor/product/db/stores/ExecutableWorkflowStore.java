/*
 * Adds organization-scoped queries over executable workflows to the workflow store: a paged,
 * projected summary list per source workflow and a lookup by connector. Both go through one cursor
 * loop that turns raw documents into ExecutableWorkflow objects. start creates the index that the
 * summary query relies on.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.Organization;
import com.zenretor.mongo.Index;
import com.zenretor.mongo.WorkflowStore;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Query;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Startable;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class ExecutableWorkflowStore extends WorkflowStore implements Startable {
  
  public void start(Brewery brewery) {
    // The index order of organization, source workflow and newest create time matches the summary
    // query's filters and its descending sort.
    workflowsCollection.dbCollection.createIndex(new Index()
      .ascending("organizationId")
      .ascending("sourceWorkflowId")
      .descending("createTime")
      .get());
  }

  public List<ExecutableWorkflow> findExecutableWorkflowsForSummary(Organization organization, String sourceWorkflowId, 
      Long offset, Long pagesize, QueryContext ctx) {
    Query query = new Query()
      .equal("sourceWorkflowId", sourceWorkflowId)
      .organizationId(organization.id)
      .orderDesc("createTime");
    // The projection limits the summary to these fields, so the returned workflows lack the rest
    // of the workflow definition.
    Fields fields = new Fields()
      .include("_id")
      .include(ExecutableWorkflowFields.ACCESS)
      .include("createTime")
      .include(ExecutableWorkflowFields.CREATOR_ID)
      .include(ExecutableWorkflowFields.COMMIT_MESSAGE)
      .include(ExecutableWorkflowFields.DESCRIPTION)
      .include("name")
      .include("organizationId")
      .include("sourceWorkflowId")
      .include("trigger");
    // ctx must not be null here; the total is counted before paging, so it covers all matching
    // versions, not only the page.
    ctx.setResultSize(count("count-executable-workflows", query));
    query.page(offset, pagesize);
    return findExecutablerWorkflows("find-executable-workflows", query, fields);
  }
  
  private List<ExecutableWorkflow> findExecutablerWorkflows(String queryName, Query query, Fields fields) {
    DBCursor mongoWorkflows;
    // With null fields the full documents are loaded, as the connector lookup does.
    if (fields!=null) {
      mongoWorkflows = workflowsCollection.find(queryName, query.get(), fields.get());
    } else {
      mongoWorkflows = workflowsCollection.find(queryName, query.get());
    }
    query.applyCursorConfigs(mongoWorkflows);
    List<ExecutableWorkflow> executableWorkflows = new ArrayList<>();
    while (mongoWorkflows.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) mongoWorkflows.next();
      ExecutableWorkflow executableWorkflow = mongoToWorkflowApi(workflow, ExecutableWorkflow.class);
      // Documents that convert to null are left out of the list.
      if (executableWorkflow!=null) {
        executableWorkflows.add(executableWorkflow);
      }
    }
    return executableWorkflows;
  }
  
  /**
   * Counts in the workflows collection using the same query document as the find.
   */
  protected long count(String query, Query q) {
    return workflowsCollection.count(query, q.get());
  }
  
  /**
   * Finds the workflows of the organization that have a variable whose type
   * comes from the given connector.
   */
  public List<ExecutableWorkflow> findWorkflowsByConnectorId(ObjectId organizationId, ObjectId connectorId) {
    Query query = new Query()
      .equal("organizationId", organizationId)
    	.equal("variables.type.connectorId", connectorId);
    return findExecutablerWorkflows("find-executable-workflows-by-connector-id",query, null);
  }

}
