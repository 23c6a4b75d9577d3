/*
 * Turns an API condition tree into a Predicate on a scope instance once, at parse time, so
 * evaluation only runs composed lambdas. The constructor fills a map from API class to a factory
 * for each built-in comparator and single binding condition. parseCondition walks And, Or and Not
 * recursively and asks createImplementation for the leaves, which then parse their bindings
 * through the WorkflowParser. At evaluation the built-in lambdas get the raw values behind the
 * typed values, normalize them and share isEqual, compareValues and contains, so equality,
 * ordering and containment agree on which values match.
 */
package com.zenretor.workflow.impl.conditions;

import com.zenretor.workflow.api.condition.And;
import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.condition.Contains;
import com.zenretor.workflow.api.condition.ContainsIgnoreCase;
import com.zenretor.workflow.api.condition.Equals;
import com.zenretor.workflow.api.condition.GreaterThan;
import com.zenretor.workflow.api.condition.GreaterThanOrEqual;
import com.zenretor.workflow.api.condition.HasNoValue;
import com.zenretor.workflow.api.condition.HasValue;
import com.zenretor.workflow.api.condition.IsFalse;
import com.zenretor.workflow.api.condition.IsTrue;
import com.zenretor.workflow.api.condition.LessThan;
import com.zenretor.workflow.api.condition.LessThanOrEqual;
import com.zenretor.workflow.api.condition.Not;
import com.zenretor.workflow.api.condition.NotContains;
import com.zenretor.workflow.api.condition.NotContainsIgnoreCase;
import com.zenretor.workflow.api.condition.NotEquals;
import com.zenretor.workflow.api.condition.Or;
import com.zenretor.workflow.api.condition.SingleBindingCondition;
import com.zenretor.workflow.api.condition.Unspecified;
import com.zenretor.workflow.api.model.Money;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Parses conditions into tests on a scope instance. And, Or and Not combine the tests of their
 * nested conditions; empty nested conditions are left out. Comparators and single binding
 * conditions get an implementation instance each: the built-in ones from this service, the others
 * from the class named like the API class plus "Impl" in the same package (e.g. IsAfterImpl).
 *
 * Built-in comparisons: numbers compare by value, also with numeric text; dates also with ISO text;
 * ids compare as text; money compares amounts in the same currency; lists are equal when their
 * elements are, and contain a value when one element equals it. A missing value is only equal to a
 * missing value and is never less or greater than anything.
 */
public class ConditionService implements WorkflowParser.ConditionParser {

  /**
   * Each supplier returns a new instance because an implementation keeps the bindings it parsed,
   * so one instance can't serve two conditions.
   */
  protected Map<Class<?>, Supplier<Object>> builtInImplementations = new HashMap<>();

  public ConditionService() {
    // Because registration is a plain map put, a subclass can replace or add entries after this
    // constructor has run.
    comparator(Equals.class, "==", ConditionService::isEqual);
    // NotEquals is the exact negation, so a missing value on one side only makes it true.
    comparator(NotEquals.class, "!=", (left, right) -> !isEqual(left, right));
    // Ordering looks only at the sign from compareValues; values that can't be compared make every
    // ordering false, e.g. 5 < "abc" and 5 >= "abc" both fail.
    comparator(LessThan.class, "<", (left, right) -> isOrdered(left, right, comparison -> comparison < 0));
    comparator(LessThanOrEqual.class, "<=", (left, right) -> isOrdered(left, right, comparison -> comparison <= 0));
    comparator(GreaterThan.class, ">", (left, right) -> isOrdered(left, right, comparison -> comparison > 0));
    comparator(GreaterThanOrEqual.class, ">=", (left, right) -> isOrdered(left, right, comparison -> comparison >= 0));
    comparator(Contains.class, "<contains>", (left, right) -> contains(left, right, false));
    comparator(NotContains.class, "<not-contains>", (left, right) -> !contains(left, right, false));
    comparator(ContainsIgnoreCase.class, "<contains-ignore-case>", (left, right) -> contains(left, right, true));
    comparator(NotContainsIgnoreCase.class, "<not-contains-ignore-case>", (left, right) -> !contains(left, right, true));
    singleBindingCondition(HasValue.class, ConditionService::hasValue);
    // IsFalse is the negation of isTrue, so it also holds for null, "no" or any value that isn't
    // true.
    singleBindingCondition(HasNoValue.class, value -> !hasValue(value));
    singleBindingCondition(IsTrue.class, ConditionService::isTrue);
    singleBindingCondition(IsFalse.class, value -> !isTrue(value));
  }

  protected void comparator(Class<? extends Comparator> apiType, String symbol, BiPredicate<Object,Object> test) {
    builtInImplementations.put(apiType, () -> new BuiltInComparatorImpl(apiType, symbol, test));
  }

  protected void singleBindingCondition(Class<? extends SingleBindingCondition> apiType, Predicate<Object> test) {
    builtInImplementations.put(apiType, () -> new BuiltInSingleBindingConditionImpl(apiType, test));
  }

  /** Null for a missing or empty condition, which holds always. */
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Predicate<ScopeInstanceImpl> parseCondition(Condition condition, WorkflowParser parser) {
    if (condition == null || condition.isEmpty()) {
      return null;
    }
    if (condition instanceof And) {
      List<Predicate<ScopeInstanceImpl>> tests = parseConditions(((And) condition).getConditions(), parser);
      // Returning null when no nested test is left keeps an Or of only empty conditions from
      // becoming a test that always fails, since anyMatch on no tests is false.
      return tests.isEmpty() ? null : scopeInstance -> tests.stream().allMatch(test -> test.test(scopeInstance));
    }
    if (condition instanceof Or) {
      List<Predicate<ScopeInstanceImpl>> tests = parseConditions(((Or) condition).getConditions(), parser);
      return tests.isEmpty() ? null : scopeInstance -> tests.stream().anyMatch(test -> test.test(scopeInstance));
    }
    if (condition instanceof Not) {
      Predicate<ScopeInstanceImpl> test = parseCondition(((Not) condition).getCondition(), parser);
      // Not of an empty condition holds, rather than becoming a test that never holds.
      return test != null ? test.negate() : null;
    }
    if (condition instanceof Unspecified) {
      parser.addWarning("Condition without a kind is ignored");
      return null;
    }
    Object implementation = createImplementation(condition.getClass());
    // Checking the implementation's kind sends an Impl class of the wrong kind to the error below.
    if (condition instanceof Comparator && implementation instanceof ComparatorImpl) {
      ComparatorImpl comparatorImpl = (ComparatorImpl) implementation;
      comparatorImpl.parse((Comparator) condition, this, parser);
      // The method reference holds this instance, so its parsed bindings live as long as the
      // returned predicate.
      return comparatorImpl::eval;
    }
    if (condition instanceof SingleBindingCondition && implementation instanceof SingleBindingConditionImpl) {
      SingleBindingConditionImpl singleBindingConditionImpl = (SingleBindingConditionImpl) implementation;
      singleBindingConditionImpl.parse((SingleBindingCondition) condition, this, parser);
      return singleBindingConditionImpl::eval;
    }
    // After reporting the error the condition is treated like an empty one.
    parser.addError("No implementation for condition %s", condition.getClass().getSimpleName());
    return null;
  }

  /**
   * Null entries and conditions that parse to null are skipped, so the list holds no nulls and can
   * be shorter than the input.
   */
  protected List<Predicate<ScopeInstanceImpl>> parseConditions(List<Condition> conditions, WorkflowParser parser) {
    List<Predicate<ScopeInstanceImpl>> tests = new ArrayList<>();
    if (conditions != null) {
      for (Condition condition : conditions) {
        Predicate<ScopeInstanceImpl> test = parseCondition(condition, parser);
        if (test != null) {
          tests.add(test);
        }
      }
    }
    return tests;
  }

  /**
   * A new implementation instance for the API class or, failing that, for its superclasses; null
   * when there is none.
   */
  protected Object createImplementation(Class<?> apiClass) {
    // Walks up the superclasses while they are still conditions; at each level the built-in map is
    // checked before a class found by name, so a subclass of Equals without its own Impl ends at
    // the Equals built-in.
    for (Class<?> type = apiClass; type != null && Condition.class.isAssignableFrom(type); type = type.getSuperclass()) {
      Supplier<Object> builtInImplementation = builtInImplementations.get(type);
      if (builtInImplementation != null) {
        return builtInImplementation.get();
      }
      try {
        // Loaded and initialized with the API class's own class loader; a class that exists but
        // can't be created stops parsing instead of trying the superclass.
        Class<?> implementationClass = Class.forName(type.getName() + "Impl", true, type.getClassLoader());
        return implementationClass.getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException e) {
        // try the superclass
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Couldn't instantiate " + type.getName() + "Impl: " + e, e);
      }
    }
    return null;
  }

  static Object valueOf(TypedValueImpl typedValue) {
    return typedValue != null ? typedValue.value : null;
  }

  /** Ids become their text, java.util.Dates become LocalDateTimes and enums their names. */
  static Object normalize(Object value) {
    // Characters become text too, so 'a' equals "a".
    if (value instanceof ObjectId || value instanceof Character) {
      return value.toString();
    }
    if (value instanceof Date) {
      // Joda converts the Date's instant in the default time zone.
      return new LocalDateTime(value);
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    return value;
  }

  static boolean isEqual(Object left, Object right) {
    left = normalize(left);
    right = normalize(right);
    // Null on both sides counts as equal; null against a value never does.
    if (left == null || right == null) {
      return left == null && right == null;
    }
    // Elements are compared in iteration order, and sizes are checked first so the right iterator
    // can't run out; [1, 2] equals ["1", "2.0"] because each pair goes through compareValues.
    if (left instanceof Collection && right instanceof Collection) {
      Collection<?> leftElements = (Collection<?>) left;
      Collection<?> rightElements = (Collection<?>) right;
      if (leftElements.size() != rightElements.size()) {
        return false;
      }
      Iterator<?> rightIterator = rightElements.iterator();
      for (Object leftElement : leftElements) {
        if (!isEqual(leftElement, rightIterator.next())) {
          return false;
        }
      }
      return true;
    }
    Integer comparison = compareValues(left, right);
    // Values compareValues can't order fall back to equals, e.g. a Boolean against a number gives
    // false.
    return comparison != null ? comparison == 0 : left.equals(right);
  }

  static boolean isOrdered(Object left, Object right, IntPredicate test) {
    left = normalize(left);
    right = normalize(right);
    if (left == null || right == null) {
      // A missing value is never before or after anything.
      return false;
    }
    Integer comparison = compareValues(left, right);
    return comparison != null && test.test(comparison);
  }

  /** Negative, zero or positive like compareTo; null when the values can't be compared. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  static Integer compareValues(Object left, Object right) {
    // Amounts in different currencies can't be compared; a money without a currency compares with
    // any.
    if (left instanceof Money && right instanceof Money) {
      String leftCurrency = ((Money) left).getCurrency();
      String rightCurrency = ((Money) right).getCurrency();
      if (leftCurrency != null && rightCurrency != null && !leftCurrency.equals(rightCurrency)) {
        return null;
      }
    }
    // After unwrapping, the amount takes part in the rules below like any other value.
    if (left instanceof Money) {
      left = ((Money) left).getAmount();
    }
    if (right instanceof Money) {
      right = ((Money) right).getAmount();
    }
    if (left == null || right == null) {
      return null;
    }
    // One number on either side makes the comparison numeric and the other side is parsed, so 9 <
    // "10" holds although the text "9" sorts after "10".
    if (left instanceof Number || right instanceof Number) {
      BigDecimal leftNumber = toNumber(left);
      BigDecimal rightNumber = toNumber(right);
      return leftNumber != null && rightNumber != null ? leftNumber.compareTo(rightNumber) : null;
    }
    // Text beside a date is parsed as an ISO local date-time; text that doesn't parse leaves the
    // pair incomparable.
    if (left instanceof LocalDateTime || right instanceof LocalDateTime) {
      LocalDateTime leftDate = toDate(left);
      LocalDateTime rightDate = toDate(right);
      return leftDate != null && rightDate != null ? leftDate.compareTo(rightDate) : null;
    }
    // Text beside a Boolean becomes a Boolean, and any text other than "true" in any case becomes
    // false, so "yes" equals false.
    if (left instanceof Boolean && right instanceof String) {
      right = Boolean.valueOf(((String) right).trim());
    } else if (left instanceof String && right instanceof Boolean) {
      left = Boolean.valueOf(((String) left).trim());
    }
    // Remaining values compare only when both have exactly the same class, e.g. two texts in their
    // case-sensitive natural order.
    if (left instanceof Comparable && left.getClass() == right.getClass()) {
      return ((Comparable) left).compareTo(right);
    }
    return null;
  }

  static BigDecimal toNumber(Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    // BigDecimal.valueOf uses the double's shortest decimal text, so a Double 0.1 becomes 0.1; NaN
    // and infinities have no BigDecimal and count as not comparable.
    if (value instanceof Double || value instanceof Float) {
      double doubleValue = ((Number) value).doubleValue();
      return Double.isNaN(doubleValue) || Double.isInfinite(doubleValue) ? null : BigDecimal.valueOf(doubleValue);
    }
    if (value instanceof Number) {
      // Other numbers go through their text, which keeps integer types exact.
      return new BigDecimal(value.toString());
    }
    if (value instanceof String) {
      try {
        // Text is trimmed first, so " 42 " compares as 42.
        return new BigDecimal(((String) value).trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  static LocalDateTime toDate(Object value) {
    if (value instanceof LocalDateTime) {
      return (LocalDateTime) value;
    }
    if (value instanceof String) {
      try {
        // Joda reports text that isn't a local date-time with IllegalArgumentException, which
        // leaves the value not comparable.
        return LocalDateTime.parse(((String) value).trim());
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    return null;
  }

  /** A text contains a part of text; a list contains a value equal to one of its elements. */
  static boolean contains(Object left, Object right, boolean ignoreCase) {
    left = normalize(left);
    right = normalize(right);
    if (left == null || right == null) {
      return false;
    }
    // ignoreCase only changes text against text; other elements use isEqual, so [1, 2] contains
    // "2".
    if (left instanceof Collection) {
      for (Object element : (Collection<?>) left) {
        element = normalize(element);
        if (ignoreCase && element instanceof String && right instanceof String
            ? ((String) element).equalsIgnoreCase((String) right)
            : isEqual(element, right)) {
          return true;
        }
      }
      return false;
    }
    // Anything else is matched as text, so the number 1234 contains 23.
    String leftText = left.toString();
    String rightText = right.toString();
    if (ignoreCase) {
      // Locale.ROOT keeps lowercasing independent of the default locale.
      leftText = leftText.toLowerCase(Locale.ROOT);
      rightText = rightText.toLowerCase(Locale.ROOT);
    }
    return leftText.contains(rightText);
  }

  /** Null, blank text and empty lists or maps have no value. */
  static boolean hasValue(Object value) {
    if (value instanceof String) {
      return !((String) value).trim().isEmpty();
    }
    if (value instanceof Collection) {
      return !((Collection<?>) value).isEmpty();
    }
    if (value instanceof Map) {
      return !((Map<?,?>) value).isEmpty();
    }
    // Every other non-null value has a value, false and zero included.
    return value != null;
  }

  /** True for Boolean true and the text "true" in any case. */
  static boolean isTrue(Object value) {
    // Only "true" ignoring case and surrounding whitespace counts; "1" and "yes" are not true.
    return Boolean.TRUE.equals(value) || (value instanceof String && "true".equalsIgnoreCase(((String) value).trim()));
  }

  /**
   * Holds one lambda registered in the constructor; binding parsing and typed value lookup come
   * from ComparatorImpl.
   */
  static class BuiltInComparatorImpl extends ComparatorImpl {

    protected Class<? extends Condition> apiType;
    protected String symbol;
    protected BiPredicate<Object,Object> test;

    BuiltInComparatorImpl(Class<? extends Condition> apiType, String symbol, BiPredicate<Object,Object> test) {
      this.apiType = apiType;
      this.symbol = symbol;
      this.test = test;
    }

    @Override
    public boolean compare(TypedValueImpl leftValue, TypedValueImpl rightValue, ScopeInstanceImpl scopeInstance) {
      // Only the raw values reach the lambda; the type information in the typed values isn't used
      // here.
      return test.test(valueOf(leftValue), valueOf(rightValue));
    }

    @Override
    public Class<? extends Condition> getApiType() {
      return apiType;
    }

    @Override
    public String getComparatorSymbol() {
      return symbol;
    }
  }

  /**
   * Counterpart for a single binding: eval applies the registered predicate to the value.
   */
  static class BuiltInSingleBindingConditionImpl extends SingleBindingConditionImpl<SingleBindingCondition> {

    protected Class<? extends Condition> apiType;
    protected Predicate<Object> test;

    BuiltInSingleBindingConditionImpl(Class<? extends Condition> apiType, Predicate<Object> test) {
      this.apiType = apiType;
      this.test = test;
    }

    @Override
    protected boolean eval(Object value) {
      return test.test(value);
    }

    @Override
    public Class<? extends Condition> getApiType() {
      return apiType;
    }
  }
}
