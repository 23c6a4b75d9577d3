/*
 * Records the worksheet link produced by a spreadsheet add-line workflow step. It is typed as
 * googleSpreadsheetAddLine and can be built from an activity instance or empty.
 */
package com.zenretor.product.integration.google.events;

import com.zenretor.model.Link;
import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("googleSpreadsheetAddLine")
public class GoogleSheetsEvent extends ProcessEvent {
	
    private Link worksheetLink;

    public GoogleSheetsEvent() {
    }

    public Link getWorksheetLink() {
      return worksheetLink;
    }

    public void setWorksheetLink(Link worksheetLink) {
      this.worksheetLink = worksheetLink;
    }

    /**
     * The fluent method is named spreadsheetLink but writes the worksheetLink field, the same
     * field that setWorksheetLink sets and getWorksheetLink reads.
     */
    public GoogleSheetsEvent spreadsheetLink(Link spreadsheetLink) {
      this.worksheetLink = spreadsheetLink;
      return this;
    }

    public GoogleSheetsEvent(ActivityInstanceImpl activityInstance) {
        super(activityInstance);
    }
}
