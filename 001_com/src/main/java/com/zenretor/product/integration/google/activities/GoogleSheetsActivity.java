/*
 * Defines the "Add row to sheet" workflow activity, registered as BPMN service task type
 * "googleDriveAddRow" under the "Service.GoogleDrive" feature. It holds a spreadsheet id and a
 * worksheet id. These are set through setters or builder methods, or read from Zenretor extension
 * elements in BPMN, and written back the same way. GoogleSheetsActivityImpl copies both ids when
 * it parses the activity. It uses the header and columnindex keys to read binding metadata that
 * places each input value in a column.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * An activity which is responsible for writing a row.
 */
@TypeName(GoogleSheetsActivity.KEY)
@BpmnElement("serviceTask")
@BpmnTypeAttribute(attribute="type", value="googleDriveAddRow")
public class GoogleSheetsActivity extends AbstractGoogleActivity implements FeatureComponent {
    public static final String KEY = "googleDriveAddRow";
    /**
     * Binding metadata key for a column title. GoogleSheetsActivityImpl skips any input whose
     * binding lacks it.
     */
    public static final String KEY_HEADER = "header";
    /**
     * Binding metadata key for the column position, read as an Integer. When it is absent, the
     * column gets a null index.
     */
    public static final String KEY_COLUMNINDEX = "columnindex";


    public static String getActivityName() {
        return I18nUtil.i18n("Add row to sheet");
    }


    /** the url of the spreadsheet containing the worksheet */
    protected String spreadsheetId;

    /** the url of the worksheet */
    protected String worksheetId;


    @Override
    public void checkReferences(WorkflowReferenceContext ctx) {
        super.checkReferences(ctx);
        // A null accountId after the parent's check clears both ids. The implementation's
        // validateConfiguration then fails on the missing spreadsheet id.
        if (accountId==null) {
            spreadsheetId = null;
            worksheetId = null;
        }
    }

    @Override
    public String getFeature() {
    	return "Service.GoogleDrive";
    }

    public String getSpreadsheetId() {
        return spreadsheetId;
    }

    public void setSpreadsheetId(String spreadsheetId) {
        this.spreadsheetId = spreadsheetId;
    }

    public GoogleSheetsActivity spreadsheetId(String spreadsheetId) {
        this.spreadsheetId = spreadsheetId;
        return this;
    }

    public String getWorksheetId() {
        return worksheetId;
    }

    public void setWorksheetId(String worksheetId) {
        this.worksheetId = worksheetId;
    }

    /**
     * Writes the same worksheetId field as setWorksheetId.
     */
    public GoogleSheetsActivity worksheetUrl(String worksheetUrl) {
        this.worksheetId = worksheetUrl;
        return this;
    }

    @Override
    public void readBpmn(BpmnReader r) {
        super.readBpmn(r);
        // Both elements are read inside one extension block and each is optional. A missing
        // element leaves its field unchanged.
        r.startExtensionElements();
        XmlElement element = r.readElementZenretor("spreadsheetId");
        if(element!=null) {
            this.spreadsheetId = element.getText();
        }
        element = r.readElementZenretor("worksheetId");
        if (element != null) {
            this.worksheetId = element.getText();
        }
        r.endExtensionElements();
    }

    @Override
    public void writeBpmn(BpmnWriter w) {
        super.writeBpmn(w);
        w.startExtensionElements();
        // Null ids are skipped, so reading the BPMN back leaves them unset. The element names
        // match those in readBpmn.
        if(spreadsheetId!=null) {
            w.writeTextElementZenretor("spreadsheetId",spreadsheetId);
        }
        if(worksheetId!=null) {
            w.writeTextElementZenretor("worksheetId",worksheetId);
        }
        w.endExtensionElements();
    }
}
