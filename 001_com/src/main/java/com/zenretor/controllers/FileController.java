/*
 * Serves organization files kept in a GridFS-backed FileSystem: multipart upload, metadata lookup,
 * content streaming and deletion. Upload checks the caller itself, using a token sent as the first
 * form part. The other routes are marked @Secured and receive the Organization resolved from the
 * path key. Each lookup and delete passes the organization's id to FileSystem together with the
 * file id. Results are wrapped in File for metadata or FileStream for content.
 */
package com.zenretor.controllers;

import com.zenretor.controllers.model.File;
import com.zenretor.db.FileSystem;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Delete;
import com.zenretor.rest.FileStream;
import com.zenretor.rest.Get;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.ResponseContentType;
import com.zenretor.rest.Secured;
import com.zenretor.util.UploadUtil;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.exceptions.UnauthorizedException;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.google.common.io.CharStreams;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.bson.types.ObjectId;

public class FileController extends AbstractController {

  @Post("/{organizationKey}/files")
  public File uploadFile(@PathParam("organizationKey") String organizationKey, RequestContext requestContext) throws Exception {
    // Parses the multipart request into ordered form items, passing 52428800 (50 × 1024 × 1024).
    // Order matters: index 0 is the token, index 1 the file, and index 2 an optional name.
    List<FileItem> items = UploadUtil.createFileItems(requestContext, 52428800L);
    BadRequestException.checkTrue(items.size() == 2 || items.size() == 3, "Invalid request: Expected 2 or 3 parts. The first called 'Authorization' containing the authentication token. The second containing the file to be added as a document and the third part containing an optional filename.");
 
    // Extract the auth key and validate the caller
    FileItem fileItem = items.get(0);
    // The token is read as UTF-8 text from the first part, which must be named 'Authorization'.
    // Any other name is rejected before a user lookup happens.
    BadRequestException.checkTrue("Authorization".equals(fileItem.getFieldName()), "expected 'Authorization' as the first field name");
    InputStream tokenStream = fileItem.getInputStream();
    String token = CharStreams.toString(new InputStreamReader(tokenStream, StandardCharsets.UTF_8));
    User actor = resolve(UserStore.class).findByToken(token);
    if (actor == null) {
      throw new UnauthorizedException();
    }
    
    // An unknown organization key and an actor who is not a member both give the same
    // UnauthorizedException, so the response does not tell the two apart.
    Organization organization = resolve(OrganizationStore.class).findByKey(organizationKey);
    if (organization == null || !organization.hasMember(actor.id)) {
      throw new UnauthorizedException();
    }
 
    // Extract the file document
    fileItem = items.get(1);
    // The client-supplied name of the file part is the default. A third part, when present,
    // replaces it with its UTF-8 text; for example, parts [token, report.pdf, 'Q1.pdf'] store the
    // name 'Q1.pdf'.
    String filename = fileItem.getName();
    if (items.size() > 2) {
      filename = CharStreams.toString(new InputStreamReader(items.get(2).getInputStream(), StandardCharsets.UTF_8));
    }
 
    // Extra GridFS metadata: 'oz' holds the organization id and 'o' the uploader's id. The content
    // type is taken from the file part's own header.
    Map<String,Object> fileFields = new HashMap<>();
    fileFields.put("oz", organization.id);
    fileFields.put("filename", filename);
    fileFields.put("o", actor.getId());
    
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSInputFile gridFsFile = fileSystem.saveFile(fileItem.getInputStream(), fileItem.getContentType(), fileFields);
    return new File(gridFsFile);
  }

  /**
   * <p>Upload variant for iFrame based file uploads, which returns the
   * uploaded file's JSON with the content type "text/html".</p>
   */
  @Post("/{organizationKey}/filesiframe")
  @ResponseContentType("text/html")
  public String uploadFileIFrame(@PathParam("organizationKey") String organizationKey, RequestContext requestContext) throws Exception {
    // Runs the same upload and serializes the resulting File into a JSON string, so the route's
    // text/html content type is sent instead of a JSON one.
    return resolve(JsonStreamMapper.class).writeToString(uploadFile(organizationKey, requestContext));
  }

  @Secured
  @Delete("/{organizationKey}/files/{fileId}")
  public void deleteFile(@PathParam("organizationKey") Organization organization, @PathParam("fileId") ObjectId fileId) {
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    fileSystem.deleteFileInOrganization(organization.id, fileId);
  }

  /** Provides document details like file name, type, size, and so on without the actual file content. */
  @Secured
  @Get("/{organizationKey}/files/{fileId}")
  public File getFile(@PathParam("organizationKey") Organization organization, @PathParam("fileId") ObjectId fileId) throws Exception {
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile file = fileSystem.findByIdInOrganization(organization.id, fileId);
    // A file that FileSystem does not find under this organization id becomes a NotFoundException.
    NotFoundException.checkNotNull(file);
    return new File(file);
  }
  
  /** Provides the file contents. */
  @Secured
  @Get("/{organizationKey}/files/{fileId}/stream")
  public FileStream getFileStream(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("fileId") ObjectId fileId) {
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile gridFsFile = fileSystem.findByIdInOrganization(organization.id, fileId);
    // Same lookup as getFile; only the wrapper differs, with FileStream carrying the content
    // rather than the metadata.
    NotFoundException.checkNotNull(gridFsFile);
    return new FileStream(gridFsFile);
  }
}
