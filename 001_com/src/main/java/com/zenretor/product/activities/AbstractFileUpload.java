/*
 * Defines an activity that uploads stored files into a folder of an external service account. It
 * holds bindings that yield file ids, the account id, an optional target folder id and a
 * folder-name template. checkReferences passes each field through the reference context and drops
 * the folder when no account is left. readBpmn and writeBpmn keep all four fields inside one
 * extension-elements block, and the fluent methods build the same state in code.
 */
package com.zenretor.product.activities;

import com.zenretor.product.bpmn.BpmnHelper;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.integration.Accountable;
import com.zenretor.product.types.FileIdType;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileUpload extends Activity implements Checkable, Accountable {
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFileUpload.class);

  public static final String KEY_FILE_IDS = "fileIds";

  /**
   * Each binding evaluates at run time to one file id; the list stays null until the first binding
   * is added.
   */
  protected List<Binding<ObjectId>> fileIds;
  protected ObjectId accountId;
  protected String folderId;
  /**
   * Folder path template; the runtime splits it on "/" or "\" into nested folder names.
   */
  protected String folderNameTemplate;

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // The account check may return null, for example when the account does not pass the check.
    accountId = ctx.checkAccount(accountId);
    // Without a selected account the folder is dropped.
    if (accountId == null) {
      // Clearing the folder together with the account keeps a folder id from being stored without
      // its account.
      folderId = null;
    }
    // The bindings are checked against the file-id type, and the checked list replaces the old
    // one.
    fileIds = ctx.checkTypedBindings(FileIdType.INSTANCE, fileIds);
    folderNameTemplate = ctx.checkTextTemplate(folderNameTemplate);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  public List<Binding<ObjectId>> getFileIds() {
    return fileIds;
  }

  public void setFileIds(List<Binding<ObjectId>> fileIds) {
    this.fileIds = fileIds;
  }

  /**
   * Convenience method to create a fileId mapping from an expression.
   */
  public AbstractFileUpload fileIdExpression(String fileIdExpression) {
    // Wraps the expression in a new binding and appends it, like the other fileId methods.
    fileId(new Binding().expression(fileIdExpression));
    return this;
  }

  /**
   * Convenience method to create a fileId mapping from a constant value.
   */
  public AbstractFileUpload fileId(ObjectId fileId) {
    fileId(new Binding().value(fileId));
    return this;
  }

  /**
   * Adds the given binding to the list of file bindings.
   */
  public AbstractFileUpload fileId(Binding<ObjectId> fileIdBinding) {
    // Created on first use, so adding a binding works whether or not a list was set before.
    if (fileIds == null) {
      fileIds = new ArrayList<>();
    }

    fileIds.add(fileIdBinding);

    return this;
  }

  @Override
  public ObjectId getAccountId() {
    return accountId;
  }

  @Override
  public void setAccountId(ObjectId accountId) {
    this.accountId = accountId;
  }

  public AbstractFileUpload accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }

  public String getFolderId() {
    return folderId;
  }

  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  public AbstractFileUpload folderId(String folderId) {
    this.folderId = folderId;
    return this;
  }

  public String getFolderNameTemplate() {
    return folderNameTemplate;
  }

  public void setFolderNameTemplate(String folderNameTemplate) {
    this.folderNameTemplate = folderNameTemplate;
  }

  public AbstractFileUpload folderNameTemplate(String folderNameTemplate) {
    this.folderNameTemplate = folderNameTemplate;
    return this;
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    // readBindings may return null; found bindings are appended to any list already present rather
    // than replacing it.
    List<Binding<ObjectId>> fileBindings = r.readBindings("fileId");
    if (fileBindings!=null) {
      for (Binding fileId: fileBindings) {
        if (fileIds==null) {
          fileIds = new ArrayList<>();
        }
        fileIds.add(fileId);
      }
    }
    XmlElement element;
    // folderId and folderNameTemplate are only overwritten when their element is present, so
    // values set earlier stay otherwise.
    element = r.readElementZenretor("folderId");
    if (element!=null) {
      this.folderId=element.getText();
    }
    element = r.readElementZenretor("folderNameTemplate");
    if (element!=null) {
      this.folderNameTemplate = element.getText();
    }

    // The account id is read inside the same extension block, so it must come before
    // endExtensionElements.
    accountId = BpmnHelper.readAccountId(r);

    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.startExtensionElements();
    // A null or empty list writes nothing, so reading the BPMN back leaves fileIds null.
    if (fileIds != null && !fileIds.isEmpty()) {
      w.writeBindings("fileId", fileIds);
    }
    if (folderId != null) {
      w.writeTextElementZenretor("folderId", folderId);
    }
    if (folderNameTemplate != null) {
      w.writeTextElementZenretor("folderNameTemplate", folderNameTemplate);
    }

    BpmnHelper.writeAccountId(w, accountId);

    w.endExtensionElements();
  }
}
