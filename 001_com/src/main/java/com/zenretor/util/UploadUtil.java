/*
 * Parses a multipart upload from the current request into file items with Commons FileUpload,
 * enforcing a limit on the total size.
 */
package com.zenretor.util;

import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.impl.exceptions.UploadTooBigException;

import java.io.File;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class UploadUtil {

  public static List<FileItem> createFileItems(RequestContext requestContext, long maxSizeInBytes) { 
    File repository = requestContext.getTmpFileDir();
    // The same limit also serves as the in-memory threshold: items up to that size stay in memory,
    // and larger ones are written to the request's temporary directory.
    DiskFileItemFactory factory = new DiskFileItemFactory((int)maxSizeInBytes, repository);
    ServletFileUpload upload = new ServletFileUpload(factory);
    // Limits the whole request. Exceeding it, or the per-file limit, raises UploadTooBigException
    // with a readable maximum, while other parse errors are rethrown unchecked.
    upload.setSizeMax(maxSizeInBytes);
    List<FileItem> items = null;
    try {
      items = upload.parseRequest(requestContext.getHttpServletRequest());
    } catch (FileUploadBase.SizeLimitExceededException|FileUploadBase.FileSizeLimitExceededException e) {
      throw new UploadTooBigException("Max allowed is "+ByteSizes.getByteSizeReadable(maxSizeInBytes));
    } catch (FileUploadException e) {
      throw new RuntimeException(e);
    }
    return items;
  }

}
