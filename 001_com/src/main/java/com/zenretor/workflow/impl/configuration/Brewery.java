package com.zenretor.workflow.impl.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small dependency container. Ingredients and suppliers are registered under the name of their
 * class and of all its superclasses and interfaces; a later registration takes a name over from an
 * earlier one, and an ingredient that lost the name of its own class is no longer used.
 *
 * The first lookup (or {@link #beer(Object)}) brews every ingredient ({@link Brewable#brew}) and
 * then starts every ingredient ({@link Startable#start}). Ingredients added later are brewed and
 * started on the next lookup. Supplied objects are brewed and started when they are supplied.
 */
public class Brewery {

  public static final Logger log = LoggerFactory.getLogger(Brewery.class);

  /** ingredients in the order they were added */
  protected List<Object> ingredientList = new ArrayList<>();
  /** ingredients by the names of their class, superclasses and interfaces */
  protected Map<String, Object> ingredients = new HashMap<>();
  /** suppliers by the names of the registered class, its superclasses and interfaces */
  protected Map<String, Supplier> suppliers = new HashMap<>();
  /** objects of singleton suppliers */
  protected Map<Supplier, Object> supplied = new IdentityHashMap<>();
  protected Set<Object> brewed = Collections.newSetFromMap(new IdentityHashMap<>());
  protected Set<Object> started = Collections.newSetFromMap(new IdentityHashMap<>());
  protected boolean brewing = false;

  public synchronized void ingredient(Object ingredient) {
    if (ingredient == null) {
      throw new IllegalArgumentException("Ingredient is null");
    }
    for (String name : getTypeNames(ingredient.getClass())) {
      ingredients.put(name, ingredient);
      suppliers.remove(name);
    }
    if (ingredientList.stream().noneMatch(added -> added == ingredient)) {
      ingredientList.add(ingredient);
    }
  }

  public synchronized void supplier(Supplier supplier, Class<?> type) {
    for (String name : getTypeNames(type)) {
      suppliers.put(name, supplier);
      ingredients.remove(name);
    }
  }

  /** Adds the object as an ingredient unless it is one already, then brews and starts all ingredients. */
  public synchronized void beer(Object object) {
    if (!isActive(object)) {
      ingredient(object);
    }
    brewAll();
  }

  /** Returns the object registered under the given type; throws when there is none. */
  public <T> T get(Class<T> type) {
    T object = getOpt(type);
    if (object == null) {
      throw new RuntimeException("No " + type.getName() + " in the brewery");
    }
    return object;
  }

  /** Returns the object registered under the given type, or null when there is none. */
  @SuppressWarnings("unchecked")
  public <T> T getOpt(Class<T> type) {
    return (T) lookup(type.getName());
  }

  /** Returns the object registered under the class with the given fully qualified name; throws when there is none. */
  public Object get(String className) {
    Object object = lookup(className);
    if (object == null) {
      throw new RuntimeException("No " + className + " in the brewery");
    }
    return object;
  }

  protected synchronized Object lookup(String name) {
    brewAll();
    Object ingredient = ingredients.get(name);
    if (ingredient != null) {
      // while brewing, an ingredient can be asked for before its own turn
      brew(ingredient);
      return ingredient;
    }
    Supplier supplier = suppliers.get(name);
    if (supplier != null) {
      return supply(supplier);
    }
    return null;
  }

  protected Object supply(Supplier supplier) {
    if (supplier.isSingleton() && supplied.containsKey(supplier)) {
      return supplied.get(supplier);
    }
    Object object = supplier.supply(this);
    if (object == null) {
      return null;
    }
    if (supplier.isSingleton()) {
      supplied.put(supplier, object);
    }
    brew(object);
    start(object);
    return object;
  }

  /** Brews all ingredients that are not brewed yet, then starts those not started yet. */
  protected void brewAll() {
    if (brewing) {
      return;
    }
    brewing = true;
    try {
      // ingredients may be added while brewing, so the list is walked by index
      for (int i = 0; i < ingredientList.size(); i++) {
        Object ingredient = ingredientList.get(i);
        if (isActive(ingredient)) {
          brew(ingredient);
        }
      }
      for (int i = 0; i < ingredientList.size(); i++) {
        Object ingredient = ingredientList.get(i);
        if (isActive(ingredient)) {
          brew(ingredient);
          start(ingredient);
        }
      }
    } finally {
      brewing = false;
    }
  }

  protected void brew(Object object) {
    if (brewed.add(object) && object instanceof Brewable) {
      log.debug("Brewing " + object.getClass().getName());
      ((Brewable) object).brew(this);
    }
  }

  protected void start(Object object) {
    if (started.add(object) && object instanceof Startable) {
      log.debug("Starting " + object.getClass().getName());
      ((Startable) object).start(this);
    }
  }

  /** An ingredient is in use while it is still registered under the name of its own class. */
  protected boolean isActive(Object object) {
    return ingredients.get(object.getClass().getName()) == object;
  }

  protected static Set<String> getTypeNames(Class<?> type) {
    Set<String> names = new LinkedHashSet<>();
    collectTypeNames(type, names);
    names.remove(Object.class.getName());
    return names;
  }

  protected static void collectTypeNames(Class<?> type, Set<String> names) {
    if (type != null && names.add(type.getName())) {
      collectTypeNames(type.getSuperclass(), names);
      for (Class<?> anInterface : type.getInterfaces()) {
        collectTypeNames(anInterface, names);
      }
    }
  }
}
