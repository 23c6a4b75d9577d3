/*
 * Declares the workflow activity that uploads a file into a folder path in Google Drive. It is
 * registered under the type name and BPMN service task type "googleDriveFileUpload", and it
 * belongs to the "Service.GoogleDrive" feature. It keeps no state of its own. Each builder
 * override calls the AbstractFileUpload method of the same name and returns this instance, so
 * fluent chains stay typed as GoogleDriveFileUpload.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.activities.AbstractFileUpload;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Transition;

/**
 * Responsible for uploading a file to a folder structure in google drive.
 */
@TypeName(GoogleDriveFileUpload.KEY)
@BpmnElement("serviceTask")
@BpmnTypeAttribute(attribute="type", value="googleDriveFileUpload")
public class GoogleDriveFileUpload extends AbstractFileUpload implements FeatureComponent {
    public static final String KEY = "googleDriveFileUpload";

    /**
     * Static, so the label can be read without an instance, and it goes through I18nUtil.i18n for
     * translation.
     */
    public static String getActivityName() {
        return I18nUtil.i18n("Upload file");
    }


    @Override
    public String getFeature() {
        // GoogleSheetsActivity returns the same string, so both Google activities fall under the
        // one feature.
        return "Service.GoogleDrive";
    }

    /**
     * Covariant override that returns this, so a chain like id(..).name(..) keeps the subclass
     * type. Every override below follows the same pattern.
     */
    @Override
    public GoogleDriveFileUpload id(String id) {
        super.id(id);
        return this;
    }

    @Override
    public GoogleDriveFileUpload transitionTo(String toActivityId) {
        super.transitionTo(toActivityId);
        return this;
    }

    @Override
    public GoogleDriveFileUpload transitionWithConditionTo(Condition condition, String toActivityId) {
        super.transitionWithConditionTo(condition, toActivityId);
        return this;
    }

    @Override
    public GoogleDriveFileUpload transitionToNext() {
        super.transitionToNext();
        return this;
    }

    @Override
    public GoogleDriveFileUpload transitionTo(Transition transition) {
        super.transitionTo(transition);
        return this;
    }

    @Override
    public GoogleDriveFileUpload transition(Transition transition) {
        super.transition(transition);
        return this;
    }

    @Override
    public GoogleDriveFileUpload transition(String id, Transition transition) {
        super.transition(id, transition);
        return this;
    }

    @Override
    public GoogleDriveFileUpload name(String name) {
        super.name(name);
        return this;
    }

    @Override
    public GoogleDriveFileUpload description(String description) {
        super.description(description);
        return this;
    }

    @Override
    public GoogleDriveFileUpload propertyOpt(String key, Object value) {
        super.propertyOpt(key, value);
        return this;
    }
}
