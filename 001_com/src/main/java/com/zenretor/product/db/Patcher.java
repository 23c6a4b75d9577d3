/*
 * Builds a partial-update Patch by comparing an original model object with an update object, field
 * by field. A subclass registers fields with the protected helpers before calling patch; each
 * helper adds a FieldPatcher and usually records the name in editFields. patch asks the subclass
 * for an empty Patch through createPatch, then runs every FieldPatcher in registration order. Each
 * one acts only when the update JSON contains its key: it records a set or an unset, copies the
 * new value onto the original object through reflection, and may also update a derived field.
 */
package com.zenretor.product.db;

import com.zenretor.rest.PatchUpdate;
import com.zenretor.workflow.impl.util.Reflection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;

public abstract class Patcher {
  
  /**
   * Field patchers, run in the order they were registered.
   */
  protected List<FieldPatcher> fieldUpdaters = new ArrayList<FieldPatcher>();
  /**
   * Names that isEditField reports; arrayObjectId and objectId(name, false) leave their field out.
   */
  protected Set<String> editFields = new HashSet<>(); 

  protected void booleanField(String fieldName) {
    fieldUpdaters.add(new BooleanFieldUpdater(fieldName));
    saveEditField(fieldName, true);
  }
  
  protected void date(String fieldName) {
    date(fieldName, null);
  }
  
  protected void date(String fieldName, DerivedFieldPatcher derivedPatcher) {
    fieldUpdaters.add(new DateFieldUpdater(fieldName, derivedPatcher));
    saveEditField(fieldName, true);
  }

  protected void numberLong(String fieldName) {
    numberLong(fieldName, null);
  }
  
  protected void numberLong(String fieldName, DerivedFieldPatcher derivedPatcher) {
    fieldUpdaters.add(new NumberFieldUpdater(fieldName, derivedPatcher));
    saveEditField(fieldName, true);
  }
  
  protected void objectId(String fieldName) {
    // Object-id fields count as edit fields unless the two-argument form says otherwise.
    objectId(fieldName, true);
  }

  protected void objectId(String fieldName, boolean isEditField) {
    fieldUpdaters.add(new ObjectIdFieldUpdater(fieldName));
    saveEditField(fieldName, isEditField);
  }
  
  protected void arrayObjectId(String fieldName) {
    fieldUpdaters.add(new ArrayObjectIdFieldUpdater(fieldName));
  }

  protected void string(String fieldName) {
    string(fieldName, null);
  }
  
  protected void string(String fieldName, DerivedFieldPatcher derivedPatcher) {
    fieldUpdaters.add(new StringFieldUpdater(fieldName, derivedPatcher));
    saveEditField(fieldName, true);
  }
  
  /**
   * The returned patcher has no source yet; passing it to date, numberLong or string makes that
   * FieldPatcher set its sourceFieldName.
   */
  protected DerivedFieldPatcher derivedFlag(String derivedFieldName) {
    return new DerivedFlagPatcher(derivedFieldName);
  }
  
  protected DerivedFieldPatcher derivedLowerCaseString(String derivedFieldName) {
    return new DerivedLowerCaseString(derivedFieldName);
  }

  protected void saveEditField(String fieldName, boolean isEditField) {
    if (isEditField) {
      editFields.add(fieldName);
    }
  }
  
  protected abstract Patch createPatch(Object originalModelObject);

  public Patch patch(Object originalModelObject, PatchUpdate<?> patchUpdate) {
    return patch(originalModelObject, patchUpdate.updates, patchUpdate.jsonUpdates);
  }
  
  /**
   * Besides building the Patch, this mutates originalModelObject, so afterwards it holds the
   * updated values.
   */
  public Patch patch(Object originalModelObject, Object updateModelObject, Map<String,Object> updateJson) {
    Patch patch = createPatch(originalModelObject);
    for (FieldPatcher fieldPatcher: fieldUpdaters) {
      fieldPatcher.patch(patch, originalModelObject, updateModelObject, updateJson);
    }
    return patch;
  }
  
  public boolean isEditField(String fieldName) {
    if (fieldName != null) {
      return editFields.contains(fieldName); 
    }
    return false;
  }
  
  protected abstract class DerivedFieldPatcher {
    String derivedFieldName;
    String sourceFieldName;
    
    public DerivedFieldPatcher(String derivedFieldName) {
      this.derivedFieldName = derivedFieldName;
    }
    
    /**
     * Reads the source from the update object, not from the JSON map.
     */
    protected Object getSourceModelValue(Object update) {
      return Reflection.invokeGetter(update, sourceFieldName);
    }
    
    public void patch(Patch patch, Object originalModelObject, Object updateModelObject, Map<String, Object> updateJson) {
      Object value = getSourceModelValue(updateModelObject);
      Object derivedValue = getDerivedValue(value);
      // The derived value is recorded as a plain update even when it is null, not through the
      // three-argument form.
      patch.addUpdate(derivedValue, derivedFieldName);
      Reflection.invokeSetter(originalModelObject, derivedFieldName, derivedValue);
    }
    
    protected abstract Object getDerivedValue(Object sourceValue);
  }
  
  class DerivedFlagPatcher extends DerivedFieldPatcher {
    public DerivedFlagPatcher(String derivedFieldName) {
      super(derivedFieldName);
    }

    @Override
    protected Object getDerivedValue(Object sourceValue) {
      // For example, a source of "x" yields true, and a null source yields null.
      return sourceValue != null ? true : null;
    }
  }
  
  class DerivedLowerCaseString extends DerivedFieldPatcher {
    public DerivedLowerCaseString(String derivedFieldName) {
      super(derivedFieldName);
    }
    
    public Object getDerivedValue(Object sourceValue) {
      // The cast means a non-String source throws ClassCastException; "Hello" becomes "hello".
      return sourceValue != null ? ((String)sourceValue).toLowerCase() : null;
    }
  }

  protected class FieldPatcher {
    String fieldName;
    DerivedFieldPatcher derivedPatcher;
    
    public FieldPatcher(String fieldName) {
      this(fieldName, null);
    }

    /**
     * Links the derived patcher to this field; if one derived patcher is given to two fields, it
     * reads whichever field was registered last.
     */
    public FieldPatcher(String fieldName, DerivedFieldPatcher derivedPatcher) {
      this.fieldName = fieldName;
      this.derivedPatcher = derivedPatcher;
      if (derivedPatcher != null) {
        derivedPatcher.sourceFieldName = fieldName;
      }
    }
    
    public void patch(Patch patch, Object originalModelObject, Object updateModelObject, Map<String,Object> updateJson) {
      // Fields whose key is absent from the JSON are skipped, so the original's value and the
      // Patch stay untouched.
      if (updateJson.containsKey(fieldName)) {
        Object originalValue = Reflection.invokeGetter(originalModelObject, fieldName);
        Object modelValue = getModelValue(updateModelObject, updateJson);
        boolean updated = false;
        // Example: original "a" and update "b" record "b" under the field name; equal values, or
        // null on both sides, record nothing.
        if ((modelValue != null && !modelValue.equals(originalValue))) {
          Object dbValue = toDbValue(modelValue);
          patch.addUpdate(dbValue, fieldName);
          updated = true;
        } else if ((modelValue == null && originalValue != null) && updateJson.containsKey(fieldName)) {
          patch.addUpdate(null, null, fieldName);
          updated = true;
        }
        if (updated) {
          if (derivedPatcher != null) {
            // Runs only after a real change, so the derived field is recomputed from the same
            // update object.
            derivedPatcher.patch(patch, originalModelObject, updateModelObject, updateJson);
          }
          // Stores the model value rather than dbValue, so the original keeps its internal type,
          // such as a LocalDateTime.
          Reflection.invokeSetter(originalModelObject, fieldName, modelValue);
        }
      }
    }
    
    protected Object getModelValue(Object update, Map<String, Object> updateJson) {
      return Reflection.invokeGetter(update, fieldName);
    }
    
    /**
     * Hook for subclasses to convert a non-null value into its stored form; the default passes the
     * value through unchanged.
     */
    protected Object toDbValue(Object internalValue) {
      return internalValue;
    }
  }
  
  class BooleanFieldUpdater extends FieldPatcher {
    public BooleanFieldUpdater(String fieldName) {
      super(fieldName);
    }
  }
  
  class DateFieldUpdater extends FieldPatcher {
    public DateFieldUpdater(String fieldName, DerivedFieldPatcher derivedPatcher) {
      super(fieldName, derivedPatcher);
    }
    
    @Override
    protected Object toDbValue(Object internalValue) {
      // Converts a Joda LocalDateTime into a java.util.Date for storage; it is reached only with a
      // non-null value.
      return ((LocalDateTime) internalValue).toDate();
    }
  }

  class NumberFieldUpdater extends FieldPatcher {
    public NumberFieldUpdater(String fieldName, DerivedFieldPatcher derivedPatcher) {
      super(fieldName, derivedPatcher);
    }
  }
  
  class ObjectIdFieldUpdater extends FieldPatcher {
    public ObjectIdFieldUpdater(String fieldName) {
      super(fieldName);
    }
  }

  class StringFieldUpdater extends FieldPatcher {
    public StringFieldUpdater(String fieldName, DerivedFieldPatcher derivedPatcher) {
      super(fieldName, derivedPatcher);
    }
  }

  class ArrayObjectIdFieldUpdater extends FieldPatcher {
    public ArrayObjectIdFieldUpdater(String fieldName) {
      super(fieldName);
    }
  }
}
