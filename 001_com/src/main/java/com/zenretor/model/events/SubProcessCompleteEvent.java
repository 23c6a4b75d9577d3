/*
 * Marks that a sub-case finished, reusing the create event's fields and its sub-case name lookup.
 * The constructor stamps the current local time rather than taking one.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@TypeName("subProcessComplete")
public class SubProcessCompleteEvent extends SubProcessCreateEvent {

    public SubProcessCompleteEvent() {
    }

    public SubProcessCompleteEvent(ObjectId organizationId, ObjectId caseId, ObjectId subCaseId) {
        this.organizationId = organizationId;
        this.time = LocalDateTime.now();
        this.caseId = caseId;
        this.subCaseId = subCaseId;
    }

}
