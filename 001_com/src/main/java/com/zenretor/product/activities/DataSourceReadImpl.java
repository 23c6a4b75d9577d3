/*
 * Runtime side of the data source read activity. parse copies the data source id, turns the raw
 * query into a text template and finds the output variable mapped under the record key. execute
 * then moves the instance onwards.
 */
package com.zenretor.product.activities;

import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.template.TextTemplate;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import org.bson.types.ObjectId;

public class DataSourceReadImpl extends AbstractActivityType<DataSourceRead> {

  /** the connector to read from */
  protected ObjectId connectorId;
  
  /** the query expression to read */
  protected TextTemplate rawQueryTemplate;

  /** the variable the records output is stored in */
  protected String outputVariableId;
  
  /** the json mapper */
  protected JsonStreamMapper mapper; 

  public DataSourceReadImpl() {
    super(DataSourceRead.class);
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    if(outputVariableId != null && connectorId != null) {

    }
    activityInstance.onwards();
  }
  
  @Override
  public void parse(ActivityImpl activityImpl, DataSourceRead activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);

    // The API-side dataSourceId is stored here under the name connectorId.
    this.connectorId = activity.getDataSourceId();
    // The raw query string goes through the parser's text template parsing, and the resulting
    // template is kept in rawQueryTemplate.
    this.rawQueryTemplate = parser.parseTextTemplate(activity.getRawQuery());

    // When the activity has no outputs, outputVariableId stays null.
    if (getOutputs() != null) {
      this.outputVariableId = getOutputs().get(DataSourceRead.OUTPUT_RECORD);
    }
  }

  public ObjectId getConnectorId() {
    return connectorId;
  }
  public void setConnectorId(ObjectId connectorId) {
    this.connectorId = connectorId;
  }
  public DataSourceReadImpl connectorId(ObjectId connectorId) {
    this.connectorId = connectorId;
    return this;
  }
}
