/*
 * Declares the Zenvolor approval trigger: its type key, the licensed feature it needs, its display
 * name, and the output keys under which trigger data reaches workflow variables. The trigger
 * implementation keeps only data entries whose keys appear among these outputs. The trigger has no
 * reference or sanity rules of its own. It serializes to BPMN as a Zenretor "trigger" element.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Trigger;

@TypeName(ZenvolorApprovalWorkflowTrigger.KEY)
public class ZenvolorApprovalWorkflowTrigger extends Trigger implements FeatureComponent, Checkable {

    public static final String KEY = "approvalWorkflow";

    public static final String ZENVOLOR_SYSTEM_USER_MAIL = "system@workflow-vendor.example";

    /**
     * The same strings name entries in the incoming trigger data. The implementation treats the
     * id, name and link keys as strings, and the model image, owner and participant keys as
     * ObjectIds.
     */
    public static final String OUTPUT_MODEL_ID = "zenvolorModelId";
    public static final String OUTPUT_REVISION_ID = "zenvolorRevisionId";
    public static final String OUTPUT_MODEL_NAME = "zenvolorModelName";
    public static final String OUTPUT_MODEL_IMAGE = "zenvolorModelImage";
    public static final String OUTPUT_EDITOR_LINK = "zenvolorEditorLink";
    public static final String OUTPUT_COMPARATOR_LINK = "zenvolorComparatorLink";
    public static final String OUTPUT_COMMENT_LINK = "zenvolorCommentLink";
    public static final String OUTPUT_PROCESS_OWNER = "zenvolorProcessOwner";
    public static final String OUTPUT_PROCESS_PARTICIPANT_1 = "signavioProcessParticipant1";
    public static final String OUTPUT_PROCESS_PARTICIPANT_2 = "signavioProcessParticipant2";

    @Override
    public String getFeature() {
        return "Trigger.ApprovalWorkflow";
    }

    public static String getTriggerName() {
        return I18nUtil.i18n("Zenvolor approval");
    }

    /**
     * Overridden only to return this subtype, so chained output calls keep the concrete type.
     */
    @Override
    public ZenvolorApprovalWorkflowTrigger output(String key, String outputVariableId) {
        super.output(key, outputVariableId);
        return this;
    }

    @Override
    public void checkReferences(WorkflowReferenceContext ctx) {
    }

    @Override
    public void checkSanity(WorkflowSanityContext ctx) {
    }

    @Override
    public void writeBpmn(BpmnWriter w) {
        w.startElementZenretor("trigger");
        // The type attribute is written right after the element starts and before the inherited
        // content, so it belongs to this trigger element itself.
        w.writeTypeAttribute(this);
        super.writeBpmn(w);
        w.endElement();
    }

}
