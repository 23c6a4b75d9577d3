package com.zenretor.workflow.impl.data.types;

import com.zenretor.workflow.api.types.ChoiceType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.template.Hints;

/**
 * Values are option ids of the choice type; as text they show the option's name.
 */
public class ChoiceTypeImpl extends AbstractDataType<ChoiceType> {

  public ChoiceTypeImpl(ChoiceType choiceType) {
    super(choiceType);
  }

  @Override
  public String validateInternalValue(Object value) {
    if (value == null) {
      return null;
    }
    if (!(value instanceof String) || type.getOptionNameById((String) value) == null) {
      return "Invalid value '" + value + "'. Expected one of the option ids";
    }
    return null;
  }

  /** The name of the option, or the value itself when no option has it as id. */
  @Override
  public String convertInternalToText(Object value, Hints hints) {
    String optionName = value instanceof String ? type.getOptionNameById((String) value) : null;
    return optionName != null ? optionName : super.convertInternalToText(value, hints);
  }

  @Override
  public boolean isStatic() {
    return true;
  }
}
