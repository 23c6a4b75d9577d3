/*
 * Describes the workflow activity that prints stored files on a Google cloud printer: the bindings
 * of the files to print, an account id, and a configuration map holding the printer id under
 * "printer" and the copy count under "copies". It appears in JSON as googleCloudPrint and in BPMN
 * as a serviceTask; readBpmn and writeBpmn place the file bindings, account and configuration
 * inside extension elements. checkReferences checks bindings, account and configuration against
 * the workflow context, using the form from createNewConfigurationForm to check configuration
 * values. GoogleCloudPrintImpl reads these fields when the workflow is parsed.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.bpmn.BpmnHelper;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.product.types.DynamicChoiceType;
import com.zenretor.product.types.FileIdType;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.workflow.Binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TypeName("googleCloudPrint")
@BpmnElement("serviceTask")
@BpmnTypeAttribute(attribute = "type", value = GoogleCloudPrint.KEY)
public class GoogleCloudPrint extends AbstractGoogleActivity implements FeatureComponent, Checkable {

    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudPrint.class);

    public static final String KEY = "googleCloudPrint";

    /**
     * Keys of the configuration map and of the BPMN configuration entries; KEY_PRINTERS_OPTION
     * names the option list from which the printer field draws its choices.
     */
    public static final String KEY_PRINTER = "printer";
    public static final String KEY_COPIES = "copies";
    public static final String KEY_PRINTERS_OPTION = "printers";
    public static final String KEY_FILE_IDS = "fileIds";

    /**
     * A list of fileIds of the files to print.
     */
    protected List<Binding<ObjectId>> fileIds;

    /**
     * The configuration holds the selected printer and the number of copies.
     */
    protected Map<String, Object> configuration;

    @Override
    public void checkReferences(WorkflowReferenceContext ctx) {
        // The account is checked first because its result decides below whether the printer choice
        // is kept.
        this.accountId = ctx.checkAccount(this.accountId);

        this.fileIds = ctx.checkTypedBindings(FileIdType.INSTANCE, this.fileIds);

        if (this.configuration != null) {
            FormInstance defaultForm = createNewConfigurationForm();
            // Values are checked against a freshly built default form, and the map is replaced by
            // whatever checkValues returns.
            this.configuration = defaultForm.checkValues(ctx, this.configuration);

            // With no valid account, the printer selection is dropped and only the copy count
            // remains.
            if (this.accountId == null) {
                this.configuration.remove(KEY_PRINTER);
            }
        }
    }

    @Override
    public void checkSanity(WorkflowSanityContext ctx) {
        // nothing required at the moment.
    }

    @Override
    public String getFeature() {
        // The feature this activity belongs to, reported through FeatureComponent.
        return "Service.GoogleDrive";
    }

    public static String getActivityName() {
        return I18nUtil.i18n("Print file");
    }

    public List<Binding<ObjectId>> getFileIds() {
        return this.fileIds;
    }

    public void setFileIds(List<Binding<ObjectId>> fileIds) {
        this.fileIds = fileIds;
    }

    public GoogleCloudPrint fileIdExpression(String fileIdExpression) {
        // Each fileId variant appends one binding, creating the list on first use, so repeated
        // calls add to the list rather than replace it.
        fileId(new Binding<ObjectId>().expression(fileIdExpression));
        return this;
    }

    public GoogleCloudPrint fileId(ObjectId fileId) {
        fileId(new Binding<ObjectId>().value(fileId));
        return this;
    }

    public GoogleCloudPrint fileId(Binding<ObjectId> fileIdBinding) {
        if (this.fileIds == null) {
            this.fileIds = new ArrayList<>();
        }
        this.fileIds.add(fileIdBinding);
        return this;
    }

    @Override
    public GoogleCloudPrint accountId(ObjectId accountId) {
        super.setAccountId(accountId);
        return this;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public Object getConfiguration(String key) {
        // Returns null both when there is no map and when the key is absent.
        return configuration != null ? configuration.get(key) : null;
    }

    public void setConfiguration(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    public GoogleCloudPrint configuration(Map<String, Object> configuration) {
        this.configuration = configuration;
        return this;
    }

    public GoogleCloudPrint configuration(String key, Object value) {
        // Creating the map lazily lets values be added key by key on a fresh activity, which
        // readBpmn relies on.
        if (this.configuration == null) {
            this.configuration = new HashMap<>();
        }
        this.configuration.put(key, value);
        return this;
    }

    public FormInstance createNewConfigurationForm() {
        // Each call generates new field ids; the copies field defaults to 1.0, and the printer
        // field offers choices from the printers option of the googleDrive service.
        return new FormInstance()
                .field(new FormInstanceField()
                        .id(new ObjectId().toString())
                        .key(KEY_PRINTER)
                        .name("Printer")
                        .type(new DynamicChoiceType()
                                .optionsKey(KEY_PRINTERS_OPTION)
                                .serviceKey("googleDrive")))
                .field(new FormInstanceField().id(new ObjectId().toString())
                        .key(KEY_COPIES)
                        .name("Number of copies")
                        .type(NumberType.INSTANCE)
                        .value(1.0));
    }

    // Convenience //////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public GoogleCloudPrint id(String id) {
        super.id(id);
        return this;
    }

    @Override
    public GoogleCloudPrint name(String name) {
        super.name(name);
        return this;
    }

    
    // BPMN reading and writing //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void readBpmn(BpmnReader r) {
        super.readBpmn(r);

        r.startExtensionElements();

        // read fileIds
        List<Binding<ObjectId>> fileBindings = r.readBindings("fileId");
        // Bindings read from "fileId" entries are appended to any existing list, and the list is
        // created only when there is at least one binding.
        if (fileBindings != null) {
            for (Binding fileId : fileBindings) {
                if (this.fileIds == null) {
                    this.fileIds = new ArrayList<>();
                }
                this.fileIds.add(fileId);
            }
        }

        // read configuration values
        Map<String, String> config = BpmnHelper.readConfigurations(r, KEY_PRINTER, KEY_COPIES);
        // Copies are stored as a Double, matching the form default; a non-numeric text is logged
        // and skipped, leaving any earlier copy count in place.
        if (config.containsKey(KEY_COPIES)) {
            Double dCopies;
            try {
                dCopies = java.lang.Double.valueOf(config.get(KEY_COPIES));
                configuration(KEY_COPIES, dCopies);
            } catch (NumberFormatException e) {
                LOGGER.warn("Couldn't parse cloud print number of copies.", e);
            }
        }

        if (config.containsKey(KEY_PRINTER)) {
            // The printer id is stored as the raw string read from BPMN.
            configuration(KEY_PRINTER, config.get(KEY_PRINTER));
        }

        r.endExtensionElements();
    }

    @Override
    public void writeBpmn(BpmnWriter w) {
        super.writeBpmn(w);

        w.startExtensionElements();

        // write fields
        if (fileIds != null && !fileIds.isEmpty()) {
            // Written under the singular "fileId" name that readBpmn reads back; an empty list
            // writes nothing.
            w.writeBindings("fileId", fileIds);
        }

        // write account information
        BpmnHelper.writeAccountId(w, this.accountId);

        // write configuration values
        if (configuration != null) {
            // A blank printer id is not written, so after a round trip it reads back as absent.
            if (StringUtil.isNotNullOrWhitespace((String) configuration.get(KEY_PRINTER))) {
                BpmnHelper.writeConfiguration(w, KEY_PRINTER, (String) configuration.get(KEY_PRINTER));
            }

            if (configuration.containsKey(KEY_COPIES)) {
                // String.valueOf writes a stored Double such as 2.0 as "2.0", which Double.valueOf
                // in readBpmn parses back to 2.0.
                Number copies = (Number) configuration.get(KEY_COPIES);
                if (copies != null) {
                    BpmnHelper.writeConfiguration(w, KEY_COPIES, String.valueOf(copies));
                }
            }
        }

        w.endExtensionElements();
    }
}
