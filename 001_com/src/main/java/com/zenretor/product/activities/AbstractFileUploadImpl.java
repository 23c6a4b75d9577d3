/*
 * Runs the file upload at process time. parse turns the definition's bindings and folder template
 * into parsed bindings and one text template per path segment. execute evaluates the bindings,
 * resolves the folder names and has the subclass create the folders. It then loads each distinct
 * file from the file system and uploads it through the subclass, adding each returned link to the
 * event. Failures are recorded on the event instead of being thrown, and the subclass supplies the
 * root folder, folder creation and the upload itself.
 */
package com.zenretor.product.activities;

import com.zenretor.db.FileSystem;
import com.zenretor.model.Link;
import com.zenretor.model.events.ProcessEvent;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Service;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.template.Hint;
import com.zenretor.workflow.impl.template.TextTemplate;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.bson.types.ObjectId;

public abstract class AbstractFileUploadImpl<T extends AbstractFileUpload, E extends ProcessEvent> extends AbstractServiceActivityImpl<T, E> {

  /**
   * These fields are set by parse and read by every later execute call on this instance.
   */
  protected List<BindingImpl<ObjectId>> fileIdBindings;
  protected String folderId;
  protected List<TextTemplate> folderNameTemplate;

  public AbstractFileUploadImpl(Class<T> activityApiClass) {
    super(activityApiClass);
  }

  @Override
  public void parse(ActivityImpl activityImpl, T fileUpload, WorkflowParser parser) {
    super.parse(activityImpl, fileUpload, parser);

    // Resolve bindings
    fileIdBindings = parser.parseBindings(fileUpload.getFileIds(), AbstractFileUpload.KEY_FILE_IDS);
    // A missing list only adds a warning; parsing goes on.
    if (fileIdBindings == null)
      parser.addWarning("No files specified in file upload");

    // Resolve folder id and folder name templates
    this.folderId = fileUpload.getFolderId();
    // The parser overload is chosen here by argument type; the activity-instance overload resolves
    // the names later.
    this.folderNameTemplate = resolveFolderNames(parser, fileUpload.getFolderNameTemplate());
  }

  @Override
  protected boolean execute(ActivityInstanceImpl activityInstance, E event) {
    try {
      // Fetch IDs from the process variables
      List<ObjectId> fileIds = activityInstance.getValues(fileIdBindings);
      // When there are no file ids, the event only gets a log message and its error flag is not
      // set.
      boolean hasFiles = fileIds != null && !fileIds.isEmpty();

      if (hasFiles) {
        // A folder configured on the activity wins; otherwise the subclass's root folder is the
        // parent.
        String parentFolderId = folderId != null ? folderId : getRootFolderId();

        // Create folder structure
        List<String> folderNames = resolveFolderNames(activityInstance, folderNameTemplate);
        // service and account are inherited; the account was loaded by validateConfiguration,
        // which the base class runs before this method.
        String targetFolderId = createFolderStructure(parentFolderId, folderNames, service, account);

        // Remove duplicates from fileIds
        HashSet<ObjectId> uniqueFileIds = new HashSet<>(fileIds);

        // Fetch the file from the database, upload it and get the link
        for (ObjectId fileId : uniqueFileIds) {
          FileSystem fileSystem = dependencies.get(FileSystem.class);
          GridFSDBFile gridFsFile = fileSystem.findById(fileId);
          // An id with no stored file is skipped without marking the event as failed.
          if (gridFsFile != null) {
            Link link = uploadFile(service, account, targetFolderId, gridFsFile.getFilename(), gridFsFile.getContentType(), gridFsFile.getInputStream());

            // Append the link to the event
            event.addLink(link);
          }
        }
      } else {
        event.logs = "There are no files to upload.";
      }
    } catch (Exception e) {
      log.error("Couldn't upload file: " + e.getMessage(), e);

      event.error = true;
      event.logs = "Couldn't upload file: " + e.getMessage();
    }

    // Returns true even after an error, so the base class moves the activity onwards.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAsync(ActivityInstanceImpl activityInstance) {
    return true;
  }

  public List<TextTemplate> resolveFolderNames(WorkflowParser parser, String folderNameTemplate) {
    List<TextTemplate> templates = new ArrayList<>();
    if (folderNameTemplate != null) {
      // The regex splits on "/" or "\": "Cases / {name}\\Docs/" gives "Cases ", " {name}", "Docs",
      // and trimming then leaves three names.
      String[] folders = folderNameTemplate.split("[/\\\\]");

      if (folders.length != 0) {
        for (int i = 0; i < folders.length; i++) {
          folders[i] = folders[i].trim();

          // Blank segments from leading, trailing or doubled separators are dropped rather than
          // becoming empty folder names.
          if (!folders[i].isEmpty()) {
            templates.add(parser.parseTextTemplate(folders[i], Hint.CASE_NAME_TEMPLATE));
          }
        }
      }
    }
    return templates;
  }

  public List<String> resolveFolderNames(ActivityInstanceImpl activityInstance, List<TextTemplate> templates) {
    List<String> folderNames = new ArrayList<>();
    if (templates != null) {
      for (TextTemplate template : templates) {
        // A template that resolves to null or empty text is skipped, so the folder path gets
        // shorter instead of failing.
        String folderName = template.resolve(activityInstance);
        if (folderName != null && !folderName.isEmpty()) {
          folderNames.add(folderName);
        }
      }
    }
    return folderNames;
  }

  protected abstract String getRootFolderId();

  protected abstract String createFolderStructure(String parentFolderId, List<String> folderNames, Service service, Account account);

  protected abstract Link uploadFile(Service service, Account account, String folderId, String fileName, String contentType, InputStream inputStream);
}
