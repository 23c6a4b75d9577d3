/*
 * Holds the settings of one workflow activity descriptor that is stored with its own ObjectId: a
 * list of target URLs, an API key, a form and form instance, and a soft-delete flag, on top of the
 * fields it inherits. Each property has a getter, a setter and a fluent method that returns this.
 * The overridden fluent methods call the parent's version and then return this as the subclass
 * type. Because of that, a chain such as name(...).apiKey(...) can still reach the subclass
 * setters after calling an inherited one.
 */
package com.zenretor.product.descriptors;

import com.zenretor.product.common.Identifiable;
import com.zenretor.product.form.Form;
import com.zenretor.product.form.FormInstance;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.activity.InputDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;

@TypeName("zapierActivityDescriptor")
public class ZapierActivityDescriptor extends ActivityDescriptor implements Identifiable {

  /**
   * May be null until the first getTargetUrls or addTargetUrl call creates it; setTargetUrls and
   * targetUrls can set it back to null.
   */
  protected List<String> targetUrls;
  private ObjectId id;
  private String apiKey;
  private Form form;
  private FormInstance formInstance;
  /**
   * A Boolean, so it can be unset; isDeleted reads null as false.
   */
  private Boolean deleted;
  
  /**
   * getter & setter & builder
   */
  public List<String> getTargetUrls() {
    // Creates the list on first read so callers never get null; the field itself is returned, so
    // adding to the result changes this descriptor.
    if (targetUrls == null) {
      targetUrls = new ArrayList<>();
    }
    return targetUrls;
  }

  public void setTargetUrls(List<String> targetUrls) {
    this.targetUrls = targetUrls;
  }

  /**
   * Appends to the stored list, creating it first if needed.
   */
  public ZapierActivityDescriptor addTargetUrl(String targetUrl) {
    if (targetUrls == null) {
      targetUrls = new ArrayList<>();
    }
    targetUrls.add(targetUrl);
    return this;
  }

  /**
   * Replaces the whole list instead of appending to it; the given list is stored as it is.
   */
  public ZapierActivityDescriptor targetUrls(List<String> targetUrlList) {
    this.targetUrls = targetUrlList;
    return this;
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public ZapierActivityDescriptor id(ObjectId id) {
    this.id = id;
    return this;
  }

  /**
   * No separate field backs the zap name; it reads the inherited name, so zapName(...) and
   * name(...) write the same value.
   */
  public String getZapName() {
    return name;
  }

  public void setZapName(String name) {
    this.name = name;
  }

  public ZapierActivityDescriptor zapName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public ZapierActivityDescriptor organizationId(ObjectId organizationId) {
    // Writes the inherited field and returns this typed as the subclass, so a chain can go on with
    // the subclass methods.
    super.organizationId = organizationId;
    return this;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public ZapierActivityDescriptor apiKey(String apiKey) {
    this.apiKey = apiKey;
    return this;
  }

  public Form getForm() {
    return form;
  }

  public void setForm(Form form) {
    this.form = form;
  }

  public ZapierActivityDescriptor form(Form form) {
    this.form = form;
    return this;
  }
  
  /**
   * Assigns a new empty list instead of clearing the current one, so a list object already held
   * elsewhere keeps its entries.
   */
  public void purgeInputDescriptors() {
    this.inputDescriptors = new ArrayList<InputDescriptor>();
  }
  
  /**
   * setDeleted(null) makes this return false.
   */
  public Boolean isDeleted() {
    if (deleted == null) {
      return false;
    }
    return deleted;
  }
  
  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }
  
  public ZapierActivityDescriptor deleted(Boolean deleted) {
    this.deleted = deleted;
    return this;
  }

  public FormInstance getFormInstance() {
    return formInstance;
  }

  public void setFormInstance(FormInstance formInstance) {
    this.formInstance = formInstance;
  }

  public ZapierActivityDescriptor formInstance(FormInstance formInstance) {
    this.formInstance = formInstance;
    return this;
  }

  /**
   * Delegates to the parent and only narrows the return type; the overrides below follow the same
   * pattern.
   */
  @Override
  public ZapierActivityDescriptor inputDescriptors(Collection<InputDescriptor> inputDescriptors) {
    super.inputDescriptors(inputDescriptors);
    return this;
  }
  
  @Override
  public ZapierActivityDescriptor feature(String feature) {
    super.feature(feature);
    return this;
  }
  
  @Override
  public ZapierActivityDescriptor mixin(String mixin) {
    super.mixin(mixin);
    return this;
  }
  
  @Override 
  public ZapierActivityDescriptor description(String description) {
    super.description(description);
    return this;
  }
  
  @Override
  public ZapierActivityDescriptor icon(String icon) {
    super.icon(icon);
    return this;
  }
  
  @Override
  public ZapierActivityDescriptor name(String name) {
    super.name(name);
    return this;
  }
  
  @Override
  public ZapierActivityDescriptor key(String key) {
    super.key(key);
    return this;
  }
  
  @Override
  public ZapierActivityDescriptor descriptorId(String descriptorId) {
    super.descriptorId(descriptorId);
    return this;
  }
  
}
