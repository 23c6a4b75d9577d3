/*
 * Turns a stored case ObjectId into workflow values, one field at a time. The field "id" gives the
 * id as text. The field "comments" gives formatted lines built from the comment-add events of the
 * case. Any other field loads the case and hands the lookup to the case type. setDependencies must
 * run before dereference, parseDereference or getFieldLabel, because it creates the helper types
 * and fetches the stores that those paths use.
 */
package com.zenretor.product.types;

import com.zenretor.business.Comments;
import com.zenretor.model.User;
import com.zenretor.model.events.CommentAddEvent;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.task.Case;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.DataTypeService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.ListTypeImpl;
import com.zenretor.workflow.impl.data.types.TextTypeImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class CaseIdTypeImpl extends AbstractDataType<CaseIdType> {

  public static final String CASE_EXPRESSION_KEYWORD = "case";

  private TextTypeImpl textTypeImpl;
  private CaseTypeImpl caseTypeImpl;
  private ListTypeImpl listTypeImpl;
  private CaseStore caseStore;
  private EventStore eventStore;
  private UserStore userStore;

  public CaseIdTypeImpl() {
    super(CaseIdType.INSTANCE);
  }

  public CaseIdTypeImpl(CaseIdType caseIdType) {
    super(caseIdType);
  }

  @Override
  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    // The helper implementations come from DataTypeService and are cast to concrete classes, so
    // the service must return exactly these classes for these types.
    DataTypeService dataTypeService = this.dependencies.get(DataTypeService.class);
    this.textTypeImpl = (TextTypeImpl) dataTypeService.createDataType(TextType.INSTANCE);
    this.caseTypeImpl = (CaseTypeImpl) dataTypeService.createDataType(CaseType.INSTANCE);
    // A list of text matches the List<String> of formatted lines that findComments returns.
    this.listTypeImpl = (ListTypeImpl) dataTypeService.createDataType(new ListType(TextType.INSTANCE));
    this.caseStore = this.dependencies.get(CaseStore.class);
    this.eventStore = this.dependencies.get(EventStore.class);
    this.userStore = this.dependencies.get(UserStore.class);
  }

  @Override
  public TypedValueImpl dereference(Object value, String field, WorkflowInstanceImpl workflowInstance) {
    // For "id", a null or unconvertible value still yields a text-typed value holding null, not a
    // null result.
    ObjectId caseId = MongoHelper.toObjectId(value);

    if ("id".equals(field)) {
      return new TypedValueImpl(textTypeImpl, caseId != null ? caseId.toString() : null);
    }

    if ("comments".equals(field)) {
      return findComments(caseId);
    }

    // Reuses the running instance's own case when the ids match, which avoids a store read and
    // returns that in-memory object; any other id is looked up in CaseStore.
    Case caze = null;
    if (caseId!=null) {
      Case workflowInstanceCase = Case.getCase(workflowInstance);
      if (workflowInstanceCase!=null && caseId.equals(workflowInstanceCase.getId())) {
        caze = workflowInstanceCase;
      } else {
        caze = caseStore.findById(caseId);
      }
    }
    // A null id, or an id with no stored case, makes every remaining field resolve to null.
    if (caze==null) {
      return null;
    }
    return caseTypeImpl.dereference(caze, field, workflowInstance);
  }

  @Override
  public DataTypeImpl parseDereference(String field, WorkflowParser parser) {
    return caseTypeImpl.parseDereference(field, parser);
  }

  private TypedValueImpl findComments(ObjectId caseId) {
    // Events are scoped to the current request's authenticated organization, so this needs an
    // active RequestContext.
    List<CommentAddEvent> commentEventsByCaseId = eventStore.findEventByType(RequestContext.current().getAuthenticatedOrganization().id, caseId, CommentAddEvent.class);

    List<ObjectId> userIds = commentEventsByCaseId.stream()
        .map(commentAddEvent -> commentAddEvent.userId)
        .collect(Collectors.toList());
    // Loads the users for all comment authors in one batch rather than one lookup per event;
    // duplicate author ids are passed through as collected.
    Map<ObjectId, User> users = userStore.findStubMap(userIds);

    // The output keeps the order of the event list, one line per comment event.
    List<String> outputList = commentEventsByCaseId.stream()
        .map(commentAddEvent -> buildMessage(commentAddEvent, users))
        .collect(Collectors.toList());

    return new TypedValueImpl(listTypeImpl, outputList);
  }

  private String buildMessage(CommentAddEvent event, Map<ObjectId, User> users) {
    // Date, locale and time zone all come from the current request, e.g. "On <date>, <full name>
    // wrote: <message>"; an author missing from the map is shown with the localized "Unknown
    // user".
    String date = TimeUtil.convertInternalToText(event.time, RequestContext.current().getLocale(), RequestContext.current().getTimeZone(), null);
    String cleanMessage = dereferenceMentions(event.message);
    User foundUser = users.get(event.userId);
    String username = foundUser != null ? foundUser.getFullName() : I18nUtil.i18n("Unknown user");
    return I18nUtil.i18n("On {0}, {1} wrote: {2}", date, username, cleanMessage);
  }

  private String dereferenceMentions(String message) {
    // replaceAll recompiles the pattern from its source string and replaces each match with "@"
    // followed by its first capture group.
    message = message.replaceAll(Comments.MENTIONS_PATTERN.pattern(), "@$1");
    return message;
  }

  @Override
  public String getFieldLabel(String field) {
    // These fields get fixed labels here; any other field gets its label from the case type.
    switch (field) {
      case "id": return "ID";
      case "name": return "Name";
      case "caseNumber": return "Number";
      case "creatorId": return "Creator";
      case "createTime": return "Start date";
      case "dueDate": return "Due date";
      case "link": return "Link";
      case "comments": return "Comments";
    }
    return caseTypeImpl.getFieldLabel(field);
  }
}
