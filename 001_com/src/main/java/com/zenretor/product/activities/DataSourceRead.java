package com.zenretor.product.activities;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Activity;

import org.bson.types.ObjectId;

/**
 * Activity settings for reading records from a data source: which source to read and the query
 * text used to read it.
 */
@TypeName("dataSourceRead")
public class DataSourceRead extends Activity {
  
  /** the connector to read from */
  public ObjectId dataSourceId;
  
  /** the query expression to read, parsed as a text template */
  public String rawQuery;

  /** the key of the output this activity uses to store the records */
  public static final String OUTPUT_RECORD = "record";

  public ObjectId getDataSourceId() {
    return dataSourceId;
  }
  public void setDataSourceId(ObjectId dataSourceId) {
    this.dataSourceId = dataSourceId;
  }
  public DataSourceRead dataSourceId(ObjectId dataSourceId) {
    this.dataSourceId = dataSourceId;
    return this;
  }

  public String getRawQuery() {
    return rawQuery;
  }
  public void setRawQuery(String rawQuery) {
    this.rawQuery = rawQuery;
  }
  public DataSourceRead rawQuery(String rawQuery) {
    this.rawQuery = rawQuery;
    return this;
  }
  
  /**
   * Overridden only to narrow the return type, so chained builder calls keep the DataSourceRead
   * type.
   */
  @Override
  public DataSourceRead output(String key, String outputVariableId) {
    super.output(key, outputVariableId);
    return this;
  }
}
