/*
 * Supplies the Box-specific hooks that AbstractFileUploadImpl calls while running a file upload:
 * the service key, the event object, the root folder id, folder creation and the upload itself.
 * Each hook casts the generic Service and Account to BoxService and BoxAccount and delegates to
 * BoxService. A folder path is built by walking down from a parent folder one name at a time,
 * creating each level only when it is missing.
 */
package com.zenretor.product.integration.box.activities;

import com.box.sdk.BoxFolder;
import com.zenretor.model.Link;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Service;
import com.zenretor.product.activities.AbstractFileUploadImpl;
import com.zenretor.product.integration.box.BoxAccount;
import com.zenretor.product.integration.box.BoxFileUploadEvent;
import com.zenretor.product.integration.box.BoxService;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.io.InputStream;
import java.util.List;

/**
 * @see BoxFileUpload
 *
 */
public class BoxFileUploadImpl extends AbstractFileUploadImpl<BoxFileUpload, BoxFileUploadEvent> {

    /**
     * Box addresses the top-level folder of an account with this fixed id, which serves as the
     * starting parent when no other folder is configured.
     */
    public static final String BOX_ROOT_FOLDER_ID = "0";

    public BoxFileUploadImpl() {
        super(BoxFileUpload.class);
    }

    @Override
    protected String getServiceKey() {
        return BoxService.SERVICE_KEY;
    }

    @Override
    protected BoxFileUploadEvent createEvent(ActivityInstanceImpl activityInstance) {
        return new BoxFileUploadEvent(activityInstance);
    }

    @Override
    protected String getRootFolderId() {
        // Root Folder ID is 0
        return BOX_ROOT_FOLDER_ID;
    }

    @Override
    protected String createFolderStructure(String parentFolderId, List<String> folderNames, Service service, Account userAccount) {
        // The casts assume the base class passes the service and account registered under
        // getServiceKey(); any other type would fail with ClassCastException.
        return createBoxFolderStructure(parentFolderId, folderNames, (BoxService)service, (BoxAccount)userAccount);
    }

    @Override
    protected Link uploadFile(Service service, Account userAccount, String folderId, String fileName, String fileMimeType, InputStream stream) {
        BoxService boxService = (BoxService)service;
        BoxAccount boxAccount = (BoxAccount)userAccount;
        return boxService.uploadFile(boxAccount, folderId, fileName, fileMimeType, stream);
    }

    private String createBoxFolderStructure(String boxFolderId, List<String> folderNames, BoxService boxService, BoxAccount boxAccount) {

        // Clean each folder name before it is used with Box.
        for (int i = 0; i < folderNames.size(); i++) {
            String folderName = folderNames.get(i);
            folderName = boxService.cleanFileName(folderName);
            folderNames.set(i, folderName);
        }

        // Each created or found folder becomes the parent of the next name, e.g. parent "0" with
        // ["A", "B"] looks up A under 0, then B under A, and returns B's id; an empty list returns
        // the given parent id unchanged.
        for (String folderName : folderNames) {
            BoxFolder boxFolder = createBoxFolderIfNotExist(boxFolderId, folderName, boxService, boxAccount);
            boxFolderId = boxFolder.getID();
        }
        return boxFolderId;
    }

    private BoxFolder createBoxFolderIfNotExist(String parentFolderId, String folderName, BoxService boxService, BoxAccount boxAccount) {
        return boxService.createFolderIfNotExists(boxAccount, parentFolderId, folderName);
    }

}
