/*
 * An editable workflow draft that adds editor metadata (owner, edit lock, timestamps, category,
 * template flags, case columns) on top of AbstractWorkflow. Building one from an AbstractWorkflow
 * moves certain entries out of the generic properties map into typed fields. Changes arrive either
 * as a Patch through applyPatches or as a whole EditorWorkflow through updateFields. Both paths
 * stamp lastUpdated and editorLock with one shared current time, mark the draft as changed, and
 * accept the template flag only when the current request's authenticated user has the
 * CreateExamples feature. When written as BPMN, user-typed variables that are assignees of user
 * tasks also become lanes that list those tasks.
 */
package com.zenretor.product.engine.model;

import com.zenretor.model.CaseColumn;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.activities.UserTask;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.types.UserIdType;
import com.zenretor.rest.Patchable;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.api.workflow.Trigger;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.api.workflow.diagram.Diagram;
import com.zenretor.workflow.impl.bpmn.BpmnWriterImpl;
import com.zenretor.workflow.impl.util.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class EditorWorkflow extends AbstractWorkflow implements Patchable<EditorWorkflow> {
  
  /** the category for the template in the examples overview */
  public static final String TEMPLATE_CATEGORY_EXAMPLES = "examples";

  protected ObjectId ownerId;
  protected ObjectId editorId;
  /**
   * Time the edit lock was last refreshed; isLocked counts the lock as held until
   * LOCK_TIMEOUT_MINUTES after this moment.
   */
  protected LocalDateTime editorLock;
  protected LocalDateTime lastUpdated;
  protected String category;
  /**
   * Set to true by updateFields and by any non-empty patch, so a saved edit always marks the draft
   * as changed.
   */
  protected Boolean changed;
  /** indicates if this was once compiled and inserted as a published workflow */
  protected ObjectId latestVersion;
  /**
   * Stays null until caseColumn adds the first entry or a setter assigns a list.
   */
  protected List<CaseColumn> caseColumns;
  protected Boolean template;
  protected ObjectId templateId;
  /**
   * Three-state flag: null and false both count as not disabled in isDisabledNotNull.
   */
  protected Boolean isDisabled;
  /** lower case version of the name for case insensitive searches */
  protected String nameLower;

  public EditorWorkflow() {}

  /**
   * Takes over the fields of the given workflow. Any of the special keys found in its properties
   * are then lifted into typed fields. A key that is absent leaves its field null.
   */
  public EditorWorkflow(AbstractWorkflow workflow) {
    this.properties = workflow.getProperties();
    this.name = workflow.getName();
    // Derived from the name first, so that a stored nameLower property read below can still
    // replace it.
    this.nameLower = workflow.getName() != null ? workflow.getName().toLowerCase() : null;
    this.description = workflow.getDescription();
    this.bpmn = workflow.getBpmn();
    this.activities = workflow.getActivities();
    this.transitions = workflow.getTransitions();
    this.variables = workflow.getVariables();
    this.id = workflow.getId();
    this.trigger = workflow.getTrigger();
    this.enableCases = workflow.isEnableCases();
    this.diagram = workflow.getDiagram();
    
    // Each matched key is removed after it is read, so the value lives only in the typed field and
    // is not kept twice. latestVersion, caseColumns, templateId and isDisabled are not read from
    // properties here.
    if (properties!=null) {
      // special properties exposed as object fields
      if (properties.containsKey("category")) {
        this.category = (String) properties.get("category");
        properties.remove("category");
      }
      if (properties.containsKey("changed")) {
        this.changed = (Boolean) properties.get("changed");
        properties.remove("changed");
      }
      if (properties.containsKey("editorId")) {
        this.editorId = (ObjectId) properties.get("editorId");
        properties.remove("editorId");
      }
      if (properties.containsKey("editorLock")) {
        // Joda's LocalDateTime(Object) constructor converts the stored value, so this accepts
        // whatever instant form the properties hold, such as a Date.
        this.editorLock = new LocalDateTime(properties.get("editorLock"));
        properties.remove("editorLock");
      }
      if (properties.containsKey("lastUpdated")) {
        this.lastUpdated = new LocalDateTime(properties.get("lastUpdated"));
        properties.remove("lastUpdated");
      }
      if (properties.containsKey("nameLower")) {
        this.nameLower = (String) properties.get("nameLower");
        properties.remove("nameLower");
      }
      if (properties.containsKey("ownerId")) {
        this.ownerId = (ObjectId) properties.get("ownerId");
        properties.remove("ownerId");
      }
      if (properties.containsKey("template")) {
        this.template = (Boolean) properties.get("template");
        properties.remove("template");
      }
    }
  }
  
  /**
   * Runs the AbstractWorkflow constructor first, then overwrites the typed fields with the
   * source's own field values, so these win over anything the property extraction produced.
   */
  public EditorWorkflow(EditorWorkflow workflow) {
    this((AbstractWorkflow)workflow);
    this.ownerId = workflow.getOwnerId();
    this.editorId = workflow.getEditorId();
    this.editorLock = workflow.getEditorLock();
    this.lastUpdated = workflow.getLastUpdated();
    this.category = workflow.getCategory();
    this.changed = workflow.getChanged();
    this.latestVersion = workflow.getLatestVersion();
    this.caseColumns = workflow.getCaseColumns();
    this.template = workflow.isTemplate();
    this.templateId = workflow.getTemplateId();
    this.nameLower = workflow.getNameLower();
  }

  /** cleans of potentially invalid input data */
  public void cleanInput() {
    // An access list with no entries is dropped as a property entirely, rather than stored empty.
    AccessControlList access = getAccess();
    if (access!=null && access.isEmpty()) {
      removeProperty("access");
    }
    
    // Recomputed here because the name may have been set directly on the field, bypassing setName.
    this.nameLower = this.name != null ? this.name.toLowerCase() : null;
  }

  @Override
  public void applyPatches(Patch patch) {
    // Each call offers one field of this draft to the patch under the given path. Only access and
    // nameTemplate are patchable inside properties.
    patch.propertyObject(properties, "properties", "access");
    patch.arrayObject(activities, "activities");
    patch.propertyString(properties, "properties", "nameTemplate");
    patch.arrayObject(caseColumns, "caseColumns");
    patch.string(category, "category");
    patch.string(description, "description");
    patch.object(diagram, "diagram");
    patch.string(name, "name");
    // nameLower enters the patch only when the name is being patched, and is derived from this
    // draft's name value. It goes in unchecked, so it is not subject to the checks that the plain
    // string call applies.
    if (patch.hasFieldUpdate("name")) {
      patch.stringUnchecked(name!=null ? name.toLowerCase() : null, "nameLower");
    }
    patch.objectId(ownerId, "ownerId");
    patch.arrayObject(transitions, "transitions");
    patch.object(trigger, "trigger");
    patch.arrayObject(variables, "variables");
    
    // Without an authenticated user holding the CreateExamples feature, the template flag is never
    // added, so such users cannot turn a draft into an example template.
    RequestContext ctx = RequestContext.current();
    if ( ctx != null
      && ctx.getAuthenticatedUser() != null
      && ctx.getAuthenticatedUser().hasFeature("Action.CreateExamples") 
    ) {
      patch.booleanField(this.template, "template");
    }
    
    // Timestamps are added only after the real fields, so an empty patch stays empty and nothing
    // is stamped. Example: a patch that only changes description also gets lastUpdated and
    // editorLock set to the same now, and changed set to true.
    if (!patch.isEmpty()) {
      // on a successful patch, the workflow is saved, so lastUpdated changes
      LocalDateTime now = Time.now();
      patch.dateUnchecked(now, "lastUpdated");
      // when the workflow gets patched, the editor lock gets updated
      patch.dateUnchecked(now, "editorLock");
      // workflow is changed
      patch.booleanFieldUnchecked(true, "changed");
    }
  }

  /** update this workflow with the values from the given workflow instance */
  public void updateFields(EditorWorkflow update) {
    // A null access list in the update removes access from this draft; it does not keep the old
    // list.
    if (update.getAccess()!=null) {
      AccessControlList.setAccess(this, update.getAccess());
    } else {
      removeProperty("access");
    }
    // Every field below is overwritten unconditionally, including with null, so the update must
    // carry the full desired state.
    setActivities(update.getActivities());
    setCaseNameTemplate(update.getCaseNameTemplate());
    setCaseColumns(update.getCaseColumns());
    setCategory(update.getCategory());
    setDescription(update.getDescription());
    setDiagram(update.getDiagram());
    setName(update.getName());
    setOwnerId(update.getOwnerId());
    setTransitions(update.getTransitions());
    setTrigger(update.getTrigger());
    setVariables(update.getVariables());

    // Unlike applyPatches, stamping happens even if no value actually differs.
    LocalDateTime now = Time.now();
    // always update it (not only if there were any updates applied)
    setLastUpdated(now);
    // when the workflow gets patched, the editor lock gets updated
    setEditorLock(now);
    setChanged(true);
    
    RequestContext ctx = RequestContext.current();
    if ( ctx != null
      && ctx.getAuthenticatedUser() != null
      && ctx.getAuthenticatedUser().hasFeature("Action.CreateExamples") 
    ) {
      // Gated the same way as in applyPatches; otherwise the existing template flag is kept.
      setTemplate(update.isTemplate());
    }
  }
  
  public AccessControlList getAccess() {
    return AccessControlList.getAccess(this);
  }
  
  public String getCaseNameTemplate() {
    return (String) getProperty("nameTemplate");
  }
  
  public void setCaseNameTemplate(String template) {
    setProperty("nameTemplate", template);
  }

  public EditorWorkflow caseNameTemplate(String template) {
    setCaseNameTemplate(template);
    return this;
  }
  
  @Override
  public void setName(String name) {
    // Uses the fluent super.name so that nameLower is updated together with the name.
    super.name(name);
    this.nameLower = name!=null ? name.toLowerCase() : null;
  }
  

  public String getNameLower() {
    return this.nameLower;
  }
  
  public void setNameLower(String nameLower) {
    this.nameLower = nameLower;
  }
  
  // roles //////////////////////////////////
  
  
  /**
   * A map from each role variableId to a list of activityIds that have
   * a UserTask assigned to the role.
   */
  private Map<String, List<String>> getRoleAssignments() {
    // Keys are the assignee binding expressions of user tasks, and values are task ids in activity
    // order. Example: tasks "a" and "b" both bound to expression "manager" give {"manager": ["a",
    // "b"]}. Tasks whose assignee has no expression are skipped.
    if (this.activities == null) {
      return Collections.emptyMap();
    }
    Map<String, List<String>> assignments = new HashMap<>();
    for (Activity activity : this.activities) {
      if (activity instanceof UserTask) {
        UserTask userTask = (UserTask) activity;
        Binding<ObjectId> assignee = userTask.getAssigneeId();
        if (assignee != null && assignee.getExpression() != null) {
          String roleVariableId = assignee.getExpression();
          if (!assignments.containsKey(roleVariableId)) {
            assignments.put(roleVariableId, new ArrayList<>());
          }
          assignments.get(roleVariableId).add(userTask.getId());
        }
      }
    }
    return assignments;
  }

  /**
   * Variables with type user and used in a user task are roles.
   */
  private List<Variable> getRoles() {
    // A variable is a role only if it is both UserIdType-typed and some user task's assignee
    // expression equals its id. Example: user variable "manager" used by task "a" is a role, while
    // an unused user variable "reviewer" is not.
    if (this.variables == null || this.variables.isEmpty()) {
      return Collections.emptyList();
    }
    Set<String> roleVariableIds = getRoleAssignments().keySet();
    List<Variable> roles = new ArrayList<>();
    for (Variable workflowVariable: this.variables) {
      boolean userVariable = workflowVariable.getType() instanceof UserIdType;
      boolean assignedByUserTask = roleVariableIds.contains(workflowVariable.getId());
      if (userVariable && assignedByUserTask) {
        roles.add(workflowVariable);
      }
    }
    return roles;
  }

  // overrides //////////////////////////////////////////////////////////////////////////////////
  
  @Override
  public String getSourceWorkflowId() {
    // Editor drafts always report no source workflow id.
    return null;
  }

  // getters & setters //////////////////////////////////////////////////////////////////////////
  
  /** true if this workflow was already inserted/saved as a published workflow instance */
  public boolean isPublished() {
    // Derived purely from latestVersion, so setting that field to null makes the draft count as
    // unpublished again.
    return latestVersion!=null;
  }

  public void setLatestVersion(ObjectId latestVersion) {
    this.latestVersion = latestVersion;
  }

  public ObjectId getLatestVersion() {
    return this.latestVersion;
  }

  public ObjectId getOwnerId() {
    return ownerId;
  }
  
  public void setOwnerId(ObjectId ownerId) {
    this.ownerId = ownerId;
  }
  
  public String getCategory() {
    return category;
  }
  
  public void setCategory(String category) {
    this.category = category;
  }

  public EditorWorkflow category(String category) {
    this.category = category;
    return this;
  }

  public Boolean getChanged() {
    return changed;
  }
  
  public void setChanged(Boolean changed) {
    this.changed = changed;
  }
  
  public ObjectId getEditorId() {
    return editorId;
  }
  
  public void setEditorId(ObjectId editorId) {
    this.editorId = editorId;
  }
  
  public LocalDateTime getEditorLock() {
    return editorLock;
  }
  
  public void setEditorLock(LocalDateTime editorLock) {
    this.editorLock = editorLock;
  }

  public boolean isLocked() {
    // A null lock is never held. Example: a lock set at 10:00 counts as held while the current
    // time is before 10:00 plus LOCK_TIMEOUT_MINUTES, and expires after that.
    return (editorLock != null) && editorLock.plusMinutes(EditorWorkflowStore.LOCK_TIMEOUT_MINUTES).isAfter(Time.now());
  }

  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }
  
  public void setLastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public EditorWorkflow lastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

  public List<CaseColumn> getCaseColumns() {
    return caseColumns;
  }
  
  public void setCaseColumns(List<CaseColumn> caseColumns) {
    this.caseColumns = caseColumns;
  }

  public Boolean isTemplate() {
    return template;
  }
  
  public void setTemplate(Boolean template) {
    this.template = template;
  }

  /**
   * Fluent shortcut that always sets the flag to true; setTemplate is needed to clear it.
   */
  public EditorWorkflow template() {
    this.template = true;
    return this;
  }

  public ObjectId getTemplateId() {
    return templateId;
  }
  
  public void setTemplateId(ObjectId templateId) {
    this.templateId = templateId;
  }

  public EditorWorkflow templateId(ObjectId templateId) {
    this.templateId = templateId;
    return this;
  }

  public Boolean isDisabled() {
    return isDisabled;
  }
  
  /**
   * @return true iff {@link #isDisabled} is {@code Boolean.TRUE}.
   */
  public boolean isDisabledNotNull() {
    return Boolean.TRUE.equals(isDisabled);
  }
  
  public void setDisabled(Boolean isDisabled) {
    this.isDisabled = isDisabled;
  }

  public EditorWorkflow isDisabled(Boolean isDisabled) {
    this.isDisabled = isDisabled;
    return this;
  }

  /**
   * Creates the list on first use, then appends, so duplicates are kept.
   */
  public EditorWorkflow caseColumn(CaseColumn cazeColumn) {
    if (caseColumns==null) {
      caseColumns = new ArrayList<>();
    }
    caseColumns.add(cazeColumn);
    return this;
  }
  
  /**
   * Each call makes a column with a freshly generated ObjectId string as its id, so two calls with
   * the same expression still give two distinct columns.
   */
  public EditorWorkflow caseColumn(String bindingExpression) {
    return this.caseColumn(new CaseColumn()
      .id(new ObjectId().toString())
      .binding(new Binding<>().expression(bindingExpression)
      )
    );
  }
  
  @Override
  public EditorWorkflow trigger(Trigger trigger) {
    super.trigger(trigger);
    return this;
  }
  
  @Override
  public EditorWorkflow id(WorkflowId id) {
    super.id(id);
    return this;
  }
  
  @Override
  public EditorWorkflow activity(String id, Activity activity) {
    super.activity(id, activity);
    return this;
  }
  
  @Override
  public EditorWorkflow activity(Activity activity) {
    super.activity(activity);
    return this;
  }
  
  @Override
  public EditorWorkflow transition(String id, Transition transition) {
    super.transition(id, transition);
    return this;
  }
  
  @Override
  public EditorWorkflow transition(Transition transition) {
    super.transition(transition);
    return this;
  }
  
  @Override
  public EditorWorkflow variable(String id, DataType type) {
    super.variable(id, type);
    return this;
  }
  
  @Override
  public EditorWorkflow variable(Variable variable) {
    super.variable(variable);
    return this;
  }
  
  public EditorWorkflow variables(List<Variable> variables) {
    super.setVariables(variables);
    return this;
  }

  /**
   * Keeps nameLower in step exactly as setName does, but returns this for chaining.
   */
  @Override
  public EditorWorkflow name(String name) {
    super.name(name);
    this.nameLower = name!=null ? name.toLowerCase() : null;
    return this;
  }
  
  /**
   * Sets nameLower independently of name, so a caller can leave the two out of step.
   */
  public EditorWorkflow nameLower(String nameLower) {
    this.nameLower = nameLower;
    return this;
  }


  @Override
  public EditorWorkflow description(String description) {
    super.description(description);
    return this;
  }

  public EditorWorkflow ownerId(ObjectId ownerId) {
    this.ownerId = ownerId;
    return this;
  }
  
  @Override
  public EditorWorkflow property(String key, Object value) {
    super.property(key, value);
    return this;
  }
  
  @Override
  public EditorWorkflow propertyOpt(String key, Object value) {
    super.propertyOpt(key, value);
    return this;
  }

  public EditorWorkflow diagram(Diagram diagram) {
    super.setDiagram(diagram);
    return this;
  }
  
  // bpmn format /////////////////////////////////////////////////////////////////////////////////
  
  @Override
  public void readBpmn(BpmnReader r) {
    // Reads the extension elements before handing the reader to super.readBpmn. name is assigned
    // directly here, so nameLower is not recomputed; cleanInput does that.
    r.startExtensionElements();
    this.name = r.readStringAttributeBpmn("name");
    // Boolean.valueOf gives false for a missing or non-"true" value, so enableCases defaults to
    // off.
    this.enableCases = Boolean.valueOf(r.readStringValue("enableCases"));
    for (XmlElement nestedElement : r.readElementsZenretor("variable")){
      r.startElement(nestedElement);
      Variable variable = new Variable();
      variable.readBpmn(r);
      // Goes through variable(), so parsed variables are appended to any already present.
      variable(variable);
      r.endElement();
    }
    // Each trigger element replaces the previous one, so only the last one read remains.
    for (XmlElement nestedElement : r.readElementsZenretor("trigger")) {
      r.startElement(nestedElement);
      this.trigger = r.readTriggerZenretor();
      r.endElement();
    }
    r.endExtensionElements();
    super.readBpmn(r);
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    // The superclass output comes first, then the extension elements, and the lane set is written
    // last.
    super.writeBpmn(w);

    w.startExtensionElements();
    // Written on every call, even when enableCases is null or false.
    w.writeStringValue("enableCases", "value", this.enableCases);
    if(variables != null) {
      for(Variable variable : variables) {
        variable.writeBpmn(w);
      }
    }
    if(trigger != null) {
      trigger.writeBpmn(w);
    }
    w.endExtensionElements();

    writeRoles(w);
  }

  public void writeRoles(BpmnWriter w) {
    // Nothing is written when there are no roles, so a workflow without user-task roles gets no
    // laneSet element.
    List<Variable> roles = getRoles();
    if (!roles.isEmpty()) {
      w.startElementBpmn("laneSet");
      Map<String, List<String>> roleAssignments = getRoleAssignments();
      for (Variable role : roles) {
        w.startElementBpmn("lane");
        // One lane per role, using the role variable's id and name. Its flowNodeRef children list
        // the user tasks assigned to that role.
        w.writeIdAttributeBpmn("id", role.getId());
        w.writeStringAttributeBpmn("name", role.getName());
        if (roleAssignments.containsKey(role.getId())) {
          List<String> userTaskIds = roleAssignments.get(role.getId());
          for (String userTaskId : userTaskIds) {
            // Task ids go through BpmnWriterImpl.normaliseXmlId before being written as the text
            // of flowNodeRef.
            w.writeTextElementBpmn("flowNodeRef", BpmnWriterImpl.normaliseXmlId(userTaskId));
          }
        }
        w.endElement();
      }
      w.endElement();
    }
  }
}
