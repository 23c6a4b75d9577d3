/*
 * Executes the Google Drive upload by filling in the hooks of AbstractFileUploadImpl: the service
 * key, the event type, the root folder id, folder creation and the upload itself. A folder path is
 * resolved one name at a time from a parent id. At each level it reuses an existing child folder
 * with that name or creates one, and it returns the id of the deepest folder. uploadFile then
 * streams the content into that folder through GoogleDriveService and turns the returned Drive
 * File into a Link.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.model.Link;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Service;
import com.zenretor.product.activities.AbstractFileUploadImpl;
import com.zenretor.product.integration.google.GoogleDriveAccount;
import com.zenretor.product.integration.google.GoogleDriveService;
import com.zenretor.product.integration.google.events.GoogleFileUploadEvent;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.google.api.services.drive.model.File;

import java.io.InputStream;
import java.util.List;

/**
 * Responsible for executing the upload of a file to google drive.
 */
public class GoogleDriveFileUploadImpl extends AbstractFileUploadImpl<GoogleDriveFileUpload, GoogleFileUploadEvent> {

    public GoogleDriveFileUploadImpl() {
        super(GoogleDriveFileUpload.class);
    }

    @Override
    protected String getServiceKey() {
        // GoogleSheetsActivityImpl uses the same key, so both activities go through one Google
        // Drive service.
        return "googleDrive";
    }

    @Override
    protected GoogleFileUploadEvent createEvent(ActivityInstanceImpl activityInstance) {
        return new GoogleFileUploadEvent(activityInstance);
    }

    @Override
    protected String getRootFolderId() {
        // "root" is the alias the Drive API accepts for the account's top-level folder.
        return "root";
    }

    @Override
    protected String createFolderStructure(String parentId, List<String> folderNames, Service service, Account account) {
        // Only the id of the final folder is handed back, not the Drive File object.
        return createGDriveFolderStructure(parentId, folderNames, (GoogleDriveService) service, (GoogleDriveAccount) account).getId();
    }

    @Override
    protected Link uploadFile(Service service, Account account, String targetFolderId, String filename, String contentType, InputStream inputStream) {
        // These casts throw ClassCastException if the base class passes a service or account of
        // another type.
        GoogleDriveService googleService = (GoogleDriveService) service;
        GoogleDriveAccount googleAccount = (GoogleDriveAccount) account;
        File file = googleService.uploadFile(googleAccount, targetFolderId, filename, contentType, inputStream);

        // Use the alternate link if present, otherwise the web content link.
        return new Link(file.getTitle(), file.getAlternateLink() != null ? file.getAlternateLink() : file.getWebContentLink(), file.getMimeType());
    }


    /**
     * Example: with parent "root" and names ["Invoices", "Customers"], the root folder is fetched,
     * then Invoices is found or created under it, then Customers under Invoices, and the Customers
     * File is returned. An empty list returns the parent itself, so the file lands directly in it.
     */
    private File createGDriveFolderStructure(String parentFolderId, List<String> folderNames, GoogleDriveService googleService, GoogleDriveAccount googleAccount) {
        // The parent is fetched as a File because the lookup and create calls take a parent File
        // rather than an id.
        File parentFolder = googleService.getGDriveFileObjectById(parentFolderId, googleAccount);

        if (!folderNames.isEmpty()) {
            File upperFolder = createGDriveFolderIfNotExistent(folderNames.get(0), parentFolder, googleService, googleAccount);

            // Each step uses the previous result as its parent, so the list order is the nesting
            // order.
            for (int i = 1; i < folderNames.size(); i++) {
                upperFolder = createGDriveFolderIfNotExistent(folderNames.get(i), upperFolder, googleService, googleAccount);
            }

            return upperFolder;
        } else {
            return parentFolder;
        }
    }

    /**
     * Creates a folder only when no child with that name is found, so repeated uploads reuse the
     * folders instead of adding duplicates. Which folder is chosen when several share a name
     * depends on getGDriveFolderByName.
     */
    private File createGDriveFolderIfNotExistent(String folderName, File parentFolderObject, GoogleDriveService googleService, GoogleDriveAccount googleAccount) {
        File folderObject = googleService.getGDriveFolderByName(folderName, parentFolderObject, googleAccount);
        if (folderObject == null) {
            folderObject = googleService.createFolder(folderName, parentFolderObject, googleAccount);
        }
        return folderObject;
    }
}
