/*
 * Reads AbstractWorkflow beans from MongoDB documents, then re-reads two nested properties that
 * arrive as raw BasicDBObject values. An access document becomes an AccessControlList attached
 * through AccessControlList.setAccess. The bpmnDefinitions document becomes an XmlElement and is
 * written back into the same property. Both conversions go through the product MongoMapper.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.engine.MongoMapper;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.TypeMapping;
import com.zenretor.workflow.impl.json.types.BeanMapper;
import com.mongodb.BasicDBObject;

public class WorkflowMongoMapper extends BeanMapper<AbstractWorkflow> {

  MongoMapper productMongoMapper;

  public WorkflowMongoMapper(TypeMapping typeMapping, MongoMapper productMongoMapper) {
    super(typeMapping);
    this.productMongoMapper = productMongoMapper;
  }

  @Override
  public AbstractWorkflow read(Object jsonValue, JsonReader jsonReader) {
    AbstractWorkflow workflow = super.read(jsonValue, jsonReader);
    // The cast requires a present access property to be a BasicDBObject; when it is missing, the
    // value is null and the step is skipped.
    BasicDBObject dbAccess = (BasicDBObject) workflow.getProperty("access");
    if (dbAccess!=null) {
      AccessControlList access = (AccessControlList) productMongoMapper.read(dbAccess, AccessControlList.class);
      AccessControlList.setAccess(workflow, access);
    }
    BasicDBObject bpmnDefinitions = (BasicDBObject) workflow.getProperty("bpmnDefinitions");
    if (bpmnDefinitions!=null) {
      XmlElement definitions = productMongoMapper.read(bpmnDefinitions, XmlElement.class);
      workflow.setProperty("bpmnDefinitions", definitions);
    }
    return workflow;
  }
}
