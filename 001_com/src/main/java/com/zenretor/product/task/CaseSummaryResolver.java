/*
 * Builds a CaseSummaryCache for a list of cases in batches. It first gathers the creator,
 * participant, task and workflow instance ids of all cases. Tasks, the editor workflow for the
 * given source id and the workflow instances are then each loaded with one query. Next it builds
 * one CaseSummary per case, with open and completed tasks grouped by name and one value per case
 * column, each computed by evaluating the column's binding expression against the case's workflow
 * instance. User and file ids found in those values join the id sets, so users and files are only
 * loaded after that loop. Set organization and actor with the fluent setters before calling
 * resolve.
 */
package com.zenretor.product.task;

import com.zenretor.controllers.model.CaseSummary;
import com.zenretor.controllers.model.CaseSummaryCache;
import com.zenretor.controllers.model.CaseValue;
import com.zenretor.controllers.model.File;
import com.zenretor.controllers.model.TaskGroup;
import com.zenretor.db.FileSystem;
import com.zenretor.model.CaseColumn;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.mongo.WorkflowInstanceStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.types.FileIdTypeImpl;
import com.zenretor.product.types.UserIdTypeImpl;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.ListTypeImpl;
import com.zenretor.workflow.impl.workflow.ExpressionImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class CaseSummaryResolver {
  
  private Dependencies dependencies;
  private Organization organization;
  private User actor;
  private TaskStore taskStore;
  private EditorWorkflowStore editorWorkflowStore;
  private WorkflowInstanceStore workflowInstanceStore;
  private UserStore userStore;
  
  public CaseSummaryResolver(Dependencies dependencies) {
    this.dependencies = dependencies;
    this.taskStore = dependencies.get(TaskStore.class);
    this.editorWorkflowStore = dependencies.get(EditorWorkflowStore.class);
    this.workflowInstanceStore = dependencies.get(WorkflowInstanceStore.class);
    this.userStore = dependencies.get(UserStore.class);
  }  
  
  public CaseSummaryResolver organization(Organization organization) {
    this.organization = organization;
    return this;
  }
  
  public CaseSummaryResolver actor(User actor) {
    this.actor = actor;
    return this;
  }
  
  /**
   * A null list throws IllegalArgumentException. When no editor workflow is found for
   * workflowSourceId, caseColumns stays null and no summary gets values.
   */
  public CaseSummaryCache resolve(List<Case> cases, String workflowSourceId) {
    if (cases==null) {
      throw new IllegalArgumentException("The case list shouldn't be null.");
    }
    
    // Get all the necessary data
    
    Collection<ObjectId> taskIds = new HashSet<>();
    // Sets drop duplicates, so a creator who is also a participant, or a task shared by two cases,
    // is looked up only once.
    Collection<ObjectId> userIds = new HashSet<>();
    Collection<ObjectId> workflowInstanceIds = new HashSet<>();
    for (Case customerCase : cases) {
      if (customerCase.getCreatorId()!=null) {
        userIds.add(customerCase.getCreatorId());
      }
      if (customerCase.getParticipants()!=null) {
        userIds.addAll(customerCase.getParticipants().stream()
          .map(Participant::getId).collect(Collectors.toList()));
      }
      if (customerCase.getTaskIds()!=null) {
        taskIds.addAll(customerCase.getTaskIds());
      }
      if (customerCase.getWorkflowInstanceId()!=null) {
        // The internal id string is turned into an ObjectId for the batch query; the ObjectId
        // constructor throws IllegalArgumentException if it is not a valid hex id.
        workflowInstanceIds.add(new ObjectId(customerCase.getWorkflowInstanceId().getInternal()));
      }
    }
    
    Map<ObjectId, Task> taskMap = taskStore.findTaskMapForCaseSummaries(taskIds);
    EditorWorkflow editorWorkflow = editorWorkflowStore.findEditorWorkflowForCaseSummaries(workflowSourceId);
    Map<WorkflowInstanceId, WorkflowInstanceImpl> workflowInstanceMap = workflowInstanceStore.findWorkflowInstanceMap(workflowInstanceIds);
    
    Map<CaseColumn, ExpressionImpl> expressions = new HashMap<>();
    List<CaseColumn> caseColumns = null;
    // Without an editor workflow, expressions stays empty and caseColumns null; addCaseValues
    // checks editorWorkflow before it touches the list.
    if (editorWorkflow!=null) {
      caseColumns = getOrCreateCaseColumns(editorWorkflow);
      compileCaseColumnExpressions(expressions, caseColumns);
    }
    
    Set<ObjectId> fileIds = new HashSet<>();
    List<CaseSummary> caseSummaries = new ArrayList<>();
    for (Case customerCase : cases) {
      CaseSummary caseSummary = new CaseSummary(customerCase);
      addTaskOverview(caseSummary, customerCase, taskMap, organization, actor);
      // userIds and fileIds are filled further here from user-id and file-id column values, which
      // is why userMap and fileMap are only loaded after this loop.
      addCaseValues(caseSummary, customerCase, editorWorkflow, workflowInstanceMap, caseColumns, expressions, userIds, fileIds);
      caseSummaries.add(caseSummary);
    }
    
    Map<ObjectId, User> userMap = userStore.findStubMap(userIds);
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    // Needs organization to be set; it is dereferenced here even when fileIds is empty.
    Map<ObjectId, File> fileMap = fileSystem.getFileMapByIds(organization.getId(), fileIds);
        
    CaseSummaryCache summaries = new CaseSummaryCache();
    summaries.caseColumns = caseColumns;
    summaries.cases = caseSummaries;
    summaries.editorWorkflow = editorWorkflow;
    summaries.taskMap = taskMap;
    summaries.userMap = userMap;
    summaries.fileMap = fileMap;
    
    return summaries;
  }
    
  /**
   * If the workflow has no configured columns, it builds one default column per variable.
   * Otherwise it keeps only valid, non-hidden columns, and gives any unnamed column the bound
   * variable's name, or its id, plus its type. These column objects are changed in place.
   */
  private List<CaseColumn> getOrCreateCaseColumns(EditorWorkflow editorWorkflow) {
    List<CaseColumn> caseColumns = editorWorkflow.getCaseColumns();
    if (caseColumns==null) {
      caseColumns = defaultCaseColumns(editorWorkflow.getVariables());
    } else {
      List<CaseColumn> filteredCaseColumns = new ArrayList<>();
      for (CaseColumn caseColumn: caseColumns) {
        if (caseColumn.isValid() && !caseColumn.isHidden()) {
          if (caseColumn.name==null) {
            // The binding expression text is used as a variable id, so only a column whose
            // expression is exactly a variable id, e.g. "amount" for a variable with id "amount",
            // gets a name here; otherwise name stays null.
            Variable variable = findVariable(editorWorkflow.getVariables(), caseColumn.binding.getExpression());
            if (variable!=null) {
              caseColumn.name = variable.getName() != null ? variable.getName() : variable.getId();
              caseColumn.binding.type(variable.getType());
            }
          }
          filteredCaseColumns.add(caseColumn);
        }
      }
      caseColumns = filteredCaseColumns;
    }
    return caseColumns;
  }

  /**
   * Each column expression is parsed once here and reused for every case. The map is keyed by the
   * column object itself.
   */
  private void compileCaseColumnExpressions(Map<CaseColumn,ExpressionImpl> expressions, List<CaseColumn> caseColumns) {
    WorkflowParser parser = new WorkflowParser(dependencies);
    for (CaseColumn caseColumn: caseColumns) {
      ExpressionImpl expression = new ExpressionImpl();
      expression.parse(caseColumn.binding.getExpression(), parser);
      expressions.put(caseColumn, expression);
    }
  }

  /**
   * Task ids missing from taskMap are skipped. A task the actor cannot view is still counted, but
   * it is renamed "Other tasks" on the shared Task object, so all such tasks fall into one group.
   */
  private void addTaskOverview(CaseSummary caseSummary, Case customerCase, Map<ObjectId,Task> taskMap, Organization organization, User actor) {
    caseSummary.tasksCompleted = new ArrayList<>();
    caseSummary.tasksOpen = new ArrayList<>();
    if (customerCase.getTaskIds()!=null) {
      for (ObjectId taskId: customerCase.getTaskIds()) {
        Task task = taskMap.get(taskId);
        if (task!=null) {
          if (!task.hasViewAccess(organization, actor)) {
            task.name(I18nUtil.i18n("Other tasks"));
          }
          // Completion decides the list: completed tasks go to tasksCompleted, all others to
          // tasksOpen.
          if (task.isCompletedNotNull()) {
            addTask(task, caseSummary.tasksCompleted);
          } else {
            addTask(task, caseSummary.tasksOpen);
          }
        }
      }
    }
  }
  
  private void addCaseValues(
    CaseSummary caseSummary, 
    Case caze, 
    EditorWorkflow editorWorkflow, 
    Map<WorkflowInstanceId,WorkflowInstanceImpl> workflowInstanceMap, 
    List<CaseColumn> caseColumns,
    Map<CaseColumn,ExpressionImpl> expressions, 
    Collection<ObjectId> userIds, 
    Collection<ObjectId> fileIds) 
  {
    // Values are set only with an editor workflow, a non-empty column list and a loaded instance
    // for this case; otherwise caseSummary.values is left unset.
    if (editorWorkflow!=null && !caseColumns.isEmpty()) {
      WorkflowInstanceImpl workflowInstance = workflowInstanceMap.get(caze.getWorkflowInstanceId());
      if (workflowInstance!=null) {
        // Puts the case on the instance under Case.TRANSIENT_KEY_CASE while the column expressions
        // are evaluated against it.
        workflowInstance.setTransientProperty(Case.TRANSIENT_KEY_CASE, caze);
        caseSummary.values = new ArrayList<>();
        for (CaseColumn caseColumn: caseColumns) {
          CaseValue cazeValue = new CaseValue();
          ExpressionImpl expression = expressions.get(caseColumn);
          TypedValueImpl typedValue = workflowInstance.getTypedValue(expression);
          cazeValue.columnId = caseColumn.getId();
          cazeValue.name = caseColumn.name;
          if (typedValue!=null) {
            cazeValue.type = typedValue.getType().serialize();
            cazeValue.value = typedValue.getValue();
            // The first case that yields a value fixes the type of a column that has no binding
            // type; later cases leave it unchanged.
            if (!caseColumn.hasBindingType()) {
              caseColumn.bindingType(cazeValue.getType());
            }
            collectEntityIds(userIds, fileIds, typedValue);
          }
          caseSummary.values.add(cazeValue);
        }
      }
    }
  }
  
  /**
   * Handles single user-id and file-id values and lists whose element type is one of those; e.g. a
   * list of two user ids adds both. Any other type, or a null type or value, is ignored.
   */
  private void collectEntityIds(Collection<ObjectId> userIds, Collection<ObjectId> fileIds, TypedValueImpl typedValue) {
    if (typedValue.getType()!=null && typedValue.getValue()!=null) {
      if (typedValue.getType() instanceof UserIdTypeImpl) {
        userIds.add((ObjectId)typedValue.getValue());
      } else if (typedValue.getType() instanceof FileIdTypeImpl) {
        fileIds.add((ObjectId)typedValue.getValue());
      } else if (typedValue.getType() instanceof ListTypeImpl) {
        if (((ListTypeImpl)typedValue.getType()).elementType instanceof UserIdTypeImpl) {
          userIds.addAll((Collection<ObjectId>)typedValue.getValue());
        } else if (((ListTypeImpl)typedValue.getType()).elementType instanceof FileIdTypeImpl) {
          fileIds.addAll((Collection<ObjectId>)typedValue.getValue());
        }
      }
    }
  }

  /**
   * Null variables give an empty list. Each column gets a fresh ObjectId string as id, so default
   * column ids differ on every call.
   */
  private List<CaseColumn> defaultCaseColumns(List<Variable> variables) {
    List<CaseColumn> caseColumns = new ArrayList<>();
    if (variables!=null) {
      caseColumns = new ArrayList<>();
      for (Variable variable: variables) {
        CaseColumn cazeColumn = new CaseColumn(variable);
        cazeColumn.id(new ObjectId().toString());
        caseColumns.add(cazeColumn);
      }
    }
    return caseColumns;
  }
  
  /**
   * Returns the first variable whose id equals variableId, or null. A null variableId returns null
   * at once, before variables is read.
   */
  private Variable findVariable(List<Variable> variables, String variableId) {
    if (variableId == null) {
      return null;
    }
    for (Variable variable: variables) {
      if (variableId.equals(variable.getId())) {
        return variable;
      }
    }
    return null;
  }
  
  /**
   * Groups tasks by name. findTaskGroup never matches a null or empty name, so each such task gets
   * a group of its own.
   */
  private void addTask(Task task, List<TaskGroup> taskGroups) {
    TaskGroup taskGroup = findTaskGroup(task, taskGroups);
    if (taskGroup==null) {
      taskGroup = new TaskGroup(task.getName());
      taskGroups.add(taskGroup);
    }
    taskGroup.add(task);
  }
  
  private TaskGroup findTaskGroup(Task task, List<TaskGroup> taskGroups) {
    for (TaskGroup taskGroup: taskGroups) {
      String taskName = task.getName();
      if (taskName!=null && taskName.length()>0 && taskName.equals(taskGroup.name)) {
        return taskGroup;
      }
    }
    return null;
  }
}
