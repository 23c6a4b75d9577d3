/*
 * Defines the configuration of a workflow service task that uploads a file to Box, registered
 * under the type key "boxFileUpload" and gated by the "Service.Box" license feature. Every fluent
 * setter calls the base class setter and then returns this as BoxFileUpload, so a chain of builder
 * calls keeps the concrete type.
 */
package com.zenretor.product.integration.box.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.activities.AbstractFileUpload;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

/**
 * Uploads a file to Box.
 *
 */

@BpmnElement("serviceTask")
@TypeName(BoxFileUpload.KEY)
@BpmnTypeAttribute(attribute = "type", value = BoxFileUpload.KEY)
public class BoxFileUpload extends AbstractFileUpload implements FeatureComponent {

    /**
     * Used both as the JSON type name and as the BPMN "type" attribute value, so changing it
     * breaks stored workflows that already carry this key.
     */
    public static final String KEY = "boxFileUpload";

    @Override
    public String getFeature() {
        return "Service.Box";
    }

    /**
     * Returns the translated label through I18nUtil rather than a fixed string.
     */
    public static String getActivityName() { return I18nUtil.i18n("Upload file"); }

    public BoxFileUpload() {
    }

    /**
     * The override changes only the return type, so calls such as new
     * BoxFileUpload().id("a").name("b") can continue with Box-typed methods.
     */
    @Override
    public BoxFileUpload id(String id) {
        super.id(id);
        return this;
    }

    @Override
    public BoxFileUpload name(String name) {
        super.name(name);
        return this;
    }

    @Override
    public BoxFileUpload accountId(ObjectId accountId) {
        super.accountId(accountId);
        return this;
    }

    @Override
    public BoxFileUpload folderId(String boxFolderId) {
        super.folderId(boxFolderId);
        return this;
    }

    @Override
    public BoxFileUpload folderNameTemplate(String folderNameTemplate) {
        super.folderNameTemplate(folderNameTemplate);
        return this;
    }

    @Override
    public BoxFileUpload fileIdExpression(String fileIdExpression) {
        super.fileIdExpression(fileIdExpression);
        return this;
    }
}
