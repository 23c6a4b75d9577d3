/*
 * Stores CSV text as a document by encoding it as UTF-8 bytes and handing the stream to the
 * inherited saveToDb with the CSV format.
 */
package com.zenretor.document.plaintext;

import com.zenretor.document.DocumentException;
import com.zenretor.document.DocumentFormat;
import com.zenretor.document.PersistentDocumentTransformer;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bson.types.ObjectId;

public class CSVTransformer extends PersistentDocumentTransformer {

  @Override
  public GridFSInputFile transform(ObjectId organizationId, ObjectId caseId, String text, String documentName) throws DocumentException {
    // UTF-8 is fixed, so the stored bytes do not depend on the platform default charset; a null
    // text throws NullPointerException before anything is saved.
    InputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    return saveToDb(organizationId, caseId, documentName, in, DocumentFormat.CSV);
  }
}
