package com.zenretor.document;

import com.mongodb.gridfs.GridFSInputFile;

import org.bson.types.ObjectId;

/**
 * This interface specifies a generic method for all
 * transformers.
 */
public interface DocumentTransformer {

    /**
     *
     * This method transforms a given text, into a static document.
     *
     * @param orgId ID of the organization
     * @param caseId ID of the case
     * @param text input String to transform
     * @param name name of the document
     * @return the transformed document
     * @throws DocumentException exception to return all errors or undocumented side effects
     */
    GridFSInputFile transform(ObjectId orgId, ObjectId caseId, String text, String name) throws DocumentException;
}
