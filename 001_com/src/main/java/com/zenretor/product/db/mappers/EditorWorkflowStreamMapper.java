/*
 * Writes editor workflows with their published state added as a "published" property, and removes
 * that property again after reading.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.engine.StreamMapper;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.TypeMapping;

public class EditorWorkflowStreamMapper extends WorkflowStreamMapper<EditorWorkflow> {

  public EditorWorkflowStreamMapper(TypeMapping beanMapping, StreamMapper streamMapper) {
    super(beanMapping, streamMapper);
  }

  @Override
  public void write(EditorWorkflow editorWorkflow, JsonWriter jsonWriter) {
    // The property is set on the workflow object itself, so the instance still holds it after
    // writing.
    editorWorkflow.property("published", editorWorkflow.isPublished());
    super.write(editorWorkflow, jsonWriter);
  }

  @Override
  public EditorWorkflow read(Object jsonObject, JsonReader jsonReader) {
    EditorWorkflow editorWorkflow = super.read(jsonObject, jsonReader);

    // the published flag is only written as a property, it is not kept after reading
    if (editorWorkflow.getProperties() != null && editorWorkflow.getProperties().containsKey("published")) {
      editorWorkflow.getProperties().remove("published");
    }

    return editorWorkflow;
  }
}
