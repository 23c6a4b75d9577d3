/*
 * Mutable form instance that keeps an ordered list of fields, created empty, copied from a form
 * definition or built from a map of typed values. Lookups by id, key or name walk the list and
 * return the first match, and value() updates the field with a given id or appends a new one.
 * checkReferences with a default form replaces the list with the default form's fields, carrying
 * over values from matching old fields. checkValues then uses the keyed fields to filter and
 * normalise a submitted value map in place.
 */
package com.zenretor.product.form;

import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.types.DataType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormInstance extends AbstractForm implements Checkable {

  /**
   * Stays null until a form with fields, a non-empty data map, value() or field() adds to it;
   * callers of getFields must handle null.
   */
  protected List<FormInstanceField> fields;
  
  public FormInstance() {
  }

  public FormInstance(Form form) {
    super(form);
    if (form.getFields() != null) {
      fields = new ArrayList<>();
      for (FormField field: form.getFields()) {
        FormInstanceField formInstanceField = new FormInstanceField(field);
        fields.add(formInstanceField);
      }
    }
  }

  
  /** generates a form instance from the data map */
  public FormInstance(Map<String,TypedValue> data) {
    if (data != null) {
      // Entries whose TypedValue is null are skipped, and field order follows the map's key
      // iteration order.
      for (String fieldId: data.keySet()) {
        TypedValue fieldValue = data.get(fieldId);
        if (fieldValue != null) {
          field(new FormInstanceField()
            .id(fieldId)
            .value(fieldValue.getValue()));
        }
      }
    }
  }

  public List<FormInstanceField> getFields() {
    return fields;
  }

  public void setFields(List<FormInstanceField> fields) {
    this.fields = fields;
  }
  
  public FormInstance value(String fieldId, Object value) {
    value(fieldId, value, null, null, null);
    return this;
  }

  public FormInstance value(String fieldId, Object value, DataType type) {
    value(fieldId, value, type, null, null);
    return this;
  }


  public FormInstance value(String fieldId, Object value, DataType type, VariableInformation variableInformation) {
   return value(fieldId, value, type, variableInformation.getName(), variableInformation.getDescription());
  }

  /**
   * An existing field with this id has value, type, name and description all overwritten, so
   * value("a", 5) also clears a type set earlier to null; with no match the new field goes at the
   * end of the list.
   */
  public FormInstance value(String fieldId, Object value, DataType type, String name, String description) {
    if (fields != null) {
      for (FormInstanceField field: fields) {
        if (fieldId.equals(field.id)) {
          field.setValue(value);
          field.setType(type);
          field.setName(name);
          field.setDescription(description);
          return this;
        }
      }
    }
    if (fields == null) {
      fields = new ArrayList<>();
    }
    FormInstanceField field = new FormInstanceField()
      .id(fieldId)
      .value(value)
      .type(type);
    field.setName(name);
    field.description(description);
    fields.add(field);
    return this;
    
  }

  public FormInstanceField getField(String fieldId) {
    if (fieldId == null) {
      return null;
    }
    if (fields!=null) {
      // field() appends without checking ids, so duplicates can exist; only the first is returned.
      for (FormInstanceField field: fields) {
        if (fieldId.equals(field.getId())) {
          return field;
        }
      }
    }
    return null;
  }
  
  public FormInstanceField getFieldByKey(String key) {
    if (key == null) {
      return null;
    }
    if (fields!=null) {
      for (FormInstanceField field: fields) {
        if (key.equals(field.getKey())) {
          return field;
        }
      }
    }
    return null;
  }
  
  public FormInstanceField getFieldByName(String name) {
    if (name == null) {
      return null;
    }
    if (fields!=null) {
      for (FormInstanceField field: fields) {
        if (name.equals(field.getName())) {
          return field;
        }
      }
    }
    return null;
  }
  
  public FormInstance field(FormInstanceField field) {
    if (fields==null) {
      fields = new ArrayList<>();
    }
    fields.add(field);
    return this;
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    if (fields != null) {
      for (FormInstanceField field: fields) {
        field.checkReferences(ctx);
      }
    }
  }

  /**
   * Rebuilds the fields of this form from the fields of the given default form,
   * keeping the name, description and value of matching existing fields.
   */
  public void checkReferences(WorkflowReferenceContext ctx, FormInstance defaultForm) {
    // The default form's own field objects are modified and placed in this form, so both instances
    // share them afterwards.
    if (defaultForm != null && defaultForm.getFields() != null) {
      List<FormInstanceField> update = new ArrayList<>();
      for (FormInstanceField field: defaultForm.getFields()) {
        FormInstanceField existing = null;
        // Matching tries the key first and falls back to the name; old fields matching neither are
        // dropped.
        if (field.getKey()!=null) {
          existing = getFieldByKey(field.getKey());
        }
        if (existing == null && field.name != null) {
          existing = getFieldByName(field.name);
        }
        if (existing != null) {
          if (existing.name != null) {
            field.name = existing.name;
          }
          if (existing.description != null) {
            field.description = existing.description;
          }
          // Only non-null old values win: with an old field of key k1 holding 5, the default field
          // k1 takes 5, but a null old value keeps the default's value.
          if (existing.value != null) {
            field.value = existing.value;
          }
        }
        field.checkReferences(ctx);
        update.add(field);
      }
      // Make sure the fields are set in the order of the default form.
      fields = update;
    } else {
      checkReferences(ctx);
    }
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  public Map<String, Object> checkValues(WorkflowReferenceContext ctx, Map<String,Object> values) {
    // The caller's map is changed in place.
    if (values!=null) {
      if (fields==null) {
        // With no fields the map is left untouched but null is returned.
        return null;
      }
      // Copy of the submitted keys; those still present after the loop belong to no keyed field
      // and are removed. With values {k1:1, x:2} and one field keyed k1, x is removed and k1 holds
      // the checked value.
      Set<String> keys = new HashSet<>(values.keySet());
      for (FormInstanceField field: fields) {
        if (field.getKey() != null) {
          keys.remove(field.getKey());
          Object value = values.get(field.getKey());
          value = field.checkValue(ctx, value);
          // A null result from the field's check removes the key instead of storing null.
          if (value == null) {
            values.remove(field.getKey());
          } else {
            values.put(field.getKey(), value);
          }
        }
      }
      for (String key: keys) {
        values.remove(key);
      }
    }
    // An empty result is reported as null, the same as a null input.
    return values!=null && !values.isEmpty() ? values : null;
  }
}
