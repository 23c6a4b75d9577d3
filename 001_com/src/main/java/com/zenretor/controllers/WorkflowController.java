package com.zenretor.controllers;

import com.zenretor.business.Workflows;
import com.zenretor.controllers.model.DmnBpmnExportWrapper;
import com.zenretor.controllers.model.DmnBpmnImportWrapper;
import com.zenretor.controllers.model.EditorWorkflowDetail;
import com.zenretor.controllers.model.EditorWorkflowSummary;
import com.zenretor.controllers.model.ExecutableWorkflowSummary;
import com.zenretor.controllers.model.ImportResponse;
import com.zenretor.controllers.model.StartInfo;
import com.zenretor.controllers.model.VersionRequest;
import com.zenretor.db.FileSystem;
import com.zenretor.db.RequestLogger;
import com.zenretor.model.NewWorkflow;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.license.FeatureCache;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.CompiledAccessControlList;
import com.zenretor.product.activities.DmnRuleTask;
import com.zenretor.product.activities.script.NodeJsScriptService;
import com.zenretor.product.activities.script.ScriptResult;
import com.zenretor.product.activities.script.ScriptTask;
import com.zenretor.product.bpmn.ProductBpmnReaderImpl;
import com.zenretor.product.checker.BpmnIdGetter;
import com.zenretor.product.checker.BpmnIdSetter;
import com.zenretor.product.checker.SubProcessCollapser;
import com.zenretor.product.checker.WorkflowCaseColumnCreator;
import com.zenretor.product.checker.WorkflowChecker;
import com.zenretor.product.checker.WorkflowFeatureChecker;
import com.zenretor.product.checker.WorkflowReferenceChecker;
import com.zenretor.product.checker.WorkflowRestorer;
import com.zenretor.product.checker.WorkflowSanitizer;
import com.zenretor.product.checker.WorkflowSanityChecker;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.EmailStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.ExecutableWorkflowStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.TemplateStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.dmn.importer.DmnModelHandler;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.triggers.FormTrigger;
import com.zenretor.product.triggers.FormTriggerImpl;
import com.zenretor.product.types.CaseIdType;
import com.zenretor.rest.Authorization;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.ResponseContentType;
import com.zenretor.rest.Secured;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.IllegalArgument;
import com.zenretor.util.Maps;
import com.zenretor.workflow.api.activities.SubProcess;
import com.zenretor.workflow.api.model.Deployment;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.query.WorkflowQuery;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.api.workflow.ParseIssue;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;
import com.zenretor.workflow.impl.activity.types.SubProcessImpl;
import com.zenretor.workflow.impl.bpmn.Bpmn;
import com.zenretor.workflow.impl.bpmn.BpmnMapper;
import com.zenretor.workflow.impl.bpmn.BpmnReaderImpl;
import com.zenretor.workflow.impl.bpmn.BpmnSchemaValidationError;
import com.zenretor.workflow.impl.bpmn.xml.XmlParsingError;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ConflictException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NoContentException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowController extends AbstractController {

  private static final Logger log = LoggerFactory.getLogger(WorkflowController.class);

  public EngineDependencies dependencies;
  public EditorWorkflowStore editorWorkflowStore;
  public TemplateStore templateStore;
  public ExecutableWorkflowStore workflowStore;
  public WorkflowEngineImpl workflowEngine;
  private NodeJsScriptService scriptService;
  private BpmnMapper bpmnMapper;
  private TaskStore taskStore;
  private EventStore eventStore;
  private CaseStore caseStore;
  private UserStore userStore;
  private EmailStore emailStore;
  private JobStore jobStore;
  private JsonStreamMapper streamMapper;
  private DmnModelHandler dmnModelHandler;

  @Override
  public void brew(Brewery brewery) {
    super.brew(brewery);
    this.dependencies = brewery.get(EngineDependencies.class);
    this.templateStore = brewery.get(TemplateStore.class);
    this.editorWorkflowStore = brewery.get(EditorWorkflowStore.class);
    this.workflowStore = brewery.get(ExecutableWorkflowStore.class);
    this.workflowEngine = brewery.get(WorkflowEngineImpl.class);
    this.scriptService = brewery.get(NodeJsScriptService.class);
    this.bpmnMapper = brewery.get(BpmnMapper.class);
    this.taskStore = brewery.get(TaskStore.class);
    this.eventStore = brewery.get(EventStore.class);
    this.caseStore = brewery.get(CaseStore.class);
    this.userStore = brewery.get(UserStore.class);
    this.emailStore = brewery.get(EmailStore.class);
    this.jobStore = brewery.get(JobStore.class);
    this.streamMapper = brewery.get(JsonStreamMapper.class);
    this.dmnModelHandler = brewery.get(DmnModelHandler.class);
  }

  /**
   * Method creates a workflow into the database from the JSON representation.
   *
   * @param actor The authorized user who calls the endpoint.
   * @param organization The ID of the organization.
   * @param workflow The editor workflow model which should be created, without its ID.
   * @return The created workflow model.
   */
  @Secured(Authorization.USER)
  @Post("/{organizationKey}/workflows/import/json")
  public EditorWorkflow importWorkflow(@Authorized User actor,
                                       @PathParam("organizationKey") Organization organization,
                                       @Body EditorWorkflow workflow) {
    BadRequestException.checkNotNull(workflow, "The body is empty.");
    workflow.cleanInput();
    resolve(WorkflowReferenceChecker.class).initialize(organization)
        .doCopyFiles(true)
        .doReplaceIds(true)
        .doReplaceOwner(true)
        .doReset(true)
        .check(workflow, actor);
    Workflows.ensureAccess(workflow, actor);
    new WorkflowCaseColumnCreator().process(workflow);

    FeatureCache cache = resolve(LicenseManager.class).getFeaturesForOrganization(organization);
    WorkflowChecker checker = new WorkflowFeatureChecker(cache)
        .doReplaceTrigger(true).doRemoveActivities(false);
    checker.check(workflow);
    checker.throwIfHasErrors();

    // Check for limitations (or mallicious content)
    new WorkflowSanitizer().sanitize(workflow);
    checker = new WorkflowSanityChecker(organization);
    checker.check(workflow);
    checker.throwIfHasErrors();

    workflow.setEditorId(actor.id);
    workflow.setEditorLock(Time.now());
    editorWorkflowStore.insertEditorWorkflow(workflow);
    return workflow;
  }

  /**
   * This endpoint returns an EditorWorkflowDetail object, which contains the workflow model.
   *
   * @param actor The authorized user who calls the endpoint.
   * @param organization The ID of the organization.
   * @param editorWorkflowId The ID of the editor workflow which has to be exported.
   * @return The editor workflow detail.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}/export/json")
  public EditorWorkflow exportJson(@Authorized User actor,
                                    @PathParam("organizationKey") Organization organization,
                                   @PathParam("editorWorkflowId") ObjectId editorWorkflowId) {
    return getEditorWorkflow(actor, organization, editorWorkflowId);
  }

  /**
   * Method creates a workflow in the database (with the minimal set of parameters).
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param newWorkflow (Optional) The workflow model. One should send either a template ID or a
   *                    workflow model as a body of a request sent to this endpoint.
   * @return The created workflow.
   */
  @Secured(Authorization.USER)
  @Post("/{organizationKey}/workflows")
  public EditorWorkflowDetail createWorkflow(@Authorized User actor,
                                             @PathParam("organizationKey") Organization organization,
                                             @Body NewWorkflow newWorkflow) {
    if (newWorkflow == null) {
      newWorkflow = new NewWorkflow();
    }
    newWorkflow.cleanInput();

    EditorWorkflow editorWorkflowCreated = newWorkflow;
    if (newWorkflow.templateId != null) {
      EditorWorkflow template = templateStore.findTemplate(newWorkflow.templateId);
      if (template == null) {
        throw new NotFoundException("No published template with ID " + newWorkflow.templateId + " was found.");
      }
      template.setTemplate(null);
      template.setTemplateId(newWorkflow.templateId);
      editorWorkflowCreated = importWorkflow(actor, organization, template);
    } else {
      ObjectId workflowId = new ObjectId();
      RequestLogger.setProcessId(workflowId);

      FeatureCache cache = resolve(LicenseManager.class).getFeaturesForOrganization(organization);
      WorkflowFeatureChecker checker = new WorkflowFeatureChecker(cache)
          .doReplaceTrigger(true).doRemoveActivities(false);
      checker.check(editorWorkflowCreated);
      checker.throwIfHasErrors();

      editorWorkflowCreated.setId(new WorkflowId(workflowId.toString()));
      editorWorkflowCreated.setOwnerId(actor.id);
      editorWorkflowCreated.setEditorId(actor.id);
      editorWorkflowCreated.setEditorLock(Time.now());
      editorWorkflowCreated.setChanged(true);
      if (editorWorkflowCreated.isTemplate() != null && !actor.hasFeature("Action.CreateExamples")) {
        editorWorkflowCreated.setTemplate(null); // unset template flag if there is not the needed feature
      }

      Organization.setOrganizationId(editorWorkflowCreated, organization.id);
      editorWorkflowStore.insertEditorWorkflow(editorWorkflowCreated);
    }

    return createDetailedWorkflow(editorWorkflowCreated, Maps.hashMap(actor.id, actor.createStubbedCopy()));
  }

  /**
   * Method allows to delete a workflow from the database.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the workflow to delete.
   * @param cascade (Optional) When true, removes also all linked cases, tasks and events.
   */
  @Secured
  @Delete("/{organizationKey}/workflows/{editorWorkflowId}")
  public void deleteEditorWorkflow(@Authorized User actor,
                                   @PathParam("organizationKey") Organization organization,
                                   @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                   @QueryParam("cascade") Boolean cascade) {
    EditorWorkflow editorWorkflow = editorWorkflowStore.findForEdit(editorWorkflowId, organization, actor);
    NotFoundException.checkNotNull(editorWorkflow, "Editor workflow " + editorWorkflowId + " doesn't exist or you don't have edit permission");
    if (Boolean.TRUE.equals(cascade)) {
      List<ObjectId> caseIds = caseStore.findCaseIdsByEditorWorkflowId(organization.getId(), editorWorkflowId);

      if (caseIds != null && !caseIds.isEmpty()) {

        taskStore.deleteByCaseIds(organization.getId(), caseIds);

        List<ObjectId> emailIds = eventStore.findDistinctEmailIdsByCaseIds(organization.getId(), caseIds);
        eventStore.deleteByCaseIds(organization.getId(), caseIds);

        FileSystem fileSystem = dependencies.get(FileSystem.class);
        fileSystem.deleteFilesByCaseIds(organization.getId(), caseIds);

        jobStore.deleteByCaseIds(organization.getId(), caseIds);

        if (!emailIds.isEmpty()) {
          List<ObjectId> attachmentIds = emailStore.findDistinctAttachmentIds(organization.getId(), emailIds);
          fileSystem.deleteFiles(organization.getId(), attachmentIds);
          emailStore.deleteByIds(emailIds);
        }
      }

      caseStore.deleteCasesByEditorWorkflow(organization.id, editorWorkflowId);
      workflowEngine.deleteCascade(organization.id, editorWorkflowId);
      dmnModelHandler.deleteCustomTypes(organization, editorWorkflow);
    }
    editorWorkflowStore.deleteEditorWorkflow(editorWorkflowId);
  }

  /**
   * Method returns an editor workflow which matches the input parameters.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the workflow to return.
   * @return The detailed editor workflow.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}")
  public EditorWorkflowDetail getEditorWorkflow(@Authorized User actor,
                                                @PathParam("organizationKey") Organization organization,
                                                @PathParam("editorWorkflowId") ObjectId editorWorkflowId) {
    EditorWorkflow editorWorkflow = editorWorkflowStore.findForView(editorWorkflowId, organization, actor);
    NotFoundException.checkNotNull(editorWorkflow, "Workflow " + editorWorkflowId + " doesn't exist or you don't have view permission");
    return createDetailedWorkflow(editorWorkflow, null);
  }

  /**
   * Method resolves user identities based on the editor workflow inputs.
   *
   * @param workflow The editor workflow.
   * @param users User stubs.
   * @return The detailed editor workflow, with the resolved user identities.
   */
  private EditorWorkflowDetail createDetailedWorkflow(EditorWorkflow workflow, Map<ObjectId, User> users) {
    EditorWorkflowDetail detailedWorkflow = new EditorWorkflowDetail(workflow);
    if (users == null) {
      users = userStore.findStubMap(detailedWorkflow.getUserIds());
    }
    detailedWorkflow.resolve(users);

    return detailedWorkflow;
  }

  /**
   * Returns the start form for the given workflow.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The given workflow.
   * @return The start form instance.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}/startForm")
  public FormInstance getEditorWorkflowStartForm(@Authorized User actor,
                                                 @PathParam("organizationKey") Organization organization,
                                                 @PathParam("editorWorkflowId") ObjectId editorWorkflowId) {
    NotFoundException.checkNotNull(editorWorkflowId, "EditorWorkflowId is not set.");
    ExecutableWorkflow executableWorkflow = checkStartPreRequisites(organization, actor, editorWorkflowId);
    return getStartFormInstance(editorWorkflowId.toString(), executableWorkflow.getId());
  }

  private FormInstance getStartFormInstance(String sourceWorkflowId, WorkflowId workflowId) {
    TriggerInstance triggerInstance = new TriggerInstance()
        .sourceWorkflowId(sourceWorkflowId);
    triggerInstance.workflowId(workflowId);

    WorkflowInstanceImpl workflowInstance = workflowEngine.startInitialize(triggerInstance);
    AbstractTriggerImpl trigger = workflowInstance.workflow.trigger;
    NoContentException.checkNotNull(trigger, "Workflow "+sourceWorkflowId+" doesn't have a trigger");
    BadRequestException.checkTrue(FormTriggerImpl.class.isAssignableFrom(trigger.getClass()), "Workflow "+sourceWorkflowId+" is not a "+FormTriggerImpl.class.getSimpleName()+": "+trigger.getClass().getSimpleName());
    FormTriggerImpl formTrigger = (FormTriggerImpl) trigger;
    return formTrigger.formBindings != null ? formTrigger.formBindings.createFormInstance(workflowInstance) : new FormInstance();
  }

  private ExecutableWorkflow checkStartPreRequisites(Organization organization, User actor, ObjectId editorWorkflowId) {
    // fetch the editor workflow model
    EditorWorkflow editorWorkflow = editorWorkflowStore.find(editorWorkflowId, organization.id);
    NotFoundException.checkNotNull(editorWorkflow, "Workflow not found for source '" + editorWorkflowId + "'");
    BadRequestException.checkTrue(editorWorkflow.isPublished(), "Editor workflow "+editorWorkflowId+" has not yet been published");

    // contact the database for the executable workflow
    WorkflowId workflowId = new WorkflowId(editorWorkflow.getLatestVersion().toString());
    List<ExecutableWorkflow> workflowList = workflowStore.findWorkflows(new WorkflowQuery().workflowId(workflowId));
    NotFoundException.checkTrue(workflowList.size() == 1);
    ExecutableWorkflow workflow = workflowList.get(0);
    NotFoundException.checkTrue(organization.id.equals(Organization.getOrganizationIdObjectId(workflow)));
    NotFoundException.checkNotNull(workflow, "No workflow version found.");

    // Check rights.
    AccessControlList acl = AccessControlList.getAccess(workflow);
    ForbiddenException.checkTrue(acl == null || acl.hasPermission(organization, actor, "start"),
      "You don't have permission to start workflow " + workflow.getId());

    return workflow;
  }

  /**
   * Returns the start info for the given workflow.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The given workflow.
   * @return The start info with the start form and the trigger description.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}/startInfo")
  public StartInfo getEditorWorkflowStartInfo(@Authorized User actor,
                                                 @PathParam("organizationKey") Organization organization,
                                                 @PathParam("editorWorkflowId") ObjectId editorWorkflowId) {
    NotFoundException.checkNotNull(editorWorkflowId, "EditorWorkflowId is not set.");

    ExecutableWorkflow executableWorkflow = checkStartPreRequisites(organization, actor, editorWorkflowId);
    FormInstance form = getStartFormInstance(editorWorkflowId.toString(), executableWorkflow.getId());

    String description = null;
    if (executableWorkflow.getTrigger() != null && executableWorkflow.getTrigger() instanceof FormTrigger) {
      description = ((FormTrigger) executableWorkflow.getTrigger()).getDescription();
    }

    return new StartInfo()
        .form(form)
        .description(description);

  }

  /**
   * Method gathers available workflows by using the app studio, and shows only those which can be
   * reported.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param offset (Optional) The pagination offset.
   * @param pagesize (Optional) The pagination size.
   * @param triggerType (Optional) The trigger type.
   * @param workflowFilterName (Optional) The name of the workflow.
   * @param ctx The request context.
   * @return Condensed workflow models which are available in the app studio.
   */
  @Secured
  @Get("/{organizationKey}/workflows/scope/reports")
  public List<EditorWorkflowSummary> getWorkflowsForReporting(@Authorized User actor,
                                                              @PathParam("organizationKey") Organization organization,
                                                              @QueryParam("offset") Long offset,
                                                              @QueryParam("pagesize") Long pagesize,
                                                              @QueryParam("trigger") String triggerType,
                                                              @QueryParam("name") String workflowFilterName,
                                                              RequestContext ctx) {
    List<EditorWorkflowSummary> summaries = new LinkedList<>();
    Set<ObjectId> userIds = new HashSet<>();

    List<EditorWorkflow> workflows = editorWorkflowStore.findReportableEditorWorkflowsForSummary(organization, actor, triggerType, workflowFilterName, offset, pagesize, ctx);
    Set<ObjectId> identityIds = CompiledAccessControlList.resolveIdentityIds(organization, actor);
    for (EditorWorkflow workflow: workflows) {
      EditorWorkflowSummary summary = new EditorWorkflowSummary(workflow, identityIds);
      userIds.addAll(summary.getUserIds());
      summaries.add(summary);
    }
    Map<ObjectId, User> users = userStore.findStubMap(userIds);
    for (EditorWorkflowSummary summary: summaries) {
      summary.resolve(users);
    }

    return summaries;
  }

  /**
   * Method returns the list of all workflows from the app studio.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param offset (Optional) The pagination offset.
   * @param pagesize (Optional) The pagination size.
   * @param triggerType (Optional) The trigger type.
   * @param name (Optional) The name of the workflow.
   * @param ctx The request context.
   * @return  Condensed workflow models which are available in the app studio.
   */
  @Secured
  @Get("/{organizationKey}/workflows")
  public List<EditorWorkflowSummary> getEditorWorkflows(@Authorized User actor,
                                                        @PathParam("organizationKey") Organization organization,
                                                        @QueryParam("offset") Long offset,
                                                        @QueryParam("pagesize") Long pagesize,
                                                        @QueryParam("trigger") String triggerType,
                                                        @QueryParam("name") String name,
                                                        RequestContext ctx) {
    List<EditorWorkflowSummary> summaries = new LinkedList<>();
    Set<ObjectId> userIds = new HashSet<>();

    List<EditorWorkflow> workflows = editorWorkflowStore.findEditorWorkflowsForSummary(organization, actor, triggerType, name, offset, pagesize, ctx);
    Set<ObjectId> identityIds = CompiledAccessControlList.resolveIdentityIds(organization, actor);
    for (EditorWorkflow workflow: workflows) {
      EditorWorkflowSummary summary = new EditorWorkflowSummary(workflow, identityIds);
      userIds.addAll(summary.getUserIds());
      summaries.add(summary);
    }
    Map<ObjectId, User> users = userStore.findStubMap(userIds);
    for (EditorWorkflowSummary summary: summaries) {
      summary.resolve(users);
    }

    return summaries;
  }

  /**
   * Method returns the executable workflow versions linked to one workflow from the app studio.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the workflow from the app studio
   * @param offset (Optional) The pagination offset.
   * @param pagesize (Optional) The pagination size.
   * @param ctx The request context.
   * @return Condensed executable workflows.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}/versions")
  public List<ExecutableWorkflowSummary> getExecutableWorkflowVersions(@Authorized User actor,
                                                                 @PathParam("organizationKey") Organization organization,
                                                                 @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                                                 @QueryParam("offset") Long offset,
                                                                 @QueryParam("pagesize") Long pagesize,
                                                                 RequestContext ctx) {
    checkWorkflowViewAccess(organization, actor, editorWorkflowId);
    List<ExecutableWorkflow> workflows = workflowStore.findExecutableWorkflowsForSummary(organization, editorWorkflowId.toString(), offset, pagesize, ctx);
    List<ExecutableWorkflowSummary> summaries = new LinkedList<>();
    Set<ObjectId> userIds = new HashSet<>();
    for (ExecutableWorkflow workflow: workflows) {
      ExecutableWorkflowSummary summary = new ExecutableWorkflowSummary(workflow);
      userIds.addAll(summary.getUserIds());
      summaries.add(summary);
    }
    Map<ObjectId, User> users = userStore.findStubMap(userIds);
    for (ExecutableWorkflowSummary summary: summaries) {
      summary.resolve(users);
    }

    return summaries;
  }

  /**
   * Method returns the list of all templates for a given category.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param category The name of the category.
   * @return The list of matching templates.
   */
  @Secured
  @Get("/{organizationKey}/templates")
  public List<EditorWorkflow> getTemplates(@Authorized User actor,
                                           @PathParam("organizationKey") Organization organization,
                                           @QueryParam("category") String category) {
    BadRequestException.checkNotNull(category, "A category must be provided.");
    ForbiddenException.checkTrue(actor.hasFeature("Action.ViewExamples"), "This feature is not available.");

    return templateStore.findTemplatesForSummary(category);
  }

  /**
   * Method launches a test for a given JS script.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the workflow which contains the JS script to test.
   * @param activityId The ID of the activity which contains the script.
   * @return The result of the script execution.
   */
  @Secured
  @Post("/{organizationKey}/workflows/{editorWorkflowId}/activities/{activityId}/test")
  public ScriptResult testJavaScript(@Authorized User actor,
                                     @PathParam("organizationKey") Organization organization,
                                     @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                     @PathParam("activityId") String activityId) {
    BadRequestException.checkTrue(scriptService.isProperlyConfigured(),
        "The " + scriptService.getName() + " server was not configured properly. Please, consult your administrator.");
    EditorWorkflow editorWorkflow = editorWorkflowStore.findForView(editorWorkflowId, organization, actor);
    NotFoundException.checkNotNull(editorWorkflow, "Workflow " + editorWorkflowId + " doesn't exist or you don't have view permission");

    Activity activity = findActivity(editorWorkflow, activityId);
    NotFoundException.checkNotNull(activity, "Activity not found: "+activityId);
    if (!ScriptTask.class.isAssignableFrom(activity.getClass())) {
      throw new IllegalArgumentException("Not a script task: activity "+activityId);
    }
    ScriptTask scriptTask = (ScriptTask) activity;

    if (scriptTask.getScript() == null) {
      return new ScriptResult();
    }

    Map<String,TypedValue> variables = scriptTask.getTestValues();
    if (variables == null) {
      variables = new HashMap<>();
    }

    for (String scriptVariableName: scriptTask.getScript().getMappings().keySet()) {
      if (!variables.containsKey(scriptVariableName)) {
        // variable has no value mapped in test values so map it as a null value.
        String variableId = (String) scriptTask.getScript().getMappings().get(scriptVariableName);
        variables.put(scriptVariableName, nullTypedValue(editorWorkflow, variableId));
      }
    }

    return scriptService.run(variables, scriptTask.getScript().getScript(), null, organization);
  }

  private TypedValue nullTypedValue(EditorWorkflow workflow, String variableId) {
    IllegalArgument.checkNotNull(variableId,"variableId");

    if ("case".equals(variableId)) {
      return new TypedValue(null, new CaseIdType());
    }

    for (Variable variable: workflow.getVariables()) {
      if (variable.getId().equals(variableId)) {
        return new TypedValue(null, variable.getType());
      }
    }

    throw new IllegalStateException(String.format("Variable %s not found in workflow %s", variableId, workflow.getId()));
  }

  private static Activity findActivity(EditorWorkflow workflow, String activityId) {
    IllegalArgument.checkNotNull(workflow,"workflow");
    if (activityId==null) {
      return null;
    }
    for (Activity activity: workflow.getActivities()) {
      if (activity.getId().equals(activityId)) {
        return activity;
      }
    }
    return null;
  }

  /**
   * Method set as locked an editor workflow.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the editor workflow to lock.
   * @return The locked editor workflow.
   */
  @Secured(Authorization.USER)
  @Post("/{organizationKey}/workflows/{editorWorkflowId}/lock")
  public EditorWorkflow lockWorkflow(@Authorized User actor,
                                     @PathParam("organizationKey") Organization organization,
                                     @PathParam("editorWorkflowId") ObjectId editorWorkflowId) {
    return lockEditorWorkflow(organization, actor, editorWorkflowId);
  }

  /**
   * Method set as unlocked an editor workflow.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the editor workflow to unlock.
   */
  @Secured(Authorization.USER)
  @Post("/{organizationKey}/workflows/{editorWorkflowId}/unlock")
  public void unlockWorkflow(@Authorized User actor,
                             @PathParam("organizationKey") Organization organization,
                             @PathParam("editorWorkflowId") ObjectId editorWorkflowId) {
    EditorWorkflow workflow = editorWorkflowStore.findForUnlock(organization, editorWorkflowId);
    NotFoundException.checkNotNull(workflow, "The workflow " + editorWorkflowId + " doesn't exists.");
    ConflictException.checkTrue(!workflow.isLocked() || actor.id.equals(workflow.getEditorId()),  "Workflow '" + editorWorkflowId + "' is locked by " + workflow.getEditorId());
    if (workflow.getEditorId() != null) {
      editorWorkflowStore.unlockEditorWorkflow(organization, actor, editorWorkflowId);
    }
  }

  /**
   * Method publishes a workflow which was in edit mode.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the editor workflow to publish.
   * @param versionMetaInfo (Optional) The commit message for the workflow publication.
   * @return The released workflow.
   */
  @Secured
  @Post("/{organizationKey}/workflows/{editorWorkflowId}/versions")
  public ExecutableWorkflow publishWorkflow(@Authorized User actor,
                                            @PathParam("organizationKey") Organization organization,
                                            @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                            @Body VersionRequest versionMetaInfo) {
    ExecutableWorkflow workflow = editorWorkflowStore.getLockedWorkflow(editorWorkflowId, actor);
    NotFoundException.checkNotNull(workflow, "Workflow " + editorWorkflowId + " doesn't exist or you don't have permission");

    FeatureCache cache = resolve(LicenseManager.class).getFeaturesForOrganization(organization);
    WorkflowChecker checker = new WorkflowFeatureChecker(cache)
      .doReplaceTrigger(false).doRemoveActivities(false);
    checker.check(workflow);
    checker.throwIfHasErrors();

    checker = new WorkflowSanityChecker(organization);
    checker.check(workflow);
    checker.throwIfHasErrors();

    new WorkflowSanitizer().sanitize(workflow);
    cleanExecutableWorkflow(workflow);

    String commitMessage = (versionMetaInfo != null) ? versionMetaInfo.commitMessage : null;
    ExecutableWorkflow executableWorkflow = publish(actor, editorWorkflowId, workflow, commitMessage);

    if (Boolean.TRUE.equals(workflow.getProperty("template"))) {
      if (actor.hasFeature("Action.CreateExamples")) {
        templateStore.deleteById(editorWorkflowId);
        EditorWorkflow template = new EditorWorkflow(workflow);
        template.setId(new WorkflowId(editorWorkflowId.toString()));
        cleanTemplate(template);
        templateStore.insertTemplate(template);
      }
    }

    return executableWorkflow;
  }

  /**
   * Method deletes properties from an executable workflow.
   *
   * @param workflow The executable workflow which will be cleaned.
   */
  private void cleanExecutableWorkflow(ExecutableWorkflow workflow) {
    if (workflow.getProperties() != null) {
      workflow.getProperties().remove("editorId");
      workflow.getProperties().remove("editorLock");
      workflow.getProperties().remove("changed");
      workflow.getProperties().remove("latestVersion");
    }
  }

  /**
   * Method deletes properties from a workflow model.
   *
   * @param template The workflow which will be cleaned.
   */
  private void cleanTemplate(EditorWorkflow template) {
    template.setTemplate(true);
    template.setOwnerId(null);
    Organization.setOrganizationId(template, null);

    template.setEditorId(null);
    template.setEditorLock(null);
    template.setChanged(null);
  }

  /**
   * Method publishes a workflow which was in edit mode.
   *
   * @param actor The current user.
   * @param editorWorkflowId The ID of the editor workflow to publish.
   * @param workflow The workflow model, which is to publish.
   * @param comment The commit message for the workflow publication.
   * @return The released workflow.
   */
  private ExecutableWorkflow publish(User actor, ObjectId editorWorkflowId, ExecutableWorkflow workflow, String comment) {
    workflow.setId(null);
    workflow.creatorId(actor.id.toString());
    workflow.setSourceWorkflowId(editorWorkflowId.toString());
    if (comment != null) {
      workflow.setProperty("commitMessage", comment);
    }

    Deployment deployment = workflowEngine.deployWorkflow(workflow);
    if (deployment.hasErrors()) {
      throw new BadRequestException(I18nUtil.i18n("The workflow has errors: \n{0}", deployment.getIssueReport()));
    }

    editorWorkflowStore.markAsPublished(editorWorkflowId, new ObjectId(deployment.getWorkflowId().getInternal()));

    return workflow;
  }

  /**
   * Method creates a copy of an editor workflow.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The editor workflow which has to be copied.
   * @return The copy of the workflow to duplicate.
   */
  @Secured
  @Post("/{organizationKey}/workflows/{editorWorkflowId}/copy")
  public EditorWorkflowDetail copyWorkflow(
      @Authorized User actor,
      @PathParam("organizationKey") Organization organization,
      @PathParam("editorWorkflowId") ObjectId editorWorkflowId ) {
    EditorWorkflow workflow = editorWorkflowStore.findForView(editorWorkflowId, organization, actor);
    NotFoundException.checkNotNull(workflow, "Workflow " + editorWorkflowId + " doesn't exist or you don't have permission");

    WorkflowReferenceChecker checker = resolve(WorkflowReferenceChecker.class).initialize(organization)
            .doReplaceIds(true)
            .doCopyFiles(true)
            .doReplaceOwner(true);
    EditorWorkflow copy = checker.check(workflow, actor);

    copy.name(I18nUtil.i18n("Copy of {0}", copy.getName() != null ? copy.getName() : ""));

    Workflows.ensureAccess(copy, actor);
    editorWorkflowStore.insertEditorWorkflow(copy);
    return createDetailedWorkflow(copy, Maps.hashMap(actor.id, actor.createStubbedCopy()));
  }

  /**
   * Method turns an executable workflow to the head version of a workflow.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The workflow which has to be updated.
   * @param versionId The executable workflow which has to be made as the head (latest) version of the workflow in the app studio.
   * @return The updated executable workflow.
   */
  @Secured
  @Post("/{organizationKey}/workflows/{workflowId}/versions/{versionId}/publish")
  public ExecutableWorkflow switchToPublishedVersion(@Authorized User actor,
                                          @PathParam("organizationKey") Organization organization,
                                          @PathParam("workflowId") ObjectId editorWorkflowId,
                                          @PathParam("versionId") ObjectId versionId) {
    getLockedEditorWorkflow(organization, actor, editorWorkflowId);

    WorkflowId wid = new WorkflowId(versionId.toString());
    WorkflowId latest = workflowStore.findLatestWorkflowIdBySource(editorWorkflowId.toString());
    if (latest == null || wid.getInternal().equals(latest.getInternal())) {
      throw new BadRequestException("The version "+versionId+" is already the head version.");
    }

    List<ExecutableWorkflow> versions = workflowStore.findWorkflows(new WorkflowQuery().workflowId(wid).workflowSource(editorWorkflowId.toString()));
    NotFoundException.checkTrue(versions != null && !versions.isEmpty(), "The version "+versionId+" does not exist.");
    ExecutableWorkflow version = versions.get(0);

    String comment = (String) version.getProperty("commitMessage");
    if (comment != null) {
      comment = I18nUtil.i18n("Reverted to: {0}", comment);
    } else {
      String timestamp = DateTimeFormat.longDateTime().withLocale(RequestContext.current().getLocale()).print(version.getCreateTime());
      comment = I18nUtil.i18n("Reverted to version from {0}", timestamp);
    }

    return publish(actor, editorWorkflowId, version, comment);
  }

  /**
   * Method reverts changes made in the app studio.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the editor workflow which has to be reverted.
   * @param versionId The ID of the executable workflow used as the basis for the reversion.
   * @return The updated workflow in edit phase.
   */
  @Secured
  @Post("/{organizationKey}/workflows/{editorWorkflowId}/versions/{versionId}/restore")
  public EditorWorkflowDetail restoreWorkflow(@Authorized User actor,
                                           @PathParam("organizationKey") Organization organization,
                                           @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                           @PathParam("versionId") ObjectId versionId) {
    EditorWorkflow workflow = getLockedEditorWorkflow(organization, actor, editorWorkflowId);

    WorkflowId wid = new WorkflowId(versionId.toString());
    List<ExecutableWorkflow> versions = workflowStore.findWorkflows(new WorkflowQuery().workflowId(wid).workflowSource(workflow.getId().getInternal()));
    NotFoundException.checkTrue(!versions.isEmpty());
    ExecutableWorkflow old = versions.get(0);
    workflow = new WorkflowRestorer(resolve(WorkflowReferenceChecker.class)).restore(organization, actor, workflow, old);

    if (!editorWorkflowStore.updateEditorWorkflow(workflow)) {
      throw new BadRequestException("Workflow '" + editorWorkflowId + "' doesn't exist, you don't have permission, or someone else has the lock");
    }

    return createDetailedWorkflow(workflow, null);
  }

  /**
   * Import a BPMN XML file and transform it to an EditorWorkflow.
   * @param actor The current user.
   * @param organization The organization.
   * @param fileId the ObjectId of the bpmn xml workflow file
   * @return The XML string transformed to an EditorWorkflow, or a list of parse issues
   */
  @Secured
  @Post("/{organizationKey}/workflows/import/bpmn/{fileId}")
  public ImportResponse importBPMNXmlFile(@Authorized User actor,
                                          @PathParam("organizationKey") Organization organization,
                                          @PathParam("fileId") ObjectId fileId) {
    NotFoundException.checkNotNull(fileId);
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile file = fileSystem.findByIdInOrganization(organization.id, fileId);

    String bpmnXmlString;
    try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
      file.writeTo(stream);
      bpmnXmlString = stream.toString("UTF-8");
    } catch (IOException e) {
      log.warn("Error reading XML import", e);
      throw new BadRequestException("Could not read uploaded XML file.");
    }

    ImportResponse importResponse;
    EditorWorkflow workflow;
    try {
      Bpmn.validate(bpmnXmlString);
      importResponse = getWorkflowFromString(actor, organization, bpmnXmlString, null);
      workflow = importResponse.getEditorWorkflow();
    } catch (XmlParsingError e) {
      log.warn(String.format("Invalid XML (%s: %s) starting:\n%s",
          e.getCause(), e.getMessage(), bpmnXmlString.substring(0, Math.min(bpmnXmlString.length(), 79))));
      throw new BadRequestException("Invalid XML. " + e.getMessage() );
    } catch (BpmnSchemaValidationError e) {
      log.warn(String.format("Invalid BPMN: %s", e.getMessage()));
      throw new BadRequestException("Invalid BPMN. " + e.getMessage());
    }

    String basename = file.getFilename() == null ? null :
            file.getFilename().replaceAll("\\.xml$", "").replaceAll("\\.bpmn$", "");
    setDefaultWorkflowName(workflow, basename);

    editorWorkflowStore.insertEditorWorkflow(workflow);
    return importResponse;
  }

  /**
   * Method imports a BPMN XML string and transforms it to an EditorWorkflow.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param bpmnXmlString The BPMN XML string.
   * @return  The editor workflow produced from the represenation.
   */
  @Secured
  @Post("/{organizationKey}/workflows/import/bpmn")
  public ImportResponse importBPMN(@Authorized User actor,
                                   @PathParam("organizationKey") Organization organization,
                                   @Body String bpmnXmlString) {
    NotFoundException.checkNotNull(bpmnXmlString);
    ImportResponse importResponse = getWorkflowFromString(actor, organization, bpmnXmlString, null);
    EditorWorkflow workflow = importResponse.getEditorWorkflow();
    setDefaultWorkflowName(workflow, null);
    editorWorkflowStore.insertEditorWorkflow(workflow);
    return importResponse;
  }

  /**
   * Imports a BPMN XML representation of a workflow and transforms it to an EditorWorkflow.
   * The next step is to import DMN rules.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param dmnEditorWorkflow (Optional) The BPMN XML string producedby connecting all elements which describe the business process.
   *                          This string is wrapped into an object with other DMN-relative attributes.
   * @return The checked and stored workflow.
   */
  @Secured
  @Post("/{organizationKey}/workflows/import/bpmndmn")
  public AbstractWorkflow importBpmnAndDmn(
          @Authorized User actor,
          @PathParam("organizationKey") Organization organization,
          @Body DmnBpmnImportWrapper dmnEditorWorkflow) {

    NotFoundException.checkNotNull(dmnEditorWorkflow, "No workflow content transferred.");
    EditorWorkflow uncheckedEditorWorkflow = getUncheckedEditorWorkflow(dmnEditorWorkflow.getBpmnXml());

    // resolve DMN field of DMN rule tasks here
    dmnModelHandler.initializeDmnActivities(organization, dmnEditorWorkflow, uncheckedEditorWorkflow);

    // check and complete the workflow before storing it
    EditorWorkflow checkedWorkflow = getAndCheckEditorWorkflow(actor, organization, null, uncheckedEditorWorkflow);
    setDefaultWorkflowName(checkedWorkflow, null);
    editorWorkflowStore.insertEditorWorkflow(checkedWorkflow);

    return checkedWorkflow;
  }

  /**
   * Method returns the input descriptors for a sub process or a DMN rule task.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the workflow where the activity descriptor is.
   * @param activityId The ID of the activity which needs to expose its descriptors.
   * @return The list of input descriptors.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}/actions/{activityId}/inputs")
  public List<InputDescriptor> getActivityInputDescriptors(@Authorized User actor,
                                                           @PathParam("organizationKey") Organization organization,
                                                           @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                                           @PathParam("activityId") String activityId) {
    NotFoundException.checkNotNull(editorWorkflowId, "EditorWorkflowId is not given");
    EditorWorkflow workflow = editorWorkflowStore.findForView(editorWorkflowId, organization, actor);
    NotFoundException.checkNotNull(workflow, "Workflow '" + editorWorkflowId + "' doesn't exist, you don't have permission");
    workflow.getActivities().stream()
      .filter(activity -> activity.getId().equals(activityId))
      .filter(activity -> !(activity instanceof DmnRuleTask) && !(activity instanceof SubProcess))
      .forEach(activity -> {
        throw new BadRequestException("Activity is not a DMN Rule Task or Sub-Process");
      });
    List<InputDescriptor> descriptors = new ArrayList<>();
    workflow.getActivities().stream()
      .filter(activity -> activity.getId().equals(activityId) && activity instanceof DmnRuleTask)
      .forEach(activity -> descriptors.addAll(dmnModelHandler.createInputDescriptors(organization, (DmnRuleTask) activity)));

    boolean subProcess = workflow.getActivities().stream()
      .anyMatch(activity -> activity.getId().equals(activityId) && activity instanceof SubProcess);
    if (subProcess) {
      WorkflowParser parser = new WorkflowParser(dependencies);
      WorkflowImpl workflowImpl = parser.parse(workflow);
      ActivityImpl activityImpl = (ActivityImpl) workflowImpl.getActivities().get(activityId);
      SubProcessImpl subProcessImpl = (SubProcessImpl) activityImpl.getActivityType();
      List<InputDescriptor> inputDescriptors = subProcessImpl.getInputDescriptors();
      if (inputDescriptors != null) {
        descriptors.addAll(inputDescriptors);
      }
    }

    return descriptors;
  }


  /**
   * Method returns the output descriptors for a sub process or a DMN rule task.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the workflow where the activity descriptor is.
   * @param activityId The ID of the activity which needs to expose its descriptors.
   * @return The list of output descriptors.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}/actions/{activityId}/outputs")
  public List<OutputDescriptor> getActivityOutputDescriptors(@Authorized User actor,
                                                           @PathParam("organizationKey") Organization organization,
                                                           @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                                           @PathParam("activityId") String activityId) {
    NotFoundException.checkNotNull(editorWorkflowId, "EditorWorkflowId is not given");
    EditorWorkflow workflow = editorWorkflowStore.findForView(editorWorkflowId, organization, actor);
    NotFoundException.checkNotNull(workflow, "Workflow '" + editorWorkflowId + "' doesn't exist, you don't have permission");
    workflow.getActivities().stream()
      .filter(activity -> activity.getId().equals(activityId))
      .filter(activity -> !(activity instanceof DmnRuleTask) && !(activity instanceof SubProcess))
      .forEach(activity -> {
        throw new BadRequestException("Activity is not a DMN Rule Task or Sub-Process");
      });
    List<OutputDescriptor> descriptors = new ArrayList<>();
    workflow.getActivities().stream()
      .filter(activity -> activity.getId().equals(activityId) && activity instanceof DmnRuleTask)
      .forEach(activity -> descriptors.addAll(dmnModelHandler.createOutputDescriptors(organization, (DmnRuleTask) activity)));

    boolean subProcess = workflow.getActivities().stream()
      .anyMatch(activity -> activity.getId().equals(activityId) && activity instanceof SubProcess);
    if (subProcess) {
      WorkflowParser parser = new WorkflowParser(dependencies);
      WorkflowImpl workflowImpl = parser.parse(workflow);
      ActivityImpl activityImpl = (ActivityImpl) workflowImpl.getActivities().get(activityId);
      SubProcessImpl subProcessImpl = (SubProcessImpl) activityImpl.getActivityType();
      List<OutputDescriptor> outputDescriptors = subProcessImpl.getOutputDescriptors();
      if (outputDescriptors != null) {
        descriptors.addAll(outputDescriptors.stream()
          .filter(descriptor -> !CaseIdType.class.equals(descriptor.getType().getClass()))
          .collect(Collectors.toList()));
      }
    }

    return descriptors;
  }

  private void setDefaultWorkflowName(AbstractWorkflow workflow, String fileName) {
    if (workflow.getName() == null || workflow.getName().trim().isEmpty()) {
      if (fileName != null) {
        workflow.name(fileName);
      } else {
        workflow.name(I18nUtil.i18n("Unnamed process"));
      }
    }
  }

  /**
   * Update the definitions of processes and tasks in a workflow with a workflow from a BPMN XML string.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The id of the workflow to update.
   * @param bpmnXmlString The BPMN XML string.
   * @return  The editor workflow produced from the representation.
   */
  @Secured(Authorization.USER)
  @Put("/{organizationKey}/workflows/{editorWorkflowId}/update/bpmn")
  public ImportResponse updateBPMN(@Authorized User actor,
                                   @PathParam("organizationKey") Organization organization,
                                   @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                   @Body String bpmnXmlString) {
    NotFoundException.checkNotNull(editorWorkflowId);
    NotFoundException.checkNotNull(bpmnXmlString, "A workflow (string representation) is required as the body of the request.");

    EditorWorkflow originalWorkflow = lockEditorWorkflow(organization, actor, editorWorkflowId);
    BpmnIdGetter getter = new BpmnIdGetter();
    getter.process(originalWorkflow);

    ImportResponse importResponse = getWorkflowFromString(actor, organization, bpmnXmlString, null);
    EditorWorkflow modifiedWorkflow = importResponse.getEditorWorkflow();
    EditorWorkflow workflow = editorWorkflowStore.updateEditorWorkflowPartially(originalWorkflow, modifiedWorkflow);
    editorWorkflowStore.unlockEditorWorkflow(organization, actor, editorWorkflowId);
    importResponse.setEditorWorkflow(workflow);
    return importResponse;
  }

  /**
   * Update the definitions of processes and tasks in a workflow with a workflow from a BPMN XML string.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The id of the workflow to update.
   * @param dmnEditorWorkflow (Optional) The BPMN XML string produced by connecting all elements which describe the business process.
   *                          This string is wrapped into an object with other DMN-relative attributes.
   * @return  The editor workflow produced from the representation.
   */
  @Secured(Authorization.USER)
  @Put("/{organizationKey}/workflows/{editorWorkflowId}/update/bpmndmn")
  public EditorWorkflow updateBPMNAndDMN(@Authorized User actor,
                                         @PathParam("organizationKey") Organization organization,
                                         @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                         @Body DmnBpmnImportWrapper dmnEditorWorkflow) {
    NotFoundException.checkNotNull(editorWorkflowId);
    NotFoundException.checkNotNull(dmnEditorWorkflow, "A workflow (json) is required as the body of the request.");

    EditorWorkflow originalWorkflow = lockEditorWorkflow(organization, actor, editorWorkflowId);
    BpmnIdGetter getter = new BpmnIdGetter();
    getter.process(originalWorkflow);

    EditorWorkflow uncheckedEditorWorkflow = getUncheckedEditorWorkflow(dmnEditorWorkflow.getBpmnXml());
    // resolve DMN field of DMN rule tasks here
    dmnModelHandler.initializeDmnActivities(organization, dmnEditorWorkflow, uncheckedEditorWorkflow);

    EditorWorkflow modifiedWorkflow = getAndCheckEditorWorkflow(actor, organization, null, uncheckedEditorWorkflow);
    EditorWorkflow workflow = editorWorkflowStore.updateEditorWorkflowPartially(originalWorkflow, modifiedWorkflow);
    editorWorkflowStore.unlockEditorWorkflow(organization, actor, editorWorkflowId);

    return workflow;
  }

  /**
   * Update an existing workflow with a JSON representation.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowIdString The ID of the workflow which has to be updated.
   * @param editorWorkflow The editor workflow which has to be updated.
   * @return The saved workflow.
   */
  @Secured(Authorization.USER)
  @Put("/{organizationKey}/workflows/{editorWorkflowId}")
  public EditorWorkflowDetail updateWorkflow(@Authorized User actor,
                                         @PathParam("organizationKey") Organization organization,
                                         @PathParam("editorWorkflowId") String editorWorkflowIdString,
                                         @Body EditorWorkflow editorWorkflow) {
    BadRequestException.checkNotNull(editorWorkflow, "A workflow is required as the body of the request");

    WorkflowId editorWorkflowId = new WorkflowId(editorWorkflowIdString);

    editorWorkflow.cleanInput();

    WorkflowId editorWorkflowIdInBody = editorWorkflow.getId();
    if(editorWorkflowIdInBody != null) {
      BadRequestException.checkTrue(editorWorkflowIdString.equals(editorWorkflowIdInBody.getInternal()), "Editor workflow ids in url and json body don't match");
    }

    ObjectId editorWorkflowObjectId = new ObjectId(editorWorkflowId.getInternal());

    EditorWorkflow originalWorkflow = getLockedEditorWorkflow(organization, actor, editorWorkflowObjectId);

    ConflictException.checkTrue(originalWorkflow.getLastUpdated().equals(editorWorkflow.getLastUpdated()), "Workflow '" + editorWorkflowId + "' was updated and exists in a newer version.");

    boolean ownerUpdated = false;
    if (originalWorkflow.getOwnerId() == null) {
      // if no ownerId set in database, set as owner the one calling the API
      originalWorkflow.setOwnerId(actor.getId());
      ownerUpdated = true;
      if (editorWorkflow.getOwnerId() == null) {
        editorWorkflow.setOwnerId(actor.getId());
      }
    }
    BadRequestException.checkNotNull(editorWorkflow.getOwnerId(), "The ownerId is missing.");
    if (!editorWorkflow.getOwnerId().equals(originalWorkflow.getOwnerId())) {
      // check that the new owner is part of the organization
      boolean oldOwnerIsMember = organization.hasMember(originalWorkflow.getOwnerId());
      boolean newOwnerIsMember = organization.hasMember(editorWorkflow.getOwnerId());
      if (!newOwnerIsMember) {
        // not allowed to change to a user not member of the organization
        throw new BadRequestException("The new owner is not part of the organization.");
      } else if (oldOwnerIsMember && !actor.id.equals(originalWorkflow.getOwnerId())) {
        // actor allowed to change owner only if the previous owner is no member of the org anymore or is the actor
        throw new ForbiddenException("You are not allowed to change the ownership of the workflow.");
      }
      ownerUpdated = true;
    }
    if (ownerUpdated) {
      // make sure the owner can access the values associated to the workflow
      Workflows.ensureAccess(editorWorkflow, editorWorkflow.getOwnerId());
    }

    if (!editorWorkflowStore.updateEditorWorkflow(originalWorkflow, editorWorkflow)) {
      ObjectId otherUser = editorWorkflowStore.getOtherUserHavingLock(editorWorkflowId);
      if (otherUser != null) {
        throw new ForbiddenException("Workflow '" + editorWorkflowId + "' is locked by " + otherUser);
      }
      throw new NotFoundException("Workflow '" + editorWorkflowId + "' doesn't exist, you don't have permission, or someone else has the lock");
    }

    return createDetailedWorkflow(originalWorkflow, null);
  }

  /**
   * Reads the workflow from a bpmn xml string.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param bpmnXmlString The BPMN XML string.
   * @param bpmnIds (Optional) The BPMN IDs to initialize the reference checker with.
   * @return The workflow with its issues.
   */
  private ImportResponse getWorkflowFromString(
      User actor,
      Organization organization,
      String bpmnXmlString,
      Map<String,String> bpmnIds ) {
    BpmnReaderImpl bpmnReader = new ProductBpmnReaderImpl(bpmnMapper.getBpmnMappings(), streamMapper);
    AbstractWorkflow workflow = bpmnMapper.readFromString(bpmnXmlString, bpmnReader);

    EditorWorkflow editorWorkflow = getUncheckedEditorWorkflow(workflow);
    // check references, features and sanity of the workflow
    getAndCheckEditorWorkflow(actor, organization, bpmnIds, editorWorkflow);

    List<ParseIssue> issues = bpmnReader.issues;
    return new ImportResponse(editorWorkflow, issues);
  }

  /**
   * Gets a workflow from its XML string representation. Doesn't check if it's an executable workflow.
   *
   * @param bpmnXmlString The BPMN XML string.
   */
  private EditorWorkflow getUncheckedEditorWorkflow(String bpmnXmlString) {
    BpmnReaderImpl bpmnReader = new ProductBpmnReaderImpl(bpmnMapper.getBpmnMappings(), streamMapper);
    AbstractWorkflow workflow = bpmnMapper.readFromString(bpmnXmlString, bpmnReader);

    return getUncheckedEditorWorkflow(workflow);
  }

  private EditorWorkflow getUncheckedEditorWorkflow(AbstractWorkflow workflow) {
    new BpmnIdSetter().process(workflow);

    EditorWorkflow editorWorkflow = new EditorWorkflow(workflow);
    editorWorkflow.cleanInput();
    return editorWorkflow;
  }

  /**
   * Checks the validity of an editor workflow model.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param bpmnIds (Optional) The BPMN IDs to initialize the reference checker with.
   * @param editorWorkflow The workflow model which has to be checked.
   * @return The checked workflow model.
   */
  private EditorWorkflow getAndCheckEditorWorkflow(
      User actor,
      Organization organization,
      Map<String,String> bpmnIds,
      EditorWorkflow editorWorkflow) {
    WorkflowReferenceChecker refChecker = resolve(WorkflowReferenceChecker.class)
        .initialize(organization)
        .doCopyFiles(true)
        .doReplaceIds(true)
        .doReplaceOwner(true)
        .doReset(true);
    if (bpmnIds != null) {
      refChecker.initializeIDs(bpmnIds);
    }
    editorWorkflow = refChecker.check(editorWorkflow, actor);

    Workflows.ensureAccess(editorWorkflow, actor);

    FeatureCache cache = resolve(LicenseManager.class).getFeaturesForOrganization(organization);
    new WorkflowFeatureChecker(cache)
        .doRemoveActivities(true).doReplaceTrigger(true).check(editorWorkflow);

    new WorkflowSanitizer().sanitize(editorWorkflow);

    new WorkflowCaseColumnCreator().process(editorWorkflow);

    return editorWorkflow;
  }

  /**
   * This endpoint returns a DmnBpmnExportWrapper object, which contains the workflow description as a XML string.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the editor workflow which has to be exported.
   * @param ctx The request context.
   * @return The editor workflow detail.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}/export/bpmndmn/")
  public DmnBpmnExportWrapper exportBpmnAndDmn(@Authorized User actor,
                                               @PathParam("organizationKey") Organization organization,
                                               @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
                                               RequestContext ctx) {
    NotFoundException.checkNotNull(editorWorkflowId);
    EditorWorkflow workflowForExport = getWorkflowForExport(actor, organization, editorWorkflowId, ctx);
    String bpmnXml = bpmnMapper.writeToString(workflowForExport);

    DmnBpmnExportWrapper dmnEditorWorkflow = new DmnBpmnExportWrapper();
    dmnEditorWorkflow.setBpmnXml(bpmnXml);

    Map<String, DmnBpmnExportWrapper.DmnLinkWrapper> decisionMapping = new HashMap<>();
    workflowForExport.getActivities().stream()
      .filter(activity -> activity instanceof DmnRuleTask)
      .forEach(activity -> {
        DmnRuleTask ruleTask = (DmnRuleTask) activity;
        DmnBpmnExportWrapper.DmnLinkWrapper linkWrapper = new DmnBpmnExportWrapper.DmnLinkWrapper()
          .setDecisionId(ruleTask.getDecisionId())
          .setDiagramId(ruleTask.getDiagramId());
        decisionMapping.put(activity.getId(), linkWrapper);
      });
    dmnEditorWorkflow.setDecisionMapping(decisionMapping);

    return dmnEditorWorkflow;
  }

  /**
   * This endpoint returns a XML string, which contains the workflow description.
   *
   * @param actor The current user.
   * @param organization The organization.
   * @param editorWorkflowId The ID of the editor workflow which has to be exported.
   * @param ctx The request context.
   * @return The editor workflow detail.
   */
  @Secured
  @Get("/{organizationKey}/workflows/{editorWorkflowId}/export/bpmn/")
  @ResponseContentType("application/xml")
  public String exportBpmn(
        @Authorized User actor,
        @PathParam("organizationKey") Organization organization,
        @PathParam("editorWorkflowId") ObjectId editorWorkflowId,
        RequestContext ctx) {
    NotFoundException.checkNotNull(editorWorkflowId);
    EditorWorkflow workflow = getWorkflowForExport(actor, organization, editorWorkflowId, ctx);
    return bpmnMapper.writeToString(workflow);
  }

  /**
   * Find the workflow with the provided ID.
   * Put stable BPMNIDs in the workflow.
   * Set the file transfer headers.
   *
   * @param organization The organization.
   * @param actor The current user, who shall have view rights.
   * @param editorWorkflowId The ID of the workflow to find.
   * @param ctx The request context.
   * @return The editor workflow detail.
   */
  private EditorWorkflow getWorkflowForExport(User actor, Organization organization, ObjectId editorWorkflowId, RequestContext ctx) {
    EditorWorkflow workflow = editorWorkflowStore.findForView(editorWorkflowId, organization, actor);
    NotFoundException.checkNotNull(workflow);
    new SubProcessCollapser().process(workflow);

    //existing BPMN IDs
    BpmnIdGetter getter = new BpmnIdGetter();
    getter.process(workflow);
    Map<String,String> bpmnIds = getter.getBpmnIds();

    WorkflowReferenceChecker checker = resolve(WorkflowReferenceChecker.class)
            .initialize(organization)
            .doCopyFiles(false)
            .onlyReplaceProvidedIds(bpmnIds)
            .doReplaceOwner(false)
            .doReset(false);
    // Replace references to things (files, triggers, ...)
    checker.check(workflow, actor);

    // setting filename for file transfer
    String filename = workflow.getName();
    if (filename == null || filename.isEmpty()) {
      filename = I18nUtil.i18n("Unnamed process");
    }
    filename = filename + ".bpmn";
    // keep quotes and line breaks of the name out of the header
    filename = filename.replaceAll("[\\r\\n\"]", "_");
    ctx.getHttpServletResponse().addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");

    return workflow;
  }

  /**
   * @param organization The organization.
   * @param actor The current user.
   * @param editorWorkflowId The ID of the workflow to check; throws an exception if the provided actor has no view rights over it.
   */
  private void checkWorkflowViewAccess(Organization organization, User actor, ObjectId editorWorkflowId) {
    NotFoundException.checkTrue(editorWorkflowStore.hasViewAccess(organization, actor, editorWorkflowId), "");
  }

  public EditorWorkflow getLockedEditorWorkflow(Organization organization, User actor, ObjectId editorWorkflowId) {
    EditorWorkflow editorWorkflow = editorWorkflowStore.findForView(editorWorkflowId, organization, actor);
    NotFoundException.checkNotNull(editorWorkflow, "Workflow '" + editorWorkflowId + "' doesn't exist, you don't have view permission.");
    ForbiddenException.checkTrue(editorWorkflow.getAccess() == null || editorWorkflow.getAccess().hasPermission(organization, actor, "edit"), "You don't have edit permission.");
    ConflictException.checkTrue(editorWorkflow.isLocked() || actor.id.equals(editorWorkflow.getEditorId()), "Workflow '" + editorWorkflowId + "' is not locked.");
    ConflictException.checkTrue(actor.id.equals(editorWorkflow.getEditorId()), "Workflow '" + editorWorkflowId + "' is locked by " + editorWorkflow.getEditorId());
    return editorWorkflow;
  }

  public EditorWorkflow lockEditorWorkflow(Organization organization, User actor, ObjectId editorWorkflowId) {
    EditorWorkflow workflow = editorWorkflowStore.findForLock(organization, actor, editorWorkflowId);
    NotFoundException.checkNotNull(workflow, "Workflow '" + editorWorkflowId + "' doesn't exist or you don't have view permission.");
    ForbiddenException.checkTrue(workflow.getAccess() == null || workflow.getAccess().hasPermission(organization, actor, "edit"), "You don't have edit permission.");
    ConflictException.checkTrue(!workflow.isLocked() || actor.id.equals(workflow.getEditorId()),  "Workflow '" + editorWorkflowId + "' is locked by " + workflow.getEditorId());
    EditorWorkflow lockedEditorWorkflow = editorWorkflowStore.lockEditorWorkflow(organization, actor, editorWorkflowId);
    if (lockedEditorWorkflow == null) {
      throw new ConflictException("Workflow '" + editorWorkflowId + "' is already locked.");
    }
    return lockedEditorWorkflow;
  }

}
