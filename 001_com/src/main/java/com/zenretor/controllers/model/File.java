/*
 * Holds file metadata, built either field by field through fluent setters or from a GridFS file.
 * Extra metadata on the GridFS file is read under the short keys named by the DB_ constants.
 * getNameOrDefault gives a localized placeholder when the name is blank.
 */
package com.zenretor.controllers.model;

import com.zenretor.util.I18nUtil;
import com.zenretor.util.StringUtil;
import com.mongodb.gridfs.GridFSFile;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class File {

  public static final String DB_id = "_id";
  public ObjectId id;
  public static final String DB_ownerId = "o";
  public ObjectId ownerId;
  public static final String DB_organizationId = "oz";
  public ObjectId organizationId;
  public String contentType;
  public static final String DB_filename = "filename";
  public String name;
  public LocalDateTime created;
  public Long sizeInBytes;

  public static final String DB_caseId = "c";
  public ObjectId caseId;

  public static final String DB_mailId = "m";
  public ObjectId mailId;

  public static final String DB_processId = "p";

  public static final String DB_pictureUserId = "pu";
  public ObjectId userId;

  public static final String DB_pictureRegistrationId = "pr";
  public String pictureRegistrationId;

  public File() {
  }
  
  /**
   * Only organization, case and owner are read from the GridFS metadata, so mail id, user id and
   * picture registration stay null. Each is cast to ObjectId, so a stored value of another type
   * throws ClassCastException.
   */
  public File(GridFSFile gridFsFile) {
    id = (ObjectId) gridFsFile.getId();
    organizationId = (ObjectId) gridFsFile.get(DB_organizationId);
    contentType = gridFsFile.getContentType();
    name = gridFsFile.getFilename();
    sizeInBytes = gridFsFile.getLength();
    // The upload date is converted through epoch milliseconds, so a file without an upload date
    // throws NullPointerException here.
    created = new LocalDateTime(gridFsFile.getUploadDate().getTime());
    caseId = (ObjectId) gridFsFile.get(DB_caseId);
    ownerId = (ObjectId) gridFsFile.get(DB_ownerId);
  }

  public String getNameOrDefault() {
    if (StringUtil.isNotNullOrWhitespace(name)) {
      return name;
    }
    return I18nUtil.i18n("Unnamed file");
  }

  public File id(ObjectId id) {
    this.id = id;
    return this;
  }

  public File name(String name) {
    this.name = name;
    return this;
  }

  public File caseId(ObjectId caseId) {
    this.caseId = caseId;
    return this;
  }
}
