/*
 * Records a field-by-field partial update of a model object. Each typed method passes two things
 * to addUpdate: the model value, and the form to store (dates become Date, objects go through the
 * mapper). A checked update acts only when the field is a key of jsonUpdates and the value differs
 * from what the original's getter returns. An accepted change is added to updatedFields and
 * recorded in the Update, as set, or as unset when the stored form is null. The model value is
 * then written back through the original's setter, so original ends up holding the patched state.
 */
package com.zenretor.product.db;

import com.zenretor.product.engine.MongoMapper;
import com.zenretor.workflow.impl.util.Reflection;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class Patch {
  private MongoMapper mapper;
  /**
   * Request keys. For checked fields, the presence of a key, not its value, decides whether the
   * field is considered, so a key mapped to null can clear a field.
   */
  private Map<String, Object> jsonUpdates;
  private Object original;
  /**
   * Every field name recorded so far, including ones added directly through addUpdate(Object,
   * String); isEmpty and hasFieldUpdate read it.
   */
  private Set<String> updatedFields;
  private Query query;
  private Update update;
  
  private Object result;
  
  public Patch(MongoMapper mapper, Map<String, Object> jsonUpdates, Object original, Query query) {
    this.mapper = mapper;
    this.jsonUpdates = jsonUpdates;
    this.original = original;
    this.query = query;
    this.update = new Update();
    this.updatedFields = new HashSet<String>();
  }
  
  public boolean hasFieldUpdate(String fieldName) {
    return updatedFields.contains(fieldName);
  }
  
  public boolean containsUpdate(String fieldName) {
    return jsonUpdates.containsKey(fieldName);
  }
  
  public Object getUpdateValue(String fieldName) {
    return jsonUpdates.get(fieldName);
  }
  
  public void objectId(ObjectId value, String fieldName) {
    addUpdate(value, value, fieldName);
  }
  
  public void booleanField(Boolean value, String fieldName) {
    addUpdate(value, value, fieldName);
  }

  /**
   * Unchecked variants skip both the key test and the comparison, so the field is always set or
   * unset and written back to original.
   */
  public void booleanFieldUnchecked(Boolean value, String fieldName) {
    addUpdate(value, value, fieldName, false);
  }
  
  public void date(LocalDateTime value, String fieldName) {
    // A null date stays null, so addUpdate turns it into an unset.
    addUpdate(value, value != null ? value.toDate() : null, fieldName);
  }
  
  public void dateUnchecked(LocalDateTime value, String fieldName) {
    addUpdate(value, value != null ? value.toDate() : null, fieldName, false);
  }
  
  public void number(Number value, String fieldName) {
    addUpdate(value, value, fieldName);
  }
  
  public void string(String value, String fieldName) {
    addUpdate(value, value, fieldName);
  }

  public void stringUnchecked(String value, String fieldName) {
    addUpdate(value, value, fieldName, false);
  }

  public void arrayObjectId(List<ObjectId> value, String fieldName) {
    addUpdate(value, value, fieldName);
  }

  public void array(List<?> value, String fieldName) {
    addUpdate(value, value, fieldName);
  }
  
  public void arrayObject(List<?> value, String fieldName) {
    // The mapper converts the list for storage, while the unconverted list goes to the original's
    // setter.
    Object dbValue = value != null ? mapper.write(value) : null;
    addUpdate(value, dbValue, fieldName);
  }
  
  public void map(Map<String, ?> value, String fieldName) {
    addUpdate(value, value, fieldName);
  }

  public void object(Object value, String fieldName) {
    Object dbValue = value != null ? mapper.write(value) : null;
    addUpdate(value, dbValue, fieldName);
  }

  private Object getPropertyValue(Map<String, Object> properties, String fieldName) {
    return properties != null ? properties.get(fieldName) : null;
  }

  /**
   * fieldName serves both as the key inside the properties map and as the update path, while
   * propertyField names the map on original.
   */
  public void propertyString(Map<String, Object> properties, String propertyField, String fieldName) {
    Object value = getPropertyValue(properties, fieldName);
    addPropertyUpdate(value, value, propertyField, fieldName);
  }

  public void propertyObject(Map<String, Object> properties, String propertyField, String fieldName) {
    Object value = getPropertyValue(properties, fieldName);
    Object dbValue = value != null ? mapper.write(value) : null; 
    addPropertyUpdate(value, dbValue, propertyField, fieldName);
  }

  protected void addUpdate(Object value, Object dbValue, String fieldName) {
    addUpdate(value, dbValue, fieldName, true);
  }
  
  /**
   * Example: original "a" and value "b" records set to the stored form and calls the setter. Value
   * null with original "a" records an unset. Equal values, or both null, record nothing. The
   * comparison uses the new value's equals.
   */
  protected void addUpdate(Object value, Object dbValue, String fieldName, boolean check) {
    if (!check) {
      addUpdate(dbValue, fieldName);
      Reflection.invokeSetter(original, fieldName, value);
    } else if (jsonUpdates.containsKey(fieldName)) {
      Object originalValue = Reflection.invokeGetter(original, fieldName);
      if ((value != null && !value.equals(originalValue))
          || (value == null && originalValue != null)) {
        addUpdate(dbValue, fieldName);
        Reflection.invokeSetter(original, fieldName, value);
      }
    }
  }
  
  protected void addPropertyUpdate(Object value, Object dbValue, String propertyField, String fieldName) {
    if (jsonUpdates.containsKey(fieldName)) {
      // An existing map is changed in place. A new HashMap is created only when the getter returns
      // null. Either way the map is passed back through the setter, and only when the value
      // changed.
      Map<String, Object> originalProps = (Map<String, Object>)Reflection.invokeGetter(original, propertyField);
      Object originalValue = originalProps != null ? originalProps.get(fieldName) : null;
      if ((value != null && !value.equals(originalValue))
          || (value == null && originalValue != null)) {
        addUpdate(dbValue, fieldName);
        if (originalProps == null) {
          originalProps = new HashMap<String, Object>();
        }
        if (value != null) {
          originalProps.put(fieldName, value);
        } else {
          originalProps.remove(fieldName);
        }
        Reflection.invokeSetter(original, propertyField, originalProps);
      }
    }
  }

  /**
   * Records the change without any check; a null stored value becomes an unset instead of a set to
   * null.
   */
  public void addUpdate(Object dbValue, String fieldName) {
    updatedFields.add(fieldName);
    if (dbValue != null) {
      update.set(fieldName, dbValue);
    } else {
      update.unset(fieldName);
    }
  }
  
  public Query getQuery() {
    return query;
  }

  public Update getUpdate() {
    return update;
  }
  
  /**
   * Read-only view, so callers cannot alter which fields count as updated.
   */
  public Set<String> getUpdatedFields() {
    return Collections.unmodifiableSet(updatedFields);
  }
  
  /**
   * True when no field changed, meaning there is nothing to write.
   */
  public boolean isEmpty() {
    return updatedFields.isEmpty();
  }

  public Object getOriginal() {
    return original;
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }
}
