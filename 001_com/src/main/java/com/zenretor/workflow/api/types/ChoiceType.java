package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One of a fixed list of options; values are option ids.
 */
@TypeName("choice")
public class ChoiceType extends DataType {

  protected List<ChoiceOption> options;

  public List<ChoiceOption> getOptions() {
    return options;
  }

  public void setOptions(List<ChoiceOption> options) {
    this.options = options;
  }

  public ChoiceType option(ChoiceOption option) {
    if (options == null) {
      options = new ArrayList<>();
    }
    options.add(option);
    return this;
  }

  /** Adds an option whose id and name are both the given text. */
  public ChoiceType option(String option) {
    return option(new ChoiceOption().id(option).name(option));
  }

  /** Returns the name of the option with the given id, or null if there is no such option. */
  public String getOptionNameById(String id) {
    if (options != null && id != null) {
      for (ChoiceOption option : options) {
        if (id.equals(option.getId())) {
          return option.getName();
        }
      }
    }
    return null;
  }

  @Override
  public Type getValueType() {
    return String.class;
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    for (XmlElement optionXml : r.readElementsZenretor("option")) {
      r.startElement(optionXml);
      option(new ChoiceOption()
        .id(r.readStringAttributeZenretor("id"))
        .name(r.readStringAttributeZenretor("name")));
      r.endElement();
    }
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    if (options != null && !options.isEmpty()) {
      w.startExtensionElements();
      for (ChoiceOption option : options) {
        w.startElementZenretor("option");
        w.writeStringAttributeZenretor("id", option.getId());
        w.writeStringAttributeZenretor("name", option.getName());
        w.endElement();
      }
      w.endExtensionElements();
    }
  }
}
