/*
 * Builds a Jackson-serializable field description for Zapier from a workflow InputDescriptor. The
 * constructor copies the name, description, key and required flag, then buildFieldType unwraps a
 * list type, collects choice option names and maps the remaining data type to a Zapier type
 * string. Setters return this so they can chain, and unknown JSON properties are ignored when
 * reading.
 */
package com.zenretor.controllers.model;

import com.zenretor.product.types.EmailType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.product.types.UserType;
import com.zenretor.workflow.api.types.BooleanType;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.api.types.ChoiceType;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.LinkType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ZapierField {

  /**
   * Serialized as help_text and filled from the input's description.
   */
  @JsonProperty("help_text")
  private String helpText;
  private String type;
  private String label;
  private String key;
  private Boolean required;
  /**
   * Stays null unless the input type is a ListType, in which case it is true.
   */
  private Boolean list;
  private List<String> choices;
  /**
   * Extra entries that the any-getter writes as top-level JSON properties next to the named ones.
   */
  private Map<String, Object> properties;

  public ZapierField(InputDescriptor input) {
    this.properties = new HashMap<>();
    this.setLabel(input.getName());
    this.setHelpText(input.getDescription());
    this.setKey(input.getKey());
    // A null required flag becomes false, so required is never null after construction.
    this.setRequired(Boolean.TRUE.equals(input.getRequired()));
    buildFieldType(input.getType());
  }

  public List<String> getChoices() {
    return choices;
  }

  public ZapierField setChoices(List<String> choices) {
    this.choices = choices;
    return this;
  }

  public Boolean getList() {
    return list;
  }

  public ZapierField setList(Boolean list) {
    this.list = list;
    return this;
  }

  public String getHelpText() {
    return helpText;
  }

  public ZapierField setHelpText(String helpText) {
    this.helpText = helpText;
    return this;
  }

  public String getType() {
    return type;
  }

  public ZapierField setType(String type) {
    this.type = type;
    return this;
  }

  public Boolean getRequired() {
    return required;
  }

  public ZapierField setRequired(Boolean required) {
    this.required = required;
    return this;
  }

  public String getLabel() {
    return label;
  }

  public ZapierField setLabel(String label) {
    this.label = label;
    return this;
  }

  public String getKey() {
    return key;
  }

  public ZapierField setKey(String key) {
    this.key = key;
    return this;
  }

  @JsonAnyGetter
  public Map<String, Object> getProperties() {
    return properties;
  }

  @JsonAnySetter
  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }

  /**
   * The list is unwrapped before the choice check, so a list of choices gets both list=true and
   * choices; for example, a ListType of NumberType yields list=true and type decimal.
   */
  private void buildFieldType(DataType type) {
    if (isListType(type)) type = handleListType(type);
    if (isChoiceType(type)) handleChoiceType((ChoiceType) type);
    setType(mapType(type));
  }

  private DataType handleListType(DataType type) {
    setList(true);
    type = ((ListType) type).getElementType();
    return type;
  }

  private void handleChoiceType(ChoiceType type) {
    List<ChoiceOption> options = type.getOptions();
    // Without options, choices stays null.
    if (options != null) {
      setChoices(options.stream().map(o -> o.getName()).collect(Collectors.toList()));
    }
  }

  private boolean isChoiceType(DataType type) {
    return type instanceof ChoiceType;
  }

  /**
   * Multi-line text maps to text and single-line text to unicode; money and number both map to
   * decimal, boolean to bool and date to datetime, and anything else ends in unicode.
   */
  private String mapType(DataType type) {
    if (type instanceof TextType) {
      if (((TextType)type).isMultiLine()){
        return "text";
      }
      return "unicode";
    }
    if (type instanceof BooleanType) return "bool";
    if (type instanceof DateType) return "datetime";
    if (type instanceof MoneyType) return "decimal";
    if (type instanceof NumberType) return "decimal";
    if (type instanceof UserIdType || type instanceof UserType) return "unicode";
    if (type instanceof EmailType) return "unicode";
    if (type instanceof LinkType) return "unicode";

    return "unicode";
  }

  private boolean isListType(DataType type) {
    if(type instanceof ListType) return true;
    return false;
  }
}
