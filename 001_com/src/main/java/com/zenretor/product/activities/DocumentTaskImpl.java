/*
 * Turns a workflow activity's text template into a stored plain-text, CSV or DOCX document,
 * records a TransformToDocumentEvent and moves the activity instance on. parse must run before
 * execute, because it fills the text, format and document-name fields from the activity
 * definition. execute validates the templates, then picks a transformer by format, and that
 * transformer returns a GridFSInputFile. The file's id goes into the workflow variable named by
 * the outputFile property, and the event is inserted through EventStore.
 */
package com.zenretor.product.activities;

import com.zenretor.document.DocumentException;
import com.zenretor.document.DocumentFormat;
import com.zenretor.document.PersistentDocumentTransformer;
import com.zenretor.document.TransformToDocumentEvent;
import com.zenretor.document.docx.DocxTransformer;
import com.zenretor.document.plaintext.CSVTransformer;
import com.zenretor.document.plaintext.PlainTextTransformer;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.task.Case;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.template.Hint;
import com.zenretor.workflow.impl.template.TextTemplate;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.mongodb.gridfs.GridFSInputFile;

import org.bson.types.ObjectId;

public class DocumentTaskImpl extends AbstractActivityType<DocumentTask> {
  /**
   * Key looked up in the activity's properties; its value is the name of the variable that
   * receives the stored file's id.
   */
  public final static String KEY_OUTPUT = "outputFile"; 

  protected TextTemplate text;
  /**
   * Set in parse from the activity's format value; execute's switch dispatches on it to choose a
   * transformer.
   */
  protected DocumentFormat format;
  
  /**
   * Resolved per instance to give the stored file its name; preCheck rejects a null template or a
   * null resolution.
   */
  private TextTemplate documentName;

  public DocumentTaskImpl() {
    super(DocumentTask.class);
  }
  
  public DocumentTaskImpl(Class<DocumentTask> activityApiClass) {
    super(activityApiClass);
  }
  
  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    EventStore eventStore = resolve(EventStore.class);
    TransformToDocumentEvent event = new TransformToDocumentEvent(activityInstance);
    Case caze = Case.getCase(activityInstance);
    ObjectId organizationId = caze.getOrganizationId();
    
    // When the pre-check fails, the error event is inserted and the instance still moves on, so the
    // workflow continues without a document.
    if(preCheck(event, activityInstance)) {
      GridFSInputFile inputFile = null;
      try {
        switch (format) {
          case TXT:
            inputFile = createTxt(organizationId,caze.getId(), activityInstance);
            break;
          case DOCX:
            inputFile = createDocx(organizationId,caze.getId(), activityInstance);
            break;
          case CSV:
            inputFile = createCsv(organizationId,caze.getId(), activityInstance);
            break;
          case PDF:
            throw new UnsupportedOperationException("not implemented yet");
          default:
            break;
        }
      } catch (DocumentException e) {
        // On failure the event is inserted here and the instance moves on without reaching the
        // success log.
        log.error(I18nUtil.i18n("The document was not created."), e);
        event.error(true);
        event.logs(I18nUtil.i18n("The document was not created."));
        eventStore.insert(event);
        activityInstance.onwards();
        return;
      }
      // A format that reaches the default branch leaves inputFile null. The variable is then left
      // untouched, while the success message is still logged and the event inserted.
      if(inputFile != null && activity.getProperties() != null) {
        activityInstance.setVariableValue((String) activity.getProperties().get(KEY_OUTPUT), inputFile.getId());
      }
      event.logs(I18nUtil.i18n("Document: {0} has been created.", documentName));
      eventStore.insert(event);
    } else {
      eventStore.insert(event);
    }
    activityInstance.onwards();
  }

  private boolean preCheck(TransformToDocumentEvent event,ActivityInstanceImpl activityInstance) {
    // Text is tested before the name, and the first failure returns at once, so the event carries
    // only one message. The templates are resolved here and again in the create methods.
    if(text == null || text.resolve(activityInstance) == null) {
      buildError(event, I18nUtil.i18n("No text input was given."));
      return false;
    }
    if(documentName == null || documentName.resolve(activityInstance) == null ) {
      buildError(event, I18nUtil.i18n("No document name chosen."));
      return false;
    }
    return true;
  }

  /**
   * Only marks and annotates the event; execute inserts it in its else branch.
   */
  private void buildError(TransformToDocumentEvent event, String message) {
    log.debug(message);
    event.error(true);
    event.logs(message);
  }

  /**
   * The three create methods differ only in the transformer class, built fresh on each call. Each
   * is given the organization and case ids plus the resolved text and name.
   */
  private GridFSInputFile createTxt(ObjectId organizationId, ObjectId caseId, ActivityInstanceImpl activityInstance) throws DocumentException {
    PersistentDocumentTransformer worker = new PlainTextTransformer();
    return worker.transform(organizationId, caseId, text.resolve(activityInstance), documentName.resolve(activityInstance));
  }
  
  private GridFSInputFile createCsv(ObjectId organizationId, ObjectId caseId, ActivityInstanceImpl activityInstance) throws DocumentException {
    PersistentDocumentTransformer transformer = new CSVTransformer();
    return transformer.transform(organizationId, caseId, text.resolve(activityInstance), documentName.resolve(activityInstance));
  }

  private GridFSInputFile createDocx(ObjectId organizationId, ObjectId caseId, ActivityInstanceImpl activityInstance) throws DocumentException {
    PersistentDocumentTransformer worker = new DocxTransformer();
    return worker.transform(organizationId, caseId, text.resolve(activityInstance), documentName.resolve(activityInstance));
  }

  @Override
  public void parse(ActivityImpl activityImpl, DocumentTask activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    
    // super.parse runs first. The body gets both email hints, while the name below gets only the
    // EMAIL hint.
    this.text = parser.parseTextTemplate(activity.getText(), Hint.EMAIL, Hint.EMAIL_BODY_TEXT);
    this.format = DocumentFormat.getFormatFromValue(activity.getFormat());
    this.documentName = parser.parseTextTemplate(activity.getDocumentName(), Hint.EMAIL);
  }
}
