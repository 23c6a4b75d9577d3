/*
 * Copies a GridFS file's id, content type, filename and owner id.
 */
package com.zenretor.product.activities.script;

import com.mongodb.gridfs.GridFSDBFile;

import org.bson.types.ObjectId;

public class FileValue {
  public ObjectId id;
  public String contentType;
  public String name;
  public ObjectId ownerId;

  public FileValue() {
  }

  public FileValue(GridFSDBFile file) {
    this.id = (ObjectId)file.getId();
    this.contentType = file.getContentType();
    this.name = file.getFilename();
    // A null "o" field gives a null owner; any non-ObjectId value throws ClassCastException.
    this.ownerId = (ObjectId)file.get("o");
  }
}
