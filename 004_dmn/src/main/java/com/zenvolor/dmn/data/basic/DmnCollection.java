package com.zenvolor.dmn.data.basic;

import com.zenvolor.dmn.data.DmnObject;

import java.util.List;

/**
 * A collection of DMN values. Collections are not changed in place: with, withAll and empty give
 * new collections of the same kind T.
 */
public interface DmnCollection<T> extends DmnObject, Iterable<DmnObject> {

  List<DmnObject> asList();

  boolean contains(DmnObject element);

  int size();

  boolean isEmpty();

  T with(DmnObject element);

  T withAll(DmnCollection<?> elements);

  T empty();
}
