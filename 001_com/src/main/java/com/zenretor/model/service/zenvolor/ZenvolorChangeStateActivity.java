/*
 * Describes a workflow service task that sets the state of a Zenvolor model. It holds the account
 * to use and a configuration map; the only entry read or written here is the chosen state under
 * "state". checkReferences resolves the account and validates the configuration against a form
 * with one dynamic choice field. readBpmn and writeBpmn carry the state in extension elements. The
 * input keys name the model, revision and resource values.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.bpmn.BpmnHelper;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.product.types.DynamicChoiceType;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Activity;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service task that sets the state of a Zenvolor model; the selected state lives in configuration
 * under "state".
 */
@TypeName(ZenvolorChangeStateActivity.KEY)
@BpmnElement("serviceTask")
@BpmnTypeAttribute(attribute = "type", value = ZenvolorChangeStateActivity.KEY)
public class ZenvolorChangeStateActivity extends Activity implements FeatureComponent, Checkable {

  private static final Logger log = LoggerFactory.getLogger(ZenvolorChangeStateActivity.class);

  public static final String KEY = "changeState";

  public static final String INPUTKEY_MODEL_ID = "zenvolorModelId";
  public static final String INPUTKEY_REVISION_ID = "zenvolorRevisionId";

  public static final String INPUTKEY_RESOURCE_ID = "zenvolorResourceId";
  public static final String INPUTKEY_RESOURCE_TYPE = "zenvolorResourceType";

  public static final String STATE_FIELD_KEY = "state";
  public static final String STATES_OPTIONS_KEY = "states";


  /**
   * Replaced by checkReferences with whatever the reference context returns for it.
   */
  protected ObjectId accountId;
  protected Map<String, Object> configuration;

  public ZenvolorChangeStateActivity() {
  }

  public Map<String,Object> getConfiguration() {
    return configuration;
  }
  /**
   * Null-safe: returns null when no configuration map exists yet or when the key is absent.
   */
  public Object getConfiguration(String key) {
    return configuration!=null ? configuration.get(key) : null;
  }
  public void setConfiguration(Map<String,Object> configuration) {
    this.configuration = configuration;
  }
  /**
   * The map is created lazily, so a freshly built activity has a null configuration until its
   * first entry. A repeated key overwrites the earlier value.
   */
  public ZenvolorChangeStateActivity configuration(String key, Object value) {
    if (configuration==null) {
      configuration = new HashMap<>();
    }
    configuration.put(key, value);
    return this;
  }

  public ObjectId getAccountId() {
    return accountId;
  }

  public void setAccountId(ObjectId accountId) {
    this.accountId = accountId;
  }

  public ZenvolorChangeStateActivity accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }

  @Override
  public ZenvolorChangeStateActivity id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public ZenvolorChangeStateActivity name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public ZenvolorChangeStateActivity inputExpression(String key, String expression) {
    super.inputExpression(key, expression);
    return this;
  }

  public static String getActivityName() {
    return I18nUtil.i18n("Set model state");
  }

  @Override
  public String getFeature() {
    return "Service.Zenvolor";
  }

  public String getServiceKey() {
    return "zenvolor";
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Both fields are replaced by the values the context and the form return, rather than kept as
    // loaded.
    accountId = ctx.checkAccount(accountId);
    if (configuration != null) {
      // The validation form comes from createNewConfigurationForm, so the allowed configuration is
      // defined in one place.
      FormInstance defaultConfig = createNewConfigurationForm();
      configuration = defaultConfig.checkValues(ctx, configuration);
    }
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  public FormInstance createNewConfigurationForm() {
    // Each call gives the field a new ObjectId, so two forms differ in field id while the key
    // "state" stays fixed. The choices are loaded under the options key "states" for the
    // "zenvolor" service, the same name under which the account patches its states list.
    return new FormInstance()
            .field(new FormInstanceField()
                    .id(new ObjectId().toString())
                    .key(STATE_FIELD_KEY)
                    .name(I18nUtil.i18n("Model state"))
                    .type(new DynamicChoiceType()
                            .optionsKey(STATES_OPTIONS_KEY)
                            .serviceKey("zenvolor")));
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);

    r.startExtensionElements();
    // Only the "state" configuration is requested and copied. If it is missing, the configuration
    // is left untouched and may stay null.
    Map<String, String> config = BpmnHelper.readConfigurations(r, STATE_FIELD_KEY);
    if (config.containsKey(STATE_FIELD_KEY)) {
      this.configuration(STATE_FIELD_KEY, config.get(STATE_FIELD_KEY));
    }
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);

    // A null map or a blank state writes no extension elements, so reading such a task back gives
    // no state entry.
    if (this.configuration != null && StringUtil.isNotNullOrWhitespace((String) this.configuration.get(STATE_FIELD_KEY))) {
      w.startExtensionElements();
      BpmnHelper.writeConfiguration(w, STATE_FIELD_KEY, (String) this.configuration.get(STATE_FIELD_KEY));
      w.endExtensionElements();
    }
  }

}
