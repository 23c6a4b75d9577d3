/*
 * Translates values between the workflow's typed values and DMN data objects, for inputs going
 * into a decision and results coming back. The to methods read the raw value of a TypedValueImpl,
 * mostly casting it to the Java type expected for that DMN kind. The from methods unwrap a DMN
 * object into a plain Java value, Money, Date, list or map. Lists and composites recurse through
 * their element or slot DMN types, which call back into this converter. Date and time conversions
 * use the JVM default time zone.
 */
package com.zenretor.product.activities;

import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.dmn.exceptions.NoEnumValueForChoiceException;
import com.zenretor.workflow.api.model.Money;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.api.types.ChoiceType;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.ListTypeImpl;
import com.zenretor.workflow.impl.data.types.MoneyTypeImpl;
import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnAbstractExternalComposite;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnEnumeration;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.calendric.DmnDate;
import com.zenvolor.dmn.data.calendric.DmnDateTime;
import com.zenvolor.dmn.data.calendric.DmnTime;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.type.DmnCompositeType;
import com.zenvolor.dmn.data.type.DmnConverter;
import com.zenvolor.dmn.data.type.DmnEnumerationType;
import com.zenvolor.dmn.data.type.DmnNumberMetric;
import com.zenvolor.dmn.data.type.DmnType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class DmnZenretorConverter extends DmnConverter<TypedValueImpl> implements Brewable {

  TypeDescriptorStore typeDescriptorStore;

  @Override
  public void brew(Brewery brewery) {
      typeDescriptorStore = brewery.get(TypeDescriptorStore.class);
  }
  
  @Override
  public Boolean fromDmnBoolean(DmnBoolean value) {
    return value.getValue();
  }

  @Override
  public DmnBoolean toDmnBoolean(TypedValueImpl typedValue) {
    return new DmnBoolean((Boolean) typedValue.getValue());
  }

  /**
   * Returns null for a missing number. A currency metric yields Money whose amount is the double
   * value and whose currency is the metric's unit, for example 12.5 in unit EUR; any other metric
   * gives a plain Double.
   */
  public Object fromDmnNumber(DmnNumber value, DmnNumberMetric metric) {
    if (value.getValue() == null) {
      return null; 
    }
    
    if (metric.isCurrency()) {
      Money money = new Money();
      money.setAmount(value.getValue().doubleValue());
      money.setCurrency(metric.getUnit());
      return money;
    }
    
    return value.getValue().doubleValue();
  }

  @Override
  public DmnNumber toDmnNumber(TypedValueImpl typedValue) {
    // Money values pass only their amount, so the currency is dropped on the way into DMN.
    if (typedValue.getType() instanceof MoneyTypeImpl) {
      return new DmnNumber(((Money) typedValue.getValue()).getAmount());
    }
    
    Number numberValue = (Number) typedValue.getValue();
    return new DmnNumber(numberValue.doubleValue());
  }

  @Override
  public String fromDmnString(DmnString value) {
    return value.getValue();
  }

  @Override
  public DmnString toDmnString(TypedValueImpl typedValue) {
    return new DmnString((String) typedValue.getValue());
  }

  /**
   * Rebuilds the local date and time only down to the minute, so 10:15:42 comes back as 10:15:00
   * in the default zone.
   */
  @Override
  public Date fromDmnDateTime(DmnDateTime value) {
    if (value.getValue() == null) {
      return null; 
    }
    
    DateTime joda = value.asJodaDateTime();
    return new LocalDateTime(joda.getYear(), 
                             joda.getMonthOfYear(), 
                             joda.getDayOfMonth(), 
                             joda.getHourOfDay(), 
                             joda.getMinuteOfHour()).toDate();
  }

  /**
   * Expects a Joda LocalDateTime and places it in the default time zone.
   */
  @Override
  public DmnDateTime toDmnDateTime(TypedValueImpl typedValue) {
    LocalDateTime dateTimeValue = (LocalDateTime) typedValue.getValue();
    return new DmnDateTime(dateTimeValue.toDateTime(DateTimeZone.getDefault()));
  }

  /**
   * Keeps only year, month and day, giving midnight of that day in the default zone.
   */
  @Override
  public Date fromDmnDate(DmnDate value) {
    if (value.getValue() == null) {
      return null; 
    }
    
    DateTime joda = value.asJodaDateTime();
    return new LocalDate(joda.getYear(), 
                         joda.getMonthOfYear(), 
                         joda.getDayOfMonth()).toDate();
  }

  /**
   * Expects a LocalDateTime, the same as toDmnDateTime.
   */
  @Override
  public DmnDate toDmnDate(TypedValueImpl typedValue) {
    LocalDateTime dateTimeValue = (LocalDateTime) typedValue.getValue();
    return new DmnDate(dateTimeValue.toDateTime(DateTimeZone.getDefault()));
  }

  /**
   * Keeps hour, minute and second and pins them to the first of January of year 1, so only the
   * time of day carries meaning.
   */
  @Override
  public Date fromDmnTime(DmnTime value) {
    if (value.getValue() == null) {
      return null; 
    }
    
    DateTime joda = value.asJodaDateTime();
    return new LocalDateTime(1, 
                             1, 
                             1, 
                             joda.getHourOfDay(), 
                             joda.getMinuteOfHour(), 
                             joda.getSecondOfMinute()).toDate();
  }

  @Override
  public DmnTime toDmnTime(TypedValueImpl typedValue) {
    LocalDateTime dateTimeValue = (LocalDateTime) typedValue.getValue();
    return new DmnTime(dateTimeValue.toDateTime(DateTimeZone.getDefault()));
  }

  public Object fromDmnEnumeration(DmnEnumeration value) {
    return value.getValue();
  }

@Override
	public DmnEnumeration toDmnEnumeration(TypedValueImpl typedValue,DmnEnumerationType dmnEnumerationType)
			throws NoEnumValueForChoiceException {
	// The stored value is a choice option id. Matching it against the options of the choice type
	// finds the option name, which is then resolved in the DMN enumeration. An id with no matching
	// option yields an empty DmnEnumeration instead of an error.
	String givenEnumId = String.valueOf(typedValue.getValue());
	ChoiceType type = (ChoiceType) typedValue.getType().getDataType();
	Optional<ChoiceOption> choiceOption = type.getOptions()
			.stream()
			.filter(x -> x.getId().equals(givenEnumId))
			.findFirst();
	if (choiceOption.isPresent()) {
		return buildDmnEnumerationByNameThrowing(choiceOption.get().getName(), dmnEnumerationType);
	}
	return new DmnEnumeration();
  }
  
  private DmnEnumeration buildDmnEnumerationByNameThrowing(String enumName, DmnEnumerationType dmnEnumerationType) throws NoEnumValueForChoiceException {
	// A null id, or any exception while resolving the name, becomes NoEnumValueForChoiceException,
	// which the rule task turns into an error event.
	try {
		String enumId = dmnEnumerationType.resolveId(enumName);
		if (enumId == null) {
			throw new NoEnumValueForChoiceException();
		}
		return new DmnEnumeration(enumId, enumName);
	} catch (Exception e) {
		throw new NoEnumValueForChoiceException();
	}
  }
  
@Override
  public List<Object> fromDmnList(DmnList value, DmnType elementType) {
    return value.asList().stream().map(dmnObject -> elementType.fromDmn(this, dmnObject)).collect(Collectors.toList());
  }
  
  @Override
  public DmnList toDmnList(TypedValueImpl values, DmnType dmnElementType) {
    List<DmnObject> toBeConverted = new ArrayList<>();
    ListTypeImpl listType = (ListTypeImpl) values.getType();
    DataTypeImpl elementType = listType.elementType;
    // Null elements are skipped, so [1, null, 3] becomes a DMN list of two entries; each element
    // is wrapped with the list's element type before conversion.
    for (Object value : (List<Object>) values.getValue()) {
      if (value != null) {
        DmnObject result = dmnElementType.toDmn(this, new TypedValueImpl(elementType, value)); 
        toBeConverted.add(result);
      }
    }
    return new DmnList(toBeConverted);
  }

  @Override
  public DmnComposite toDmnComposite(TypedValueImpl typedValue,DmnCompositeType dmnCompositeType) {
    // Slots are not converted here; the returned wrapper resolves each slot on demand.
    return new DmnZenretorComposite(typedValue, dmnCompositeType);
  }

  @SuppressWarnings({"unchecked"})
  public Object fromDmnComposite(DmnComposite value,DmnCompositeType dmnCompositeType) {
    // A null composite gives null. Otherwise the result is a HashMap keyed by the DMN type's slot
    // keys, with each value converted through that slot's DMN type.
    Object zenretorValue = null;
    if (value != null) {
      zenretorValue = new HashMap<String, Object>();
      Collection<String> fieldIds = dmnCompositeType.slotKeys();
      for (String fieldId : fieldIds) {
        DmnObject fieldValue = value.resolveFully(fieldId);
        DmnType fieldDmnType = dmnCompositeType.resolve(fieldId);
        Object zenretorFieldValue = fieldDmnType.fromDmn(this, fieldValue);
        ((HashMap<String, Object>) zenretorValue).put(fieldId, zenretorFieldValue);
      }
    }
    return zenretorValue;
  }
  
  
  /**
   * Exposes a workflow composite value to DMN, converting one slot at a time when DMN asks for it.
   */
  public class DmnZenretorComposite extends DmnAbstractExternalComposite {

    private TypedValueImpl typedComposite;
    
    public DmnZenretorComposite(TypedValueImpl typedComposite,DmnCompositeType dmnType) {
      super(dmnType);
      this.typedComposite = typedComposite;
    }
    
    protected DmnObject resolveOrNull(String idOrName) {
      DataTypeImpl<DataType> compositeType = typedComposite.getType();
      DmnType dmnSlotType = getDmnType().resolve(idOrName);
      Object compositeObject = typedComposite.getValue();
      // The slot is read by id or name from the composite value through its workflow data type. It
      // is then converted with the slot's DMN type, using the enclosing converter.
      TypedValueImpl typedSlotValue = compositeType.dereference(compositeObject, 
                                                                idOrName, 
                                                                null);
      return dmnSlotType.toDmn(DmnZenretorConverter.this, typedSlotValue);
    }

    protected Map<String, DmnObject> getAllSlotValues() {
      return null;
    }
  }
  
}
