/*
 * Field names of editor workflow documents, for queries, projections and updates. ACCESS, for
 * example, is passed by CaseStore when it loads editor workflows for case statistics.
 */
package com.zenretor.product.db.stores;

public interface EditorWorkflowFields {

  String ACCESS = "access";

  String ACTIVITIES = "activities";

  String CASE_COLUMNS = "caseColumns";

  /**
   * Interface constants are implicitly public static final, so these modifiers change nothing
   * compared with the other fields.
   */
  public static final String CASE_NAME_TEMPLATE = "nameTemplate";

  String CATEGORY = "category";

  String CHANGED = "changed";

  String DESCRIPTION = "description";

  String DIAGRAM = "diagram";

  String EDITOR_ID = "editorId";

  String EDITOR_LOCK = "editorLock";

  String LAST_UPDATED = "lastUpdated";

  String LATEST_VERSION = "latestVersion";

  String NAME = "name";

  String NAME_LOWER = "nameLower";

  String DMN_JSON_MODEL = "dmnJsonModel";

  String NEXT_CASE_NR = "nextCaseNumber";

  String ORGANIZATION_ID = "organizationId";

  String OWNER_ID = "ownerId";

  String PROPERTIES = "properties";

  String TEMPLATE = "template";

  String TEMPLATE_ID = "templateId";

  String TRANSITION = "transitions";

  String VARIABLES = "variables";

  String IS_DISABLED = "isDisabled";

  String TRIGGER = "trigger";

  /**
   * A dotted path to descriptorId inside the embedded trigger document, giving
   * "trigger.descriptorId".
   */
  String TRIGGER_DESCRIPTOR_ID = TRIGGER + ".descriptorId";

  String ASSIGNEE_ID = "assigneeId";

  String CANDIDATE_IDS = "candidateIds";

  String CANDIDATE_GROUP_IDS = "candidateGroupIds";

  String ESCALATE_TO_IDS = "escalateToIds";

  String ESCALATE_TO_GROUP_IDS = "escalateToGroupIds";
}
