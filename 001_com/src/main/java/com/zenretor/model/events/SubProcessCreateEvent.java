/*
 * Records that a case spawned a sub-case, storing the parent case, sub-case and organization ids
 * with the current local time. The sub-case name is filled in later by resolve, which looks it up
 * through CaseStore.
 */
package com.zenretor.model.events;

import com.zenretor.model.Group;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;

import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@TypeName("subProcessCreate")
public class SubProcessCreateEvent extends ProcessEvent {

    public ObjectId subCaseId;
    public String subCaseName;

    public SubProcessCreateEvent() {
    }

    public SubProcessCreateEvent(ObjectId organizationId, ObjectId caseId, ObjectId subCaseId) {
        this.organizationId = organizationId;
        this.time = LocalDateTime.now();
        this.caseId = caseId;
        this.subCaseId = subCaseId;
    }

    @Override
    public void resolve(Dependencies dependencies, Map<ObjectId, Task> taskMap, Map<ObjectId, User> userMap, Map<ObjectId, Group> groupMap) {
        // The lookup is scoped by organizationId as well as subCaseId. If no case matches,
        // subCaseName keeps its current value, which is null on a fresh event.
        Case subCase = dependencies.get(CaseStore.class).find(subCaseId, organizationId);
        if (null != subCase) {
            subCaseName = subCase.getName();
        }
    }
}
