/*
 * Stores text as a TXT document: transform encodes it as UTF-8 and passes the stream, the
 * organization and case ids and the name to the inherited saveToDb, returning its GridFS input
 * file.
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

/** document format transformer to produce simple plain text files. */
public class PlainTextTransformer extends PersistentDocumentTransformer {

  @Override
  public GridFSInputFile transform(ObjectId organizationId, ObjectId caseId, String text, String documentName) throws DocumentException {
    // A null text fails here with NullPointerException, so nothing reaches the store.
    InputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    return saveToDb(organizationId, caseId, documentName, in, DocumentFormat.TXT);
  }

}
