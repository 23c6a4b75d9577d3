package com.zenretor.product.checker;

import com.zenretor.model.Organization;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.acl.UserIdentity;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;

import org.bson.types.ObjectId;

/**
 * To make sure the workflow can run without error, the data has to fit together. E.g. does the workflow refer existing data, are all
 * users and groups exist, do the right form fields exist in the triggers, variable update and message.
 *
 */
public class WorkflowSanityChecker extends WorkflowChecker implements WorkflowSanityContext {

  protected AbstractWorkflow workflow = null;
  private Organization organization;

  public WorkflowSanityChecker(Organization organization) {
    this.organization = organization;
  }

  @Override
  public void check(AbstractWorkflow workflow) {
    // Stores the workflow so the checkables can reach it through getWorkflow and getAccess while
    // they run.
    this.workflow = workflow;

    this.checkAccess();

    // Triggers that are not Checkable fall through to the manual trigger check, the same as a null
    // trigger.
    if (workflow.getTrigger() != null && workflow.getTrigger() instanceof Checkable) {
      ((Checkable)workflow.getTrigger()).checkSanity(this);
    } else {
      this.checkManualTrigger();
    }

    if (workflow.getActivities() != null) {
      for (Activity activity : workflow.getActivities()) {
        if (activity instanceof Checkable) {
          ((Checkable)activity).checkSanity(this);
        }
      }
    }
  }

  @Override
  public AbstractWorkflow getWorkflow() {
    return this.workflow;
  }

  @Override
  public AccessControlList getAccess() {
    return AccessControlList.getAccess(this.workflow);
  }

  /**
   * Returns the owner only if it is a member of the organization, otherwise null, which skips the
   * access check.
   */
  private ObjectId getOwnerId() {
    ObjectId ownerId = null;
    if (this.workflow instanceof EditorWorkflow) {
      ownerId = ((EditorWorkflow)this.workflow).getOwnerId();
    } else {
      // For non-editor workflows the owner is read from the untyped "ownerId" property.
      ownerId = MongoHelper.toObjectId(this.workflow.getProperty("ownerId"));
    }

    if (ownerId != null && this.organization.hasMember(ownerId)) {
      return ownerId;
    }
    return null;
  }

  private void checkAccess() {
    AccessControlList acl = this.getAccess();
    if (acl != null) { // There is access-information
      ObjectId ownerId = this.getOwnerId();
      if (ownerId != null) { // The owner is a member of the organization
        AccessIdentity ai = new UserIdentity(ownerId);
        // The owner must hold all six permissions. Missing any one of them adds a single error.
        if (!acl.hasPermission(ai, "view") || !acl.hasPermission(ai, "edit")
          || !acl.hasPermission(ai, "start") || !acl.hasPermission(ai, "casesView")
          || !acl.hasPermission(ai, "casesEdit") || !acl.hasPermission(ai, "createReports")) {
          // Not all permissions of the owner are set
          this.addError(I18nUtil.i18n("The owner does not have full access rights."));
        }
      }
    }

  }

  private void checkManualTrigger() {

  }

  /**
   * Public so checkables can report errors through WorkflowSanityContext.
   */
  @Override
  public void addError(String error) {
    super.addError(error);
  }

  @Override
  protected String getMainErrorMessage() {
    return I18nUtil.i18n("The workflow contains inconsistencies: ");
  }

}
