/*
 * Stores and finds files in MongoDB GridFS, using the GridFS instance that the Brewery supplies in
 * brew, which must run before any other method. Files carry extra metadata keys given by callers
 * or matched in queries: oz is compared with an organization id, c with case ids and pu with a
 * user id. Several lookups and deletes also filter on oz, so they only touch files of the given
 * organization.
 */
package com.zenretor.db;

import com.zenretor.controllers.model.File;
import com.zenretor.product.db.Query;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.mongodb.BasicDBObject;
import com.mongodb.LoggingDBCollection;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class FileSystem implements Brewable {
  
  public GridFS gridFs;

  @Override
  public void brew(Brewery brewery) {
    gridFs = brewery.get(GridFS.class);
  }
  
  /**
   * Each entry of fields is stored as a top-level key of the file document before saving; a null
   * map adds none, and any failure is rethrown as RuntimeException.
   */
  public GridFSInputFile saveFile(InputStream inputStream, String contentType, Map<String,Object> fields) {
    try {
      GridFSInputFile gridFsFile = gridFs.createFile(inputStream);
      gridFsFile.setContentType(contentType);
      if (fields!=null) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
          gridFsFile.put(field.getKey(), field.getValue());
        }
      }
      gridFsFile.save();
      return gridFsFile;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The copy gets its own id and keeps only the filename and content type of the original, plus
   * the given fields; the true flag makes GridFS close the original's stream after saving.
   */
  public GridFSInputFile copyFile(GridFSDBFile original, Map<String,Object> fields) {
    GridFSInputFile copy = gridFs.createFile(original.getInputStream(), original.getFilename(), true);
    copy.setContentType(original.getContentType());
    if (fields!=null) {
      for (Map.Entry<String, Object> field : fields.entrySet()) {
        copy.put(field.getKey(), field.getValue());
      }
    }
    copy.save();
    return copy;
  }

  public GridFSDBFile findById(ObjectId fileId) {
    // Returns null when no file has this id.
    return gridFs.findOne(fileId);
  }
  
  public GridFSDBFile findPictureByUserId(ObjectId userId) {
    return gridFs.findOne(new BasicDBObject("pu", userId));
  }

  public File findFileById(ObjectId fileId) {
    GridFSDBFile dbFile = findById(fileId);
    return dbFile!=null ? new File(dbFile) : null;
  }
  
  public void deleteFile(ObjectId fileId) {
    gridFs.remove(fileId);
  }

  public void deleteFileInOrganization(ObjectId organizationId, ObjectId fileId) {
    // Removes nothing when the id belongs to a different organization.
    gridFs.remove(new BasicDBObject("_id", fileId).append("oz", organizationId));
  }
  
  public GridFS getGridFs() {
    return gridFs;
  }

  public void deleteFilesByCaseIds(ObjectId organizationId, Collection<ObjectId> caseIds) {
    Query query = new Query()
    .equal("oz", organizationId)
    .in("c", caseIds);
    gridFs.remove(query.get());
  }

  public void deleteFilesByCaseId(ObjectId organizationId, ObjectId caseId) {
    Query query = new Query()
    .equal("oz", organizationId)
    .equal("c", caseId);
    gridFs.remove(query.get());
  }

  public GridFSDBFile findByIdInOrganization(ObjectId organizationId, ObjectId fileId) {
    BasicDBObject query = new BasicDBObject();
    query.put("_id", fileId);
    query.put("oz", organizationId);
    LoggingDBCollection.dbLogger.debug(" -FS-> q="+query);
    GridFSDBFile file = gridFs.findOne(query);
    LoggingDBCollection.dbLogger.debug("<-FS- "+file);
    return file;
  }

  public void deleteFiles(ObjectId organizationId, Collection<ObjectId> fileIds) {
    // Skips the database call for a null or empty id collection.
    if ( (fileIds!=null) && !fileIds.isEmpty() ) {
      Query query = new Query()
        .equal("oz", organizationId)
        ._ids(fileIds);
      gridFs.remove(query.get());
    }
  }
  
  /**
   * Ids with no matching file in the organization are absent from the returned map, which is empty
   * for null or empty input.
   */
  public Map<ObjectId,File> getFileMapByIds(ObjectId organizationId, Collection<ObjectId> fileIds) {
    Map<ObjectId,File> files = new HashMap<>();
    if ( (fileIds!=null) && !fileIds.isEmpty() ) {
      Query dbQuery = new Query()
        .equal("oz", organizationId)
        ._ids(fileIds);
      List<GridFSDBFile> dbFiles = gridFs.find(dbQuery.get());
      for (GridFSDBFile dbFile : dbFiles) {
        File file = new File(dbFile);
        files.put(file.id, file);
      }
    }
    return files;
  }
}
