/*
 * Walks an editor workflow and rewrites its references for the organization given to initialize.
 * Element and variable ids are mapped through a shared id map: by default each id gets a new
 * ObjectId, or only ids the caller supplied are mapped. User, group, file, account and descriptor
 * ids the organization does not hold are dropped. A caller runs initialize first, may then chain
 * the initialize* and do* setters, and then calls check. check descends through the scope,
 * variables, activities, transitions, conditions, bindings, trigger, diagram and case columns, and
 * Checkable objects call back into this class as their reference context.
 */
package com.zenretor.product.checker;

import com.zenretor.db.FileSystem;
import com.zenretor.model.CaseColumn;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.db.stores.AccountStore;
import com.zenretor.product.db.stores.TriggerDescriptorStore;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.types.CaseIdType;
import com.zenretor.product.types.EmailIdType;
import com.zenretor.product.types.FileIdType;
import com.zenretor.product.types.GroupIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.workflow.api.condition.And;
import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.condition.Not;
import com.zenretor.workflow.api.condition.Or;
import com.zenretor.workflow.api.condition.SingleBindingCondition;
import com.zenretor.workflow.api.condition.Unspecified;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.InputParameter;
import com.zenretor.workflow.api.workflow.MultiInstance;
import com.zenretor.workflow.api.workflow.Scope;
import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.api.workflow.Trigger;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.api.workflow.diagram.Diagram;
import com.zenretor.workflow.api.workflow.diagram.Edge;
import com.zenretor.workflow.api.workflow.diagram.Node;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks and replaces the references (ids, users, groups, files, descriptors)
 * of a workflow against the organization set by initialize.
 */
public class WorkflowReferenceChecker implements Brewable, WorkflowReferenceContext {

  /**
   * Used only to report a condition whose type checkCondition does not recognise.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowReferenceChecker.class);
  
  private boolean doLog;
  /**
   * When false, createReplacementId maps an unmapped id to itself instead of a fresh ObjectId, and
   * checkDiagram leaves diagram ids alone.
   */
  private boolean doReplaceIds;
  /**
   * When true, ids missing from idMap are returned unchanged and never added to it; set through
   * onlyReplaceProvidedIds and cleared by initialize.
   */
  private boolean onlyReplaceProvidedIds;
  /**
   * Set to false by initializeIDs and onlyReplaceProvidedIds so that internalReset keeps a
   * caller's map; initialize sets it back to true.
   */
  private boolean doResetIdMap;
  private boolean doResetVariables;
  /**
   * When true, checkFile copies each referenced file and returns the copy's id instead of the
   * original.
   */
  private boolean doCopyFiles;
  private boolean doReplaceOwner;
  /**
   * When true, checkWorkflow clears version and editor state and checkDiagram sets the diagram
   * version to 1.
   */
  private boolean doReset;
  private boolean doCheckCaseColumns;

  private Organization organization;
  private WorkflowId workflowId;
  /**
   * Set from the actor in check and cleared only by initialize, so a later check without an actor
   * keeps the previous owner.
   */
  private ObjectId ownerId;
  
  // group ids of the organization
  private Set<ObjectId> groupIds;
  
  /**
   * Trigger and type descriptor ids of the organization; checkDescriptor accepts only ids in this
   * set.
   */
  private Set<ObjectId> descriptorIds = new HashSet<>();
  
  /**
   * Maps an original id to its replacement and is shared by element ids, variable ids and copied
   * file ids, so every later lookup of the same id resolves to the same new value.
   */
  private Map<String, String> idMap = new HashMap<>();

  /**
   * Variables keyed by their replaced id, because checkVariable renames a variable before
   * registering it; getTypeForExpression reads types from here.
   */
  private Map<String, Variable> variables = new HashMap<>();
  
  /**
   * Original file id to the id of its copy, so a file referenced several times in one check is
   * copied only once.
   */
  private Map<ObjectId, ObjectId> fileMap = new HashMap<>();
  
  private EngineDependencies dependencies;
  private AccountStore accountStore;
  private GroupStore groupStore;
  private TriggerDescriptorStore triggerDescriptorStore;
  private TypeDescriptorStore typeStore;

  /**
   * isSingleton returns false and supply creates a new checker on every call, because an instance
   * holds per-run options and maps.
   */
  public static class Supplier implements com.zenretor.workflow.impl.configuration.Supplier {
    @Override
    public Object supply(Brewery brewery) {
      return new WorkflowReferenceChecker();
    }
    @Override
    public boolean isSingleton() {
      return false;
    }
  }
  
  
  
  /**
   * Looks up the services used to check accounts, groups, files and descriptors.
   */
  @Override
  public void brew(Brewery brewery) {
    // These stores must be set before initialize, which queries the group, trigger and type
    // stores.
    this.dependencies = brewery.get(EngineDependencies.class);
    this.accountStore = brewery.get(AccountStore.class);
    this.groupStore = brewery.get(GroupStore.class);
    this.triggerDescriptorStore = brewery.get(TriggerDescriptorStore.class);
    this.typeStore = brewery.get(TypeDescriptorStore.class);
  }

  /**
   * Sets the organization and resets all options and id caches to their defaults.
   */
  public WorkflowReferenceChecker initialize(Organization organization) {
    // brew must also have run, since the descriptor and group lookups below use its stores.
    if (organization==null) {
      throw new IllegalStateException("organization is null");
    }
    this.organization = organization;
    doLog = false;
    doReplaceIds = true;
    onlyReplaceProvidedIds = false;
    doCopyFiles = false;
    doReplaceOwner = true;
    doReset = true;
    doCheckCaseColumns = true;
    // These two flags return to true, so a map given by an earlier initializeIDs or
    // intializeVariables call would be cleared by the next check; those calls must come after
    // initialize.
    doResetIdMap = true;
    doResetVariables = true;
    this.descriptorIds.clear();
    workflowId = null;
    ownerId = null;
    // reset all the id caches after setting the organization
    groupIds = new HashSet<>();
    this.organization = organization;
    groupIds =  findGroupIds();
    // trigger and type descriptor ids
    descriptorIds = findTypeDescriptorIds();
    return this;
  }
  
  /**
   * Runs at the start of each check. fileMap is cleared every time, so copies are never shared
   * between checks; idMap and variables survive only when a caller supplied them.
   */
  private void internalReset() {
    if (doResetIdMap) {
      idMap.clear();
    }
    if (doResetVariables) {
      variables.clear();
    }
    fileMap.clear();
  }
  
  /**
   * Stores the caller's map itself rather than a copy, so replacements made during check are
   * written into it. A null map changes nothing.
   */
  public WorkflowReferenceChecker initializeIDs(Map<String, String> idMap) {
    if (idMap != null) {
      doResetIdMap = false;
      this.idMap = idMap;
    }
    return this;
  }
  
  /**
   * Copies the given variables, so registerVariable adds to the copy and not to the caller's map.
   */
  public WorkflowReferenceChecker intializeVariables(Map<String, Variable> variables) {
    if (variables != null) {
      doResetVariables = false;
      this.variables = new HashMap<>(variables);
    }
    return this;
  }
  
  /**
   * Overrides the organization groups that initialize loaded from the group store; a null
   * collection leaves them unchanged.
   */
  public WorkflowReferenceChecker initializeGroupIds(Collection<ObjectId> groupIds) {
    if (groupIds != null) {
      this.groupIds = new HashSet<>(groupIds);
    }
    return this;
  }
  
  public WorkflowReferenceChecker initializeDescriptorIds(Collection<ObjectId> descriptorIds) {
    if (descriptorIds != null) {
      this.descriptorIds = new HashSet<>(descriptorIds);
    }
    return this;
  }
  
  /**
   * getWorkflowId returns this id until check assigns the id derived from the workflow itself.
   */
  public WorkflowReferenceChecker initializeWorkflowId(String id) {
    if (id != null) {
      workflowId = new WorkflowId(id);
    }
    return this;
  }
 
  /**
   * Resets the caches before the null check, so a null workflow still clears the files and, unless
   * supplied, the variables of an earlier run.
   */
  public EditorWorkflow check(EditorWorkflow workflow, User actor) {
    internalReset();
    if (workflow == null) {
      return null;
    }
    // Without an actor, ownerId keeps its value from an earlier check, or null after initialize.
    if (actor != null) {
      ownerId = actor.id;
    }
    // The workflow id goes through the id map like any other id; a workflow without an id gets a
    // fresh ObjectId.
    workflowId = checkWorkflowId(workflow.getId());
    checkWorkflow(workflow);
    return workflow;
  }

  @Override
  public ObjectId getOrganizationId() {
    return organization.id;
  }
  
  @Override
  public Organization getOrganization() {
    return organization;
  }
  
  @Override
  public WorkflowId getWorkflowId() {
    return workflowId;
  }

  @Override
  public ObjectId getOwnerId() {
    return ownerId;
  }

  /**
   * A null id always yields a new ObjectId string, whatever the options are.
   */
  public WorkflowId checkWorkflowId(WorkflowId id) {
    String newId;
    if (id == null) {
      newId = createReplacementId(null);
    } else {
      newId = createReplacementId(id.getInternal());
    }
    return new WorkflowId(newId);
  }

  /**
   * Resolves an id and records new replacements. With the defaults, the first call for task1
   * creates a new ObjectId string and stores task1 with it, and later calls return the same
   * string. With doReplaceIds false, task1 maps to itself. Under onlyReplaceProvidedIds, an id
   * missing from the map is returned unchanged and is not recorded.
   */
  @Override
  public String createReplacementId(String id) {
    if (id == null) {
      return new ObjectId().toString();
    }
    // The id case is refused here, while lookupReplacementId passes it through and
    // getTypeForExpression types expressions starting with case as case ids.
    if ("case".equals(id)) {
      throw new RuntimeException("case is a reserved id in Zenvolor Workflow.  Please rename that object to another id name");
    }

    String newId = idMap.get(id);
    if (newId == null && !onlyReplaceProvidedIds) {
      if (doReplaceIds) {
        newId = new ObjectId().toString();
      } else {
        newId = id;
      }
      idMap.put(id, newId);
    } else if (newId == null && onlyReplaceProvidedIds) {
      // when onlyReplaceProvidedIds==true the newId should be found in the idMap
      // otherwise use the id
      newId = id;
    }
    return newId;
  }

  /**
   * Never adds to the map. Under the default options, an id that was not created earlier in this
   * check, or supplied by the caller, yields null, and callers treat that as a dangling reference
   * and drop it. Definitions must therefore be visited before the references to them.
   */
  @Override
  public String lookupReplacementId(String id) {
    if (id == null) {
      return null;
    }
    if ("case".equals(id)) {
      return id;
    }
    String newId = idMap.get(id);
    if (newId == null && onlyReplaceProvidedIds) {
      // when onlyReplaceProvidedIds==true the newId should be found in the idMap
      // otherwise use the id
      newId = id;
    }
    return newId;
  }

  
  @Override
  public void registerVariable(Variable var) {
    variables.put(var.getId(), var);
  }
  
  @Override
  public Variable getVariable(String id) {
    return variables.get(id);
  }
  
  /**
   * For example, case.name gives the case id type without a lookup. amount.value splits to amount
   * and returns the type of the registered variable amount, or null if that variable is unknown or
   * untyped. The expression must already carry replaced ids.
   */
  protected DataType getTypeForExpression(String expression)
  {
  	if(expression.startsWith("case")) {
  		return CaseIdType.INSTANCE;
  	}
  	else
  	{
  	  String varId = getVariableIdFromExpression(expression);
  	  if (varId!=null && !varId.isEmpty()) {
    	  Variable var = getVariable(varId);
    	  if(var != null
    	  		&& var.getType() != null)
    	  {
    	  	return var.getType();
    	  }
  	  }
  	}
  	return null;
  }
  
  @Override
  public ObjectId checkUserId(ObjectId userId) {
    // Returns the id only if the organization lists it as a member; otherwise it returns null so
    // that callers drop it.
    if (organization.hasMember(userId)) {
      return userId;
    }
    return null;
  }
  @Override
  public List<ObjectId> checkUserIds(List<ObjectId> userIds) {
    // If the organization has no member list, the whole list is dropped. A list in which no id
    // survives also becomes null.
    if (userIds != null && organization.memberIds!=null) {
      List<ObjectId> ids = new ArrayList<>();
      for (ObjectId userId: userIds) {
        ObjectId newUserId = checkUserId(userId);
        if (newUserId != null) {
          ids.add(newUserId);
        }
      }
      return (ids.isEmpty() ? null : ids);
    }
    return null;
  }

  @Override
  public ObjectId checkGroupId(ObjectId groupId) {
    // Checks against the in-memory groupIds set from initialize or initializeGroupIds, not against
    // the group store.
    if (groupIds.contains(groupId)) {
      return groupId;
    }
    return null;
  }
  @Override
  public List<ObjectId> checkGroupIds(List<ObjectId> groupIds) {
    // The parameter shadows the field, so the membership test uses this.groupIds explicitly.
    if (groupIds != null) {
      List<ObjectId> ids = new ArrayList<>();
      for (ObjectId groupId: groupIds) {
        if (this.groupIds.contains(groupId)) {
          ids.add(groupId);
        }
      }
      return (ids.isEmpty() ? null : ids);
    }
    return null;
  }

  @Override
  public ObjectId checkAccount(ObjectId accountId) {
    // An account is kept when it exists and its user is an organization member; the account id,
    // not the user id, is returned.
    Account account = findAccount(accountId);
    if (account != null) {
      if (organization.hasMember(account.getUserId())) {
        return accountId;
      }
    }
    return null;
  }

  @Override
  public Account findAccount(ObjectId accountId) {
    if (accountId==null) {
      return null;
    }
    return accountStore.findById(accountId);
  }

  public HashSet<ObjectId> findGroupIds() {
    return new HashSet<ObjectId>(groupStore.findIdsInOrganization(organization.id));
  }
  
  /**
   * Trigger and type descriptor ids are merged into one set, so checkDescriptor cannot tell them
   * apart.
   */
  public HashSet<ObjectId> findTypeDescriptorIds()
  {
    HashSet<ObjectId> ids = new HashSet<ObjectId>(triggerDescriptorStore.findIdsInOrganization(organization.id));
    ids.addAll(typeStore.findsIdsInOrganization(organization.id));
    return ids;
  }
  

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked", "resource" })
  public ObjectId checkFile(ObjectId fileId) {
    // A file is kept only if the file system finds it under this organization. With doCopyFiles,
    // each distinct file is copied once per check and the copy's id is recorded in both fileMap
    // and idMap; otherwise the original id is returned.
    if (fileId==null) {
      return null;
    }
    // The file system is resolved from the engine dependencies on every call.
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile file = fileSystem.findByIdInOrganization(organization.id, fileId);
    if (file != null) {
      if (doCopyFiles) {
        if (fileMap.containsKey(fileId)) {
          return fileMap.get(fileId);
        }
        Map fields = new HashMap();
        fields.put("oz", organization.id);
        // The c value read from the file is passed on only if this check already mapped it to a
        // valid ObjectId; otherwise the copy gets no c entry.
        ObjectId taskId = (ObjectId) file.get("c");
        String newTaskId = taskId!=null ? idMap.get(taskId.toString()) : null;
        if (newTaskId!=null && ObjectId.isValid(newTaskId)) {
          fields.put("c", new ObjectId(newTaskId));
        }
        if (file.containsField("o")) {
          // The o entry is set to the current owner only when the source file has an o field;
          // ownerId may be null here.
          fields.put("o", ownerId);
        }
        GridFSInputFile copy = fileSystem.copyFile(file, fields);
        fileMap.put(fileId, (ObjectId) copy.getId());
        // Recording the file in idMap as well lets lookupReplacementId on the old file id resolve
        // to the copy.
        idMap.put(fileId.toString(), copy.getId().toString());
        return (ObjectId) copy.getId();
      } else {
        return fileId;
     }
    }
    return null;
  }
  @Override
  public List<ObjectId> checkFiles(List<ObjectId> fileIds) {
    if (fileIds == null) {
      return null;
    }
    List<ObjectId> newFileIds = new ArrayList<>();
    for (ObjectId fileId: fileIds) {
      ObjectId newId = checkFile(fileId);
      if (newId != null) {
        newFileIds.add(newId);
      }
    }
    return (newFileIds.isEmpty() ? null : newFileIds);
  }
  
  
  
  public WorkflowReferenceChecker doLog(boolean doLog) {
    this.doLog = doLog;
    return this;
  }
  public WorkflowReferenceChecker doReplaceIds(boolean doReplaceIds) {
    this.doReplaceIds = doReplaceIds;
    return this;
  }
  /**
   * Maps only the given ids and keeps all others as they are. The map is copied, so it must not be
   * null. Call this after initialize, which clears the flag again.
   */
  public WorkflowReferenceChecker onlyReplaceProvidedIds(Map<String, String> ids) {
    this.doResetIdMap = false;
    this.onlyReplaceProvidedIds = true;
    // create a copy of the idMap from ids
    this.idMap = new HashMap<String, String>(ids);
    return this;
  }
  public WorkflowReferenceChecker doCopyFiles(boolean doCopyFiles) {
    this.doCopyFiles = doCopyFiles;
    return this;
  }
  public WorkflowReferenceChecker doReplaceOwner(boolean doReplaceOwner) {
    this.doReplaceOwner = doReplaceOwner;
    return this;
  }
  public WorkflowReferenceChecker doReset(boolean doReset) {
    this.doReset = doReset;
    return this;
  }
  public WorkflowReferenceChecker doCheckCaseColumns(boolean doCheck) {
    this.doCheckCaseColumns = doCheck;
    return this;
  }

  /**
   * Delegates to the access list, passing this checker as the context for its user and group
   * checks.
   */
  protected void checkAccess(AccessControlList access) {
    if (access != null) {
      access.checkReferences(this);
    }
  }

  /**
   * Variables are handled first and transitions last, so the ids that activities and transitions
   * look up are already in the id map.
   */
  protected void checkScope(Scope scope) {
    if (scope.getVariables() != null) {
      for (Variable variable : scope.getVariables()) {
        checkVariable(variable);
      }
    }
    if (scope.getActivities() != null) {
      for (Activity activity : scope.getActivities()) {
        checkActivity(activity);
      }
    }
    if (scope.getTransitions() != null) {
      for (Transition trans : scope.getTransitions()) {
        checkTransition(trans);
      }
    }
  }

  public void checkActivity(Activity activity) {
    // The id is replaced first and the nested scope next. The default transition id uses
    // createReplacementId, so it receives the same new id that checkTransition later gets for that
    // transition, even though transitions are visited after activities.
    activity.setId(createReplacementId(activity.getId()));
    checkScope(activity);

    if (activity.getDefaultTransitionId() != null) {
      activity.setDefaultTransitionId(createReplacementId(activity.getDefaultTransitionId()));
    }

    if (activity.getMultiInstance() != null) {
      checkMultiInstance(activity.getMultiInstance());
    }

    if (activity.getInputs() != null) {
      // Inputs whose bindings are all dropped are removed, and a map left empty becomes null.
      Map<String, InputParameter> newInputs = new HashMap<>();
      for (Map.Entry<String, InputParameter> input : activity.getInputs().entrySet()) {
        InputParameter newInput = checkInputParameter(input.getValue());
        if (newInput != null) {
          newInputs.put(input.getKey(), newInput);
        }
      }
      activity.setInputs(newInputs.isEmpty() ? null : newInputs);
    }

    if (activity.getOutputs() != null) {
      // Output values are variable ids; an output whose variable has no replacement is dropped.
      Map<String, String> newOutputs = new HashMap<>();
      for (Map.Entry<String, String> output : activity.getOutputs().entrySet()) {
        String variableId = output.getValue();
        String newVariableId = lookupReplacementId(variableId);
        if (newVariableId != null) {
          newOutputs.put(output.getKey(), newVariableId);
        }
      }
      activity.setOutputs(newOutputs.isEmpty() ? null : newOutputs);
    }
    
    checkAccess(AccessControlList.getAccess(activity));

    if(activity instanceof Checkable) {
      ((Checkable) activity).checkReferences(this);
    }
  }

  protected void checkMultiInstance(MultiInstance multi) {
    // The element variable is renamed and registered before the values, so bindings that refer to
    // it can resolve.
    if (multi.getVariable() != null) {
      checkVariable(multi.getVariable());
    }
    if (multi.getValues() != null) {
      List<Binding<Object>> newBindings = new LinkedList<>();
      for (Binding<Object> binding : multi.getValues()) {
        Binding<Object> newBinding = checkBinding(binding);
        if (newBinding != null) {
          newBindings.add(newBinding);
        }
      }
      multi.setValues(newBindings.isEmpty() ? null : newBindings);
    }
  }

  /**
   * A parameter survives only if its single binding or its binding list survives the check.
   */
  protected InputParameter checkInputParameter(InputParameter param) {
    if (param != null) {
      param.setBinding(checkBinding(param.getBinding()));
      param.setBindings(checkBindings(param.getBindings()));
      return ((param.getBinding() == null && param.getBindings() == null) ? null : param);
    }
    return null;
  }

  public void checkVariable(Variable variable) {
    // The variable is renamed and registered before its type and default value are checked. A
    // default without a type is cleared because there is nothing to check it against. A default
    // that fails the type check becomes null.
    variable.setId(createReplacementId(variable.getId()));
    registerVariable(variable);
    if (variable.getType() != null) {
      checkType(variable.getType());
    }
    
    if (variable.getDefaultValue() != null) {
      if (variable.getType() == null) {
        variable.setDefaultValue(null);
      } else {
        DataType type = variable.getType();
        variable.setDefaultValue(checkTypedValue(type, variable.getDefaultValue()));
      }
    }
  }
  
  @Override
  public TypedValue checkTypedValue(TypedValue typedValue) {
    // Updates the value in place and returns the same object. It returns null if the type or value
    // is missing or the value does not survive the check.
    if(typedValue !=null && typedValue.getDataType() != null   && typedValue.getValue() !=null) {
      Object newValue = checkTypedValue(typedValue.getDataType(),typedValue.getValue());
      if (newValue != null) {
        typedValue.setValue(newValue);
        return typedValue;
      }
    }
    return null;
  }
  
  @Override
  public Object checkTypedValue(DataType type, Object value) {
    // For a list type, the value must be a List or the cast throws.
    if(ListType.class.equals(type.getClass())) { 
      List values = (List)value;
      List checkedValues = new LinkedList<Object>();
      for(Object v : values) {
        Object checkedV = checkTypedValue(((ListType) type).getElementType(), v);
        if(checkedV != null)
          checkedValues.add(checkedV);
      }
      return checkedValues.isEmpty() ?  null : checkedValues;
    }
    else if(UserIdType.class.equals(type.getClass())) { 
      return checkUserId((ObjectId)value);
    }
    else if(GroupIdType.class.equals(type.getClass())) { 
      return checkGroupId((ObjectId)value);
    } else if(FileIdType.class.equals(type.getClass())) { 
      return checkFile((ObjectId)value);
    } else if(EmailIdType.class.equals(type.getClass())) {
      return null;
    }
    return value;
  }
    
  @Override
  public void checkType(DataType type) {
    if (type != null) {
      if (type instanceof ListType && ((ListType) type).getElementType() !=null) {
        checkType(((ListType) type).getElementType());
      } else if (type instanceof Checkable) {
        ((Checkable) type).checkReferences(this);
      };
    }
  }

  protected void checkTransition(Transition transition) {
    // The transition id is created, or reused from an activity's default transition id. The
    // endpoints are only looked up, so an endpoint whose activity was not mapped becomes null
    // while the transition itself is kept.
    transition.setId(createReplacementId(transition.getId()));
    transition.setFromId(lookupReplacementId(transition.getFromId()));
    transition.setToId(lookupReplacementId(transition.getToId()));
    if (transition.getCondition() != null) {
      checkCondition(transition.getCondition());
    }
  }

  /**
   * Empty conditions are skipped. And, Or and Not recurse into their parts, and an unknown type is
   * logged and left unchanged.
   */
  public void checkCondition(Condition condition) {
    if (!condition.isEmpty()) {
      if (condition instanceof Comparator) {
        checkComparator((Comparator) condition);
      } else if (condition instanceof SingleBindingCondition) {
        ((SingleBindingCondition) condition).setLeft(checkBinding(((SingleBindingCondition) condition).getLeft()));
      } else if (condition instanceof And) {
        for (Condition subCondition : ((And) condition).getConditions()) {
          checkCondition(subCondition);
        }
      } else if (condition instanceof Or) {
        for (Condition subCondition : ((Or) condition).getConditions()) {
          checkCondition(subCondition);
        }
      } else if (condition instanceof Not) {
        checkCondition(((Not) condition).getCondition());
      } else if (condition instanceof Unspecified) {
        checkUnspecifiedCondition((Unspecified) condition);
      } else {
        LOGGER.error("Cannot check condition, the type is unknown: " + condition.getClass().getName());
      }
    }
  }

  /**
   * After both bindings are checked, a literal on one side without its own type is typed by the
   * variable named in the other side's expression. For example, left expression reviewer of user
   * id type and right value X: X is kept if it is a member; otherwise the right side becomes null.
   */
  protected void checkComparator(Comparator comparator) {
    comparator.setLeft(checkBinding(comparator.getLeft()));
    comparator.setRight(checkBinding(comparator.getRight()));
    
    // check the value types
    Binding left = comparator.getLeft();
    Binding right = comparator.getRight();
    if(left != null && right != null) {
      if(   right.getValue() != null
         && right.getType() == null
         && left.getExpression() != null) {
        DataType type = getTypeForExpression(left.getExpression());
        if(type != null) {
          Object value = checkTypedValue(type, right.getValue());
          if(value != null)
            right.setValue(value);
          else
            comparator.setRight(null);
        }
      }
      else if(   right.getExpression() != null
              && left.getValue() != null
              && left.getType() == null) {
        DataType type = getTypeForExpression(right.getExpression());
        if(type != null) {
          Object value = checkTypedValue(type, left.getValue());
          if(value != null)
            left.setValue(value);
          else
            comparator.setLeft(null);
        }
      }
   }
  }

  /**
   * Types a literal side from the opposite expression in the same way as checkComparator, then
   * recurses into the single nested condition and the condition list.
   */
  protected void checkUnspecifiedCondition(Unspecified unspecified) {
    unspecified.setLeft(checkBinding(unspecified.getLeft()));
    unspecified.setRight(checkBinding(unspecified.getRight()));
    // check the value types
    Binding left = unspecified.getLeft();
    Binding right = unspecified.getRight();
    if(left != null && right != null) {
      if(    right.getValue() != null
          && right.getType() == null
          && left.getExpression() != null) {
        DataType type = getTypeForExpression(left.getExpression());
        if(type != null) {
          Object value = checkTypedValue(type, right.getValue());
          if(value != null)
            right.setValue(value);
          else
            unspecified.setRight(null);
        }
      }
      else if(   right.getExpression() != null
              && left.getValue() != null
              && left.getType() == null) {
        DataType type = getTypeForExpression(right.getExpression());
        if(type != null) {
          Object value = checkTypedValue(type, left.getValue());
          if(value != null)
            left.setValue(value);
          else
            unspecified.setLeft(null);
        }
      }  
    }
    if (unspecified.getCondition() != null) {
      checkCondition(unspecified.getCondition());
    }
    if (unspecified.getConditions() != null) {
      for (Condition condition : unspecified.getConditions()) {
        checkCondition(condition);
      }
    }
  }

  public void checkTrigger(Trigger trigger) {
    // Output values are variable ids, so they resolve only after checkWorkflow has checked the
    // scope; unresolved outputs are dropped.
    if (trigger.getOutputs() != null) {
      Map<String, String> newOutputs = new HashMap<>();
      for (Map.Entry<String, String> output : trigger.getOutputs().entrySet()) {
        String variableId = output.getValue();
        String newVariableId = lookupReplacementId(variableId);
        if (newVariableId != null) {
          newOutputs.put(output.getKey(), newVariableId);
        }
      }
      trigger.setOutputs(newOutputs.isEmpty() ? null : newOutputs);
    }
    
    if (trigger instanceof Checkable) {
      ((Checkable)trigger).checkReferences(this);
    }
  }
  
  /**
   * With doReplaceIds false, diagram ids are left unchanged and only the version may be reset.
   */
  public void checkDiagram(Diagram diagram) {
    if (diagram==null) {
      return;
    }
    if (doReplaceIds) {
      // The canvas is never removed. After its node ids are mapped, its element id and id are set
      // to the workflow id that check assigned before this call.
      diagram.canvas = checkNode(diagram.canvas,false);
      diagram.canvas.elementId = getWorkflowId().getInternal();
      diagram.canvas.id = getWorkflowId().getInternal();
      
      // Nodes are mapped before edges, so the edge endpoint lookups can find the new node ids.
      List<Edge> newEdges = new ArrayList<>();
      // Only edges whose transition survived are kept; a missing edge list is treated as empty.
      for (Edge edge: (diagram.edges != null ? diagram.edges : new ArrayList<Edge>())) {
        edge.transitionId = lookupReplacementId(edge.transitionId);
        if (edge.transitionId != null) {
          edge.id = createReplacementId(edge.id);
          edge.fromId = lookupReplacementId(edge.fromId);
          edge.toId = lookupReplacementId(edge.toId);
          newEdges.add(edge);
        }
      }
      if (newEdges.isEmpty()) {
        diagram.edges(null);
      } else {
        diagram.edges(newEdges);
      }
    }
    
    if (doReset) {
      diagram.version(1L);
    }
  }

  /**
   * removeInvalid is false only for the canvas. A child whose element no longer resolves is
   * removed together with its whole subtree.
   */
  protected Node checkNode(Node node, boolean removeInvalid) {
    node.elementId = lookupReplacementId(node.elementId);
    if (node.elementId==null && removeInvalid) {
      return null;
    }
    // The node id is created only after the element check has passed.
    node.id = createReplacementId(node.id);
    if (node.children != null) {
      List<Node> newChildren = new ArrayList<>();
      for (Node child : node.children) {
        child = checkNode(child, true);
        if (child != null) {
          newChildren.add(child);
        }
      }
      if (newChildren.isEmpty()) {
        node.children(null);
      } else {
        node.children(newChildren);
      }
    }
    return node;
  }

  /**
   * A typed value is checked first: the type's references are checked and the value is filtered,
   * and a dropped value drops the whole binding. Then the variable prefix of the expression is
   * replaced. For example, order.total with order mapped to o2 becomes o2.total. If order has no
   * replacement, the expression is cleared and null is returned. case.x keeps its case prefix.
   */
  @Override
  public Binding checkBinding(Binding binding) {
    if (binding != null) {
      if (binding.getType() != null) {
        checkType(binding.getType());
        if (binding.getValue() !=null) {
          Object newValue = checkTypedValue(binding.getType(),binding.getValue());
          binding.setValue(newValue);
          if (newValue==null) {
            return null;
          }
        }
      }
      String expression = binding.getExpression();
      if (expression != null) {
        String varId = getVariableIdFromExpression(expression);
        String newId = lookupReplacementId(varId);
        if (newId == null) {
          binding.setExpression(null);
          return null;
        }
        binding.setExpression(expression.replaceFirst(Pattern.quote(varId), newId));
      }
    }
    return binding;
  }
  
  @Override
  public Binding checkTypedBinding(DataType type, Binding binding) {
    if (binding != null) {
      if (binding.getValue()==null) {
        return checkBinding(binding);
      }
      binding.setValue(checkTypedValue(type, binding.getValue()));
      if (binding.getValue() == null) return null;
    }
    return binding;
  }
  @Override
  public <T> List<Binding<T>> checkTypedBindings(DataType type, List<Binding<T>> bindings) {
    if (bindings != null) {
      List<Binding<T>> newBindings = new LinkedList<>();
      for (Binding<T> binding : bindings) {
        Binding<T> newBinding = checkTypedBinding(type, binding);
        if (newBinding != null) {
          newBindings.add(newBinding);
        }
      }
      return newBindings.isEmpty() ? null : newBindings;
    }
    return null;
  }
  @Override
  public List<Binding<?>> checkBindings(List<Binding<?>> bindings) {
    if (bindings != null) {
      List<Binding<?>> newBindings = new LinkedList<>();
      for (Binding binding : bindings) {
        Binding<?> newBinding = checkBinding(binding);
        if (newBinding != null) {
          newBindings.add(newBinding);
        }
      }
      return newBindings.isEmpty() ? null : newBindings;
    }
    return null;
  }

  /**
   * A trigger that is not a CheckableTrigger always counts as reusable.
   */
  public boolean canBeReused(Trigger trigger) {
    if (trigger instanceof CheckableTrigger) {
      return ((CheckableTrigger)trigger).canBeReused(this);
    }
    return true;
  }

  
  /**
   * The scope is checked first so that the id map holds all element and variable ids before the
   * trigger outputs, case name template, diagram and case columns are looked up.
   */
  protected void checkWorkflow(EditorWorkflow workflow) {
    checkScope(workflow);
    workflow.setId(getWorkflowId());
    Organization.setOrganizationId(workflow, getOrganizationId());
    
    workflow.setChanged(true);
    
    if (doReplaceOwner) {
      workflow.setOwnerId(getOwnerId());
    } else {
      // Without owner replacement, the existing owner is kept only if it is a member; otherwise
      // the actor from check is used, which may be null.
      workflow.setOwnerId(checkUserId(workflow.getOwnerId()));
      if (workflow.getOwnerId()==null) {
        workflow.setOwnerId(getOwnerId());
      }
    }
    
    if (doReset) {
      workflow.setChanged(true);
      workflow.setLatestVersion(null);
      workflow.setEditorId(null);
      workflow.setEditorLock(null);
      workflow.setLastUpdated(null);
    }
    if (workflow.getTrigger()!=null) {
      // A trigger that cannot be reused is removed rather than checked.
      if (canBeReused(workflow.getTrigger())) {
        checkTrigger(workflow.getTrigger());
      } else {
        workflow.setTrigger(null);
      }
    }

    workflow.setCaseNameTemplate(checkTextTemplate(workflow.getCaseNameTemplate()));

    checkAccess(AccessControlList.getAccess(workflow));
    checkDiagram(workflow.getDiagram());
    if (doCheckCaseColumns) {
      workflow.setCaseColumns(checkCaseColumns(workflow.getCaseColumns()));
    }
  }

  
  /**
   * Given a bindings expression, return the variable id.  
   */
  protected String getVariableIdFromExpression(String expression) {
    // Returns the text before the first dot: order.total gives order, and order gives order.
    return (expression==null ? null : expression.split("\\.",2)[0]);
  }

  /**
   * Replaces all variable references in the text, e.g. {{variableId}}.  If the variable does not
   * exist in the workflow being copied, then it is removed from the template.
   */
  @Override
  public String checkTextTemplate(String text) {
    // For example, Case {{amount.value}} with amount mapped to a2 becomes Case {{a2.value}}.
    if (text!=null) {
      Set<String> varIds = getTemplateVariableIds(text);
      for (String varId: varIds) {
        String newId = lookupReplacementId(varId);
        if (newId != null) {
          text = text.replace(varId, newId);
        } else {
          // The variable id goes into the regex quoted, and the placeholder is removed up to its
          // first closing braces.
          text = text.replaceAll("\\{\\{"+Pattern.quote(varId)+".*?\\}\\}", "");
        }
      }
    }
    return text;
  }
  /**
   * Captures the shortest text after the opening braces up to the first dot or closing brace, so
   * {{amount.value}} and {{amount}} both give amount.
   */
  private static final Pattern VARIABLE_ID_PATTERN = Pattern.compile("\\{\\{(.+?)[\\.\\}]");
  /**
   * Returns the variable ids referenced in a template text.
   */
  protected Set<String> getTemplateVariableIds(String templateText) {
    // A set, so a variable used several times in one template is looked up once.
    Set<String> varIds = new HashSet<>();
    if(templateText != null) {
      Matcher matcher = VARIABLE_ID_PATTERN.matcher(templateText);
      while(matcher.find())
        varIds.add(matcher.group(1));
    }
    return varIds;
  }

  @Override
  public ObjectId checkDescriptor(ObjectId descriptorId) {
    // Accepts only ids loaded by initialize or set by initializeDescriptorIds; null gives null.
    if (descriptorId !=null && descriptorIds.contains(descriptorId)) {
      return descriptorId;
    }
    return null;
  }

  /**
   * Each column checks its own references with this checker as context. Columns whose binding was
   * dropped are removed, and an empty result becomes null.
   */
  public List<CaseColumn> checkCaseColumns(List<CaseColumn> columns) {
    if(columns!=null) {
      List<CaseColumn> newColumns = new ArrayList<>();
      for(CaseColumn column: columns) {
        column.checkReferences(this);
        if (column.getBinding()!=null) {
          newColumns.add(column);
        }
      }
      return newColumns.isEmpty() ? null : newColumns;
    }
    return null;
  }
  
  @Override
  public RelativeTime checkRelativeTime(RelativeTime time) {
    // A time whose base fails the binding check is dropped entirely; a time without a base is
    // returned unchanged.
    if (time!=null && time.getBase()!=null) {
      time.setBase(checkBinding(time.getBase()));
      if (time.getBase()==null) {
        return null;
      }
    }
    return time;
  }
}
