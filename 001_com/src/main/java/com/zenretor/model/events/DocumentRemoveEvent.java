/*
 * Records that a document was removed, identified only by the document's id.
 */
package com.zenretor.model.events;

import com.zenretor.model.Event;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("documentRemove")
public class DocumentRemoveEvent extends Event {

  /**
   * Matches the value in the type annotation.
   */
  public static final String TYPE = "documentRemove";

  public ObjectId documentId;
  
  public DocumentRemoveEvent documentId(ObjectId documentId) {
    this.documentId = documentId;
    return this;
  }
}
