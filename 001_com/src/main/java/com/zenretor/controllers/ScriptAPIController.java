/*
 * Serves read-only lookups of users, files, emails, groups and cases to scripts. Every endpoint
 * requires SCRIPT authorization and is scoped to the authorized organization. Each one loads the
 * entity through a store, turns a missing result into NotFoundException and wraps the entity in a
 * script value object. Email and case reads are further narrowed by the case id that the
 * ScriptAccessToken may carry. That narrowing checks the case's workflow instance variables
 * through hasTypedValue.
 */
package com.zenretor.controllers;

import com.zenretor.Configuration;
import com.zenretor.db.FileSystem;
import com.zenretor.model.Email;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.mongo.WorkflowInstanceStore;
import com.zenretor.product.activities.script.CaseValue;
import com.zenretor.product.activities.script.EmailValue;
import com.zenretor.product.activities.script.FileValue;
import com.zenretor.product.activities.script.GroupValue;
import com.zenretor.product.activities.script.UserValue;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EmailStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.task.Case;
import com.zenretor.product.types.EmailIdType;
import com.zenretor.rest.Authorization;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Get;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.Secured;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;
import com.mongodb.gridfs.GridFSDBFile;
import com.zenvolor.workflow.identity.ScriptAccessToken;

import org.bson.types.ObjectId;

public class ScriptAPIController extends AbstractController {

  @Secured(Authorization.SCRIPT)
  @Get("/{organizationKey}/script/users/{userId}")
  public UserValue getUser(@Authorized Organization organization, @PathParam("userId") ObjectId userId) {
    // Membership is checked before the lookup, so an id of a user outside the organization gets
    // the same not-found answer as an unknown id.
    NotFoundException.checkTrue(organization.hasMember(userId));
    User user = resolve(UserStore.class).findStubById(userId);
    NotFoundException.checkNotNull(user);
    return new UserValue(user);
  }

  @Secured(Authorization.SCRIPT)
  @Get("/{organizationKey}/script/users")
  public UserValue getUser(@Authorized Organization organization, @QueryParam("emailAddress") String email) {
    // A missing or blank emailAddress query answers not found before any store query runs.
    NotFoundException.checkTrue(StringUtil.isNotNullOrWhitespace(email));
    User user = resolve(UserStore.class).findByMailAddressIgnoreCase(email);
    NotFoundException.checkNotNull(user);
    // The lookup by mail address is not organization-scoped, so membership is checked after
    // loading, and a user of another organization yields not found.
    NotFoundException.checkTrue(user.isInOrganization(organization.getId()));
    return new UserValue(user);
  }

  @Secured(Authorization.SCRIPT)
  @Get("/{organizationKey}/script/files/{fileId}")
  public FileValue getFile(@Authorized Organization organization, @PathParam("fileId") ObjectId fileId) {
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    // The query is scoped to the organization id, so a file id from another organization comes
    // back null and becomes not found.
    GridFSDBFile gridFSDBFile = fileSystem.findByIdInOrganization(organization.getId(), fileId);
    NotFoundException.checkNotNull(gridFSDBFile);
    return new FileValue(gridFSDBFile);
  }

  @Secured(Authorization.SCRIPT)
  @Get("/{organizationKey}/script/emails/{emailId}")
  public EmailValue getEmail(@Authorized Organization organization, @PathParam("emailId") ObjectId emailId, ScriptAccessToken token) {
    Email email = resolve(EmailStore.class).findByIdInOrganization(organization.getId(), emailId);
    NotFoundException.checkNotNull(email);
    // A token bound to a case may read only emails referenced by an email-id-typed variable of
    // that case's workflow instance. A token without a case id may read any email of the
    // organization.
    if (token.getCaseId() != null) {
      WorkflowInstanceImpl workflowInstance = resolve(WorkflowInstanceStore.class).findWorkflowInstanceImplByIdIgnoreLock(new WorkflowInstanceId(token.getCaseId().toString()));
      if (workflowInstance == null
          || !hasTypedValue(workflowInstance, EmailIdType.INSTANCE, email.getId())) {
        throw new ForbiddenException("The requested email doesn't belong to the case.");
      }
    }
    return new EmailValue(email);
  }

  @Secured(Authorization.SCRIPT)
  @Get("/{organizationKey}/script/groups/{groupId}")
  public GroupValue getGroup(@Authorized Organization organization, @PathParam("groupId") ObjectId groupId) {
    Group group = resolve(GroupStore.class).findById(organization.getId(), groupId);
    NotFoundException.checkNotNull(group);
    return new GroupValue(group);
  }

  @Secured(Authorization.SCRIPT)
  @Get("/{organizationKey}/script/cases/{caseId}")
  public CaseValue getCase(@Authorized Organization organization, @PathParam("caseId") ObjectId caseId, ScriptAccessToken token) {
    // Access needs a token bound to exactly the requested case. A token with no case, or with a
    // different case id, always ends in ForbiddenException.
    if (token.getCaseId() != null && token.getCaseId().equals(caseId)) {
      // The case is looked up by id together with the organization id, so a matching case id in
      // another organization still gives not found.
      Case caze = resolve(CaseStore.class).find(token.getCaseId(), organization.getId());
      NotFoundException.checkNotNull(caze);
      Configuration configuration = dependencies.get(Configuration.class);
      return new CaseValue(caze, organization, configuration);
    }
    throw new ForbiddenException("Not allowed to access the case.");
  }

  /**
   * Returns true if any variable instance has a type whose data type has the same class as type
   * and a non-null value equal to value. For example, a variable typed EmailIdType holding
   * ObjectId X matches when value is X. A null variable list gives false.
   */
  private boolean hasTypedValue(WorkflowInstanceImpl workflowInstance, DataType type, Object value) {
    if (workflowInstance.variableInstances != null) {
      return workflowInstance.variableInstances.stream().anyMatch(var ->
          var.getType() != null
              && type.getClass().equals(var.getType().getDataType().getClass())
              && var.getValue() != null
              && var.getValue().equals(value));
    }
    return false;
  }

}
