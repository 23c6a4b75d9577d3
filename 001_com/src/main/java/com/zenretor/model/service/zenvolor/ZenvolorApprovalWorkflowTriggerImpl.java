/*
 * Filters and converts a workflow trigger's data map before its values become workflow variables.
 * After the base class applies its own trigger handling, each data key is checked against two
 * fixed sets. String outputs are kept only when null or a String. Object-id outputs have String
 * values turned into ObjectId, and other non-ObjectId values are dropped. Any other key is
 * removed, and the remaining data is then written into the workflow instance through
 * setVariableValues.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.util.CollectionUtil;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.bson.types.ObjectId;

public class ZenvolorApprovalWorkflowTriggerImpl extends AbstractTriggerImpl<ZenvolorApprovalWorkflowTrigger> {

    public ZenvolorApprovalWorkflowTriggerImpl() {
        super(ZenvolorApprovalWorkflowTrigger.class);
    }

    /**
     * Outputs whose values must stay String; a non-null value of any other type is removed.
     */
    private static final Set<String> STRING_VALUES = CollectionUtil.unmodifiableSet(
            ZenvolorApprovalWorkflowTrigger.OUTPUT_MODEL_ID,
            ZenvolorApprovalWorkflowTrigger.OUTPUT_REVISION_ID,
            ZenvolorApprovalWorkflowTrigger.OUTPUT_MODEL_NAME,
            ZenvolorApprovalWorkflowTrigger.OUTPUT_EDITOR_LINK,
            ZenvolorApprovalWorkflowTrigger.OUTPUT_COMPARATOR_LINK,
            ZenvolorApprovalWorkflowTrigger.OUTPUT_COMMENT_LINK
    );

    /**
     * Outputs stored as ObjectId; String values here are parsed into one.
     */
    private static final Set<String> OBJECT_ID_VALUES = CollectionUtil.unmodifiableSet(
            ZenvolorApprovalWorkflowTrigger.OUTPUT_MODEL_IMAGE,
            ZenvolorApprovalWorkflowTrigger.OUTPUT_PROCESS_OWNER,
            ZenvolorApprovalWorkflowTrigger.OUTPUT_PROCESS_PARTICIPANT_1,
            ZenvolorApprovalWorkflowTrigger.OUTPUT_PROCESS_PARTICIPANT_2
    );

    @Override
    public void applyTriggerData(WorkflowInstanceImpl workflowInstance, TriggerInstance triggerInstance) {
        super.applyTriggerData(workflowInstance, triggerInstance);

        // Keep only the known trigger outputs, converted to their expected value types.
        if (triggerInstance.getData() != null) {
            // Iterates over a copy of the key set so that removeData changing the map does not
            // disturb the loop.
            Iterator<String> keys = new ArrayList<String>(triggerInstance.getData().keySet()).iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (STRING_VALUES.contains(key)) {
                    convertString(triggerInstance, key);
                } else if (OBJECT_ID_VALUES.contains(key)) {
                    convertObjectId(triggerInstance, key);
                } else {
                    triggerInstance.removeData(key);
                }
            }
        }

        // Runs after filtering, so only kept and converted values reach the workflow variables.
        setVariableValues(workflowInstance, triggerInstance);
    }

    private void convertString(TriggerInstance triggerInstance, String key) {
        Object value = triggerInstance.getData(key);
        // A null value stays under its key rather than being removed.
        if (value == null) {
            // nop
        } else if (value instanceof String) {
            // nop
        } else {
            triggerInstance.removeData(key);
        }
    }

    private void convertObjectId(TriggerInstance triggerInstance, String key) {
        Object value = triggerInstance.getData(key);
        if (value == null) {
            // nop
        } else if (value instanceof String) {
            // ObjectId's constructor throws for a string that is not a valid id, which ends
            // applyTriggerData before any variables are set.
            triggerInstance.setData(key, new ObjectId((String)value));
        } else if (value instanceof ObjectId) {
            // nop
        } else {
            triggerInstance.removeData(key);
        }
    }

}
