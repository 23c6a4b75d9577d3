/*
 * Runs the print activity. parse copies the file bindings, printer id and copy count from a
 * GoogleCloudPrint definition, validateConfiguration checks the printer and copies, and execute
 * sends one print job per distinct stored file through GoogleDriveService. Each submitted job is
 * recorded on a GoogleCloudPrintEvent with the printer's display name and a link to the job;
 * failures are logged on the event rather than thrown.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.db.FileSystem;
import com.zenretor.model.PrintJob;
import com.zenretor.product.integration.google.GoogleDriveAccount;
import com.zenretor.product.integration.google.GoogleDriveService;
import com.zenretor.product.integration.google.events.GoogleCloudPrintEvent;
import com.zenretor.product.integration.google.rest.GoogleCloudPrinter;
import com.zenretor.product.integration.google.rest.GoogleCloudPrinterResponse;
import com.zenretor.product.integration.google.rest.GooglePrintJob;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.exceptions.HttpMappedException;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.mongodb.gridfs.GridFSDBFile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;

public class GoogleCloudPrintImpl extends AbstractGoogleActivityImpl<GoogleCloudPrint, GoogleCloudPrintEvent> {
    
    /**
     * A list of file ids to be printed.
     */
    protected List<BindingImpl<ObjectId>> fileIdBindings;
    /**
     * Set in parse only when the configuration names a printer; otherwise it stays null, which
     * validation rejects.
     */
    protected String printerId;
    /**
     * Copy count as a Double; it stays null when the configured value is missing or is not a
     * Number.
     */
    protected Double numberOfCopies;

    private static final String CLOUD_PRINT_TICKET_URL = "https://www.google.com/cloudprint#jobs/";

    public GoogleCloudPrintImpl() {
        super(GoogleCloudPrint.class);
    }

    @Override
    protected String getServiceKey() {
        return "googleDrive";
    }

    @Override
    public void parse(ActivityImpl activityImpl, GoogleCloudPrint cloudPrint, WorkflowParser parser) {
        super.parse(activityImpl, cloudPrint, parser);

        this.fileIdBindings = parser.parseBindings(cloudPrint.getFileIds(), "fileIds");

        // A null result only adds a parser warning, and parsing continues.
        if (this.fileIdBindings == null) {
            parser.addWarning("No files specified in Google Drive file upload");
        }
        
        if (cloudPrint.getConfiguration() != null) {
            if (cloudPrint.getConfiguration(GoogleCloudPrint.KEY_PRINTER) != null) {
                this.printerId = (String) cloudPrint.getConfiguration(GoogleCloudPrint.KEY_PRINTER);
            }
            
            
            Object copies = cloudPrint.getConfiguration(GoogleCloudPrint.KEY_COPIES);
            // A copies value that is not a Number, such as a string, is ignored here and then
            // rejected by validation as missing.
            if (copies != null && copies instanceof Number) {
                this.numberOfCopies = ((Number) copies).doubleValue();
            }
        }
        

    }

    @Override
    protected boolean validateConfiguration(ActivityInstanceImpl activityInstance, GoogleCloudPrintEvent event) {
        boolean valid = super.validateConfiguration(activityInstance, event);

        // Only one message is set: when the printer is missing, the copy count is not checked; a
        // count of 0.5 fails as less than one.
        if (this.printerId == null) {
            event.logs = "You have not selected a printer.";
            valid = false;
        } else if (this.numberOfCopies == null || this.numberOfCopies < 1) {
            event.logs = "The number of selected copies is less than one.";
            valid = false;
        }

        return valid;
    }

    @Override
    protected boolean execute(ActivityInstanceImpl activityInstance, GoogleCloudPrintEvent event, GoogleDriveService googleDriveService, GoogleDriveAccount googleDriveAccount) {
        try {

            List<ObjectId> fileIds = activityInstance.getValues(this.fileIdBindings);
            
            boolean hasFiles = fileIds != null && !fileIds.isEmpty();
            
            if (hasFiles) {
                // Duplicate file ids are printed once; the set does not keep the input order.
                Set<ObjectId> uniqueFileIds = new HashSet<>(fileIds);
                
                // Printer settings are fetched once per run and used only to find a display name
                // for the recorded jobs.
                GoogleCloudPrinterResponse printerSettings = googleDriveService.getPrinterSettings(this.printerId, googleDriveAccount);
                String printerName = findPrinterName(printerSettings, printerId);
                
                for (ObjectId fileId : uniqueFileIds) {
                    
                    FileSystem fileSystem = dependencies.get(FileSystem.class);
                    
                    // A file id with no stored file is skipped without a log entry.
                    GridFSDBFile gridFsFile = fileSystem.findById(fileId);
                    
                    // Skip files that could not be found
                    if (gridFsFile != null) {
                        try {
                            // intValue truncates the copy count, so 2.7 prints 2 copies while the
                            // recorded PrintJob keeps 2.7.
                            GooglePrintJob printJob = googleDriveService.submitPrintJob(this.printerId, gridFsFile.getFilename(), gridFsFile, this.numberOfCopies.intValue(), googleDriveAccount);
                            event.addPrintJob(new PrintJob(gridFsFile.getFilename(), this.printerId, printerName, this.numberOfCopies, createTicketLink(printJob.getId())));
                        } catch (HttpMappedException e) {
                            // A failed submission marks the event as errored, but the loop
                            // continues with the remaining files.
                            event.error = true;
                            event.addLog(e.getMessage());
                        }
                        
                    }
                 }
            } else {
                event.logs = "There were no documents to print.";
            }
        } catch (Exception e) {
            // Any other exception ends the whole run and replaces logs with its message; the
            // method still returns true.
            log.error("Couldn't print file: " + e.getMessage(), e);
            event.error = true;
            event.logs= ("Couldn't print file: " + e.getMessage() );
        }
        
        return true;
    }
    
    @Override
    protected GoogleCloudPrintEvent createEvent(ActivityInstanceImpl activityInstance) {
        return new GoogleCloudPrintEvent(activityInstance);
    }

    private String findPrinterName(GoogleCloudPrinterResponse printerSettings, String printerId) {
        // Returns the display name of the first printer whose id matches, or null when none does.
        List<GoogleCloudPrinter> printers = printerSettings.getPrinters();

        for(GoogleCloudPrinter printer : printers) {
            if(printer.getId().equals(printerId)) {
                return printer.getDisplayName();
            }
        }
        return null;
    }

    public static String createTicketLink(String id) {
    	// With no job id there is no link, so the recorded PrintJob then has a null link.
    	if (id != null) {
    		return CLOUD_PRINT_TICKET_URL + id;
    	} else {
    		return null;
    	}
    }
}
