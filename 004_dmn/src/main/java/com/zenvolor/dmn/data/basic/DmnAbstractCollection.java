package com.zenvolor.dmn.data.basic;

import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

/**
 * The read-only operations of a collection, on the elements the subclass keeps.
 */
public abstract class DmnAbstractCollection<T> extends DmnAbstractObject implements DmnCollection<T> {

  /**
   * The elements in iteration order; never null.
   */
  protected abstract Collection<DmnObject> getElements();

  @Override
  public List<DmnObject> asList() {
    return new ArrayList<>(getElements());
  }

  @Override
  public boolean contains(DmnObject element) {
    return getElements().contains(element);
  }

  public boolean containsAll(DmnCollection<?> elements) {
    return getElements().containsAll(elements.asList());
  }

  @Override
  public int size() {
    return getElements().size();
  }

  @Override
  public boolean isEmpty() {
    return getElements().isEmpty();
  }

  /**
   * The first element, or a {@link DmnNull} if there is none.
   */
  public DmnObject first() {
    Iterator<DmnObject> iterator = getElements().iterator();
    return iterator.hasNext() ? iterator.next() : new DmnNull();
  }

  /**
   * Some element (the first), or a {@link DmnNull} if there is none; for callers to which all
   * elements are alike, for example a set of equal results.
   */
  public DmnObject anyOne() {
    return first();
  }

  /**
   * The elements as composites; every element must be one.
   */
  public List<DmnComposite> asListOfComposites() {
    List<DmnComposite> result = new ArrayList<>();
    for (DmnObject element : getElements()) {
      result.add((DmnComposite) element);
    }
    return result;
  }

  @Override
  public Iterator<DmnObject> iterator() {
    return Collections.unmodifiableCollection(getElements()).iterator();
  }

  /**
   * True if an element is missing (a Java null) or contains a null.
   */
  @Override
  public boolean containsNull() {
    for (DmnObject element : getElements()) {
      if (element == null || element.containsNull()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if an element stands for several possible values.
   */
  @Override
  public boolean isIndefinite() {
    for (DmnObject element : getElements()) {
      if (element != null && element.isIndefinite()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The elements of the collection are the result.
   */
  @Override
  public List<DmnObject> asEntireEvaluationResult() {
    return asList();
  }

  /**
   * Renders as "[a, b]".
   */
  @Override
  public DmnString asDmnString() {
    StringJoiner joiner = new StringJoiner(", ", "[", "]");
    for (DmnObject element : getElements()) {
      joiner.add(element == null ? null : element.asDmnString().getValue());
    }
    return new DmnString(joiner.toString());
  }

  @Override
  public int hashCode() {
    return asList().hashCode();
  }
}
