/*
 * Describes a document being added to a case as an event. create fills the file id, file, name,
 * time, actor and case/organization from the target case. validate requires both fileId and file.
 * preCreate looks up the stored GridFS file by fileId within the organization, rebuilds file from
 * it, and re-points the stored file's case link to this event's case. getFileIds exposes the
 * single file id, and getBatchNotificationText builds the notification line from the file name.
 */
package com.zenretor.model.events;

import com.zenretor.Zenretor;
import com.zenretor.controllers.model.File;
import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.gridfs.GridFSDBFile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

@TypeName(DocumentAddEvent.TYPE)
public class DocumentAddEvent extends Event implements FileEvent {

  public static final String TYPE = "fileAdd";
  
  public ObjectId fileId;
  /** the file that was added by this event */
  public File file;

  public DocumentAddEvent fileId(ObjectId fileId) {
    this.fileId = fileId;
    return this;
  }

  @Override
  public List<ObjectId> getFileIds() {
    // Returns a one-element list, or null when no file id was set.
    if (fileId != null) {
      return Arrays.asList(fileId);
    } else
      return null;
  }

  public DocumentAddEvent file(File file) {
    this.file = file;
    return this;
  }

  public static DocumentAddEvent create(ObjectId organizationId, User actor, File file, Case cazeTarget) {
    // The cast is needed because name, time and the other inherited builders return the base type.
    DocumentAddEvent event = (DocumentAddEvent) new DocumentAddEvent()
      .fileId(file.id)
      .file(file)
      .name(file.name)
      .time(Time.now())
      .userId(actor.id)
      .caseId(cazeTarget.getId())
      .organizationId(cazeTarget.getOrganizationId())
    ;
    return event;
  }

  @Override
  public String getBatchNotificationText(Organization organization, User relatedUser, Case representationCaze, Task representationTask, User linkedUser, Map<ObjectId, User> allUsers, Map<ObjectId, Group> allGroups) {
    if (relatedUser != null) {
      // The actor's full name is included only when a related user is given.
      return I18nUtil.i18n("{0} added document ''{1}''", relatedUser.getFullName(), file.getNameOrDefault());
    }
    return I18nUtil.i18n("Document ''{0}'' was added", file.getNameOrDefault());
  }

  @Override
  public void validate() {
    // A missing fileId is reported as a bad request, while a missing file (id given but not
    // loaded) is reported as not found.
    BadRequestException.checkNotNull(fileId, "The event doesn't have a fileId.");
    NotFoundException.checkNotNull(file, "The file "+fileId+" was not found.");
  }
  
  @Override
  public Set<ObjectId> getParticipants(Organization organization) {
    // An empty set is returned, so no participants are derived from this event.
    return new HashSet<>();
  }

  /** loads the stored GridFS file and links it to the case */
  @Override
  public void preCreate(Organization organization, User actor, Case caze) {
    GridFSDBFile gridFsFile = Zenretor.fileSystem.findByIdInOrganization(organization.id, fileId);
    if(gridFsFile != null) {
      Object originalCaseId = gridFsFile.get("c");
      // Moving a file from another case requires the actor to be able to view that case;
      // findForView returning null becomes a NotFoundException.
      if (originalCaseId instanceof ObjectId && !caze.getId().equals(originalCaseId)) {
        NotFoundException.checkNotNull(Zenretor.dependencies.get(CaseStore.class).findForView((ObjectId) originalCaseId, organization, actor), "File " + fileId + " doesn't exist or you don't have permission");
      }
      // The rebuilt File replaces any file set by create, so file reflects what is stored.
      this.file = new File(gridFsFile)
        .caseId(caze.getId());
      // The stored case link is set to the event's caseId, then saved to persist the move.
      gridFsFile.put("c", this.caseId);
      gridFsFile.save();
    }
  }
}
