/*
 * Process event that carries the name of a document to produce, registered under the JSON type
 * name given in the annotation. The name is set through the setter or the chainable docname.
 */
package com.zenretor.document;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("transformToDocumentEvent")
public class TransformToDocumentEvent extends ProcessEvent {

    private String documentName;

    /**
     * No-argument constructor; leaves documentName null until it is set.
     */
    public TransformToDocumentEvent() {
    }

    public TransformToDocumentEvent(ActivityInstanceImpl activityInstance) {
        super(activityInstance);
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    /**
     * Same as setDocumentName, but returns this so it can be chained after construction.
     */
    public TransformToDocumentEvent docname(String docName) {
        this.documentName = docName;
        return this;
    }
}
