/*
 * Executes the add-row activity. parse copies the spreadsheet and worksheet ids from the
 * GoogleSheetsActivity, and validateConfiguration requires a spreadsheet id. execute maps column
 * titles to GoogleSheetsColumn objects, built from the instance's text input values and the header
 * and columnindex metadata on each input's binding. If at least one column has a non-null value,
 * the map goes to GoogleDriveService.addLineToSpreadsheet and the returned worksheet link is
 * stored on the event. Otherwise, or on a GoogleException, the event is flagged as an error with a
 * user-facing log entry.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.model.Link;
import com.zenretor.product.integration.google.GoogleDriveAccount;
import com.zenretor.product.integration.google.GoogleDriveService;
import com.zenretor.product.integration.google.GoogleSheetsColumn;
import com.zenretor.product.integration.google.events.GoogleSheetsEvent;
import com.zenretor.product.integration.google.exceptions.GoogleException;
import com.zenretor.util.CollectionUtil;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.InputParameter;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for executing the new spreadsheet row action.
 * Modifies the given spreadsheet by adding a line to it. I.e. adding a new row.
 */
public class GoogleSheetsActivityImpl extends AbstractGoogleActivityImpl<GoogleSheetsActivity, GoogleSheetsEvent> {

    /** the url of the spreadsheet containing the worksheet */
    protected String spreadsheetId;

    /** the url of the worksheet */
    protected String worksheetUrl;

    public GoogleSheetsActivityImpl() {
        super(GoogleSheetsActivity.class);
    }

    @Override
    protected String getServiceKey() {
        // Same key as GoogleDriveFileUploadImpl, so sheets and uploads share the Google Drive
        // service.
        return "googleDrive";
    }

    @Override
    protected GoogleSheetsEvent createEvent(ActivityInstanceImpl activityInstance) {
        return new GoogleSheetsEvent(activityInstance);
    }

    @Override
    protected boolean execute(ActivityInstanceImpl activityInstance, GoogleSheetsEvent event, GoogleDriveService googleDriveService, GoogleDriveAccount googleDriveAccount) {
        // Only GoogleException is caught. The method returns true whether the row was written, the
        // map was empty or the call failed, and failure shows only in the event's error flag and
        // log.
        try {

            Map<String, GoogleSheetsColumn> headerValueMap = buildHeaderValueMap(activityInstance);

            // Example: inputs Name="Ann" and Note=null give two columns but one value, so the row
            // is sent. If both values are null, nothing is sent and logError flags the event.
            if (mapHasValues(headerValueMap)) {
                Link worksheetLink = googleDriveService.addLineToSpreadsheet(googleDriveAccount, spreadsheetId, worksheetUrl, headerValueMap);

                event.setWorksheetLink(worksheetLink);
            } else {
                logError(event, "HeaderValueMap was empty or all values were null.", "There were no values to insert into the spreadsheet.");
            }

        } catch (GoogleException e) {
            // The full exception goes to the server log, while only getErrorMessage reaches the
            // event log.
            log.error("Exception occurred in Google Sheets.", e);
            event.error(true);
            event.addLog(e.getErrorMessage());
        }
        return true;
    }

    /**
     * The internal message is logged at debug level only. The user-facing text is what gets added
     * to the event.
     */
    private void logError(GoogleSheetsEvent event, String zenretorErrorMessage, String userErrorMessage) {
        log.debug(zenretorErrorMessage);
        event.error(true);
        event.addLog(userErrorMessage);
    }

    private boolean mapHasValues(Map<String, GoogleSheetsColumn> headerValueMap) {
        // allValuesAreNull already returns true for an empty map, so the isEmpty test only
        // short-circuits.
        return !headerValueMap.isEmpty() && !allValuesAreNull(headerValueMap);
    }

    @Override
    protected boolean validateConfiguration(ActivityInstanceImpl activityInstance, GoogleSheetsEvent event) {
        // Keeps the base class result and adds the spreadsheet check. The message is assigned to
        // event.logs directly rather than passed to addLog.
        boolean valid = super.validateConfiguration(activityInstance, event);
        if (spreadsheetId == null) {
            event.logs = "There was no spreadsheet id given.";
            event.error(true);
            valid = false;
        }
        return valid;
    }

    private Map<String, GoogleSheetsColumn> buildHeaderValueMap(ActivityInstanceImpl activityInstance) {
        // Values come from the running instance. Their metadata comes from the activity's input
        // definitions, looked up by the same key.
        Map<String, TypedValue> inputValues = activityInstance.getInputValues();
        Map<String, GoogleSheetsColumn> inputMap = new HashMap<>();
        Map<String, InputParameter> inputs = activityInstance.getActivity().activity.getInputs();
        // With no inputs defined the map stays empty, and execute then reports that as an error.
        if (CollectionUtil.isNotEmptyAndNotNull(inputs)) {


            for (Map.Entry<String, TypedValue> entry : inputValues.entrySet()) {
                TypedValue typedValue = entry.getValue();
                // Only text-typed values become cells, and their value is cast to String. Values
                // of other types are ignored.
                if (typedValue.getDataType() != null && typedValue.getDataType() instanceof TextType) {
                    String spreadSheetEntry = (String) typedValue.getValue();
                    String header = getInputMetaData(inputs.get(entry.getKey()), GoogleSheetsActivity.KEY_HEADER, String.class);
                    Integer columnIndex = getInputMetaData(inputs.get(entry.getKey()), GoogleSheetsActivity.KEY_COLUMNINDEX, Integer.class);
                    // Two inputs with the same header share one map key. The one iterated later
                    // replaces the earlier, and HashMap iteration order decides which that is.
                    if (header != null) {
                        inputMap.put(header,
                                new GoogleSheetsColumn().columnTitle(header).columnIndex(columnIndex).inputValue(spreadSheetEntry));
                    }
                }
            }

        }

        return inputMap;
    }

    @Override
    public void parse(ActivityImpl activityImpl, GoogleSheetsActivity activity, WorkflowParser parser) {
        super.parse(activityImpl, activity, parser);
        // The ids are copied once here, so execute reads these fields instead of going back to the
        // activity.
        this.spreadsheetId = activity.getSpreadsheetId();
        this.worksheetUrl = activity.getWorksheetId();
    }

    /**
     * Returns true for an empty map as well, since the loop never runs.
     */
    private boolean allValuesAreNull(Map<String, GoogleSheetsColumn> headerValueMap) {
        for (GoogleSheetsColumn googleSheetsColumn : headerValueMap.values()) {
            if (googleSheetsColumn.getInputValue() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the single binding if there is one, otherwise the first entry of the bindings list. It
     * returns null when there is no binding or the key is absent.
     */
    private <T> T getInputMetaData(InputParameter input, String key, Class<T> clazz) {
        Binding<?> binding = input.getBinding();
        if (binding == null && input.getBindings() != null && input.getBindings().size() > 0) {
            binding = (Binding) input.getBindings().get(0);
        }
        if (binding != null) {
            Object metaDataObject = binding.getMetadataValue(key);
            if (metaDataObject != null) {
                // The cast is unchecked, so a wrongly typed value surfaces as a ClassCastException
                // at the caller's assignment. For example, a columnindex stored as a String would
                // fail when assigned to Integer.
                return (T) metaDataObject;
            }
        }

        return null;
    }
}
