/*
 * Base class that gives transformers one shared way to store their generated bytes as a file in
 * GridFS. The stored file is tagged with the organization and case ids.
 */
package com.zenretor.document;

import com.zenretor.Zenretor;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.StringUtil;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public abstract class PersistentDocumentTransformer implements DocumentTransformer {
    /**
     * Persists the document byte stream into mongo db and returns the stowed document.
     */
    protected GridFSInputFile saveToDb(ObjectId orgId, ObjectId caseId, String documentName, InputStream in, DocumentFormat format) {
        // A null or whitespace-only name falls back to the translated "unnamed file". The format's
        // extension is always appended, so "report" with DOCX becomes "report.docx".
        String fileName = (StringUtil.isNullOrWhitespace(documentName) ? I18nUtil.i18n("unnamed file") : documentName) + "." + format.getFileExtension();
        Map<String, Object> fileFields = new HashMap<>();
        fileFields.put("filename", fileName);
        fileFields.put("oz", orgId);
        fileFields.put("c", caseId);
        // The format's MIME string is passed as the stored file's content type, next to the extra
        // metadata fields.
        return Zenretor.fileSystem.saveFile(in, format.toString(), fileFields);
    }
}
