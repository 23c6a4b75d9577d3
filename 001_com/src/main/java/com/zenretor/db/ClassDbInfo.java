/*
 * Builds the mapping between Java field names and database field names for each model class by
 * reflection, and caches one result per class in a static map. Database names come from static
 * final String constants named DB_<field> and from static fields of a nested class whose name ends
 * in $Db. Scanning continues up the superclass chain, and a shared map of database names rejects
 * any name mapped twice in the hierarchy.
 */
package com.zenretor.db;

import com.zenretor.util.ModelClasses;
import com.google.common.reflect.ClassPath;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassDbInfo {

  public static final Map<Class<?>,ClassDbInfo> classDbInfos = new HashMap<>();
  
  public Class<?> type;
  /**
   * Java field name to database field name; for example, a constant DB_name = "n" together with a
   * field name gives name -> n.
   */
  public Map<String,String> dbFieldNames;
  /**
   * Holds only the fields that received a database name, keyed by Java field name.
   */
  public Map<String,Field> fields;
  
  ClassDbInfo(Class<?> type) {
    this.type = type;
    this.dbFieldNames = new HashMap<>();
    this.fields = new HashMap<>();
    scan(type, new HashMap<>());
  }
  
  /**
   * restFieldNames maps database name to Java field name across the whole hierarchy and is passed
   * down on recursion; the local fields map shadows the instance one and holds only this class's
   * own non-DB_ fields.
   */
  void scan(Class<?> type, Map<String, String> restFieldNames) {
    if (type.isInterface()) {
      return;
    }
    try {
      List<Field> dbFields = new ArrayList<>();
      Map<String, Field> fields = new HashMap<>();
      for (Field field : type.getDeclaredFields()) {
        String fieldName = field.getName();
        if (fieldName.startsWith("DB_")) {
          dbFields.add(field);
        } else {
          fields.put(fieldName, field);
        }
      }
      for (Field dbField : dbFields) {
        if ( Modifier.isStatic(dbField.getModifiers())
          && Modifier.isFinal(dbField.getModifiers())
          && String.class.equals(dbField.getType()) ) {
          String dbFieldName = (String) dbField.get(null);
          // Strips the DB_ prefix, so DB_name gives name, which must be a field declared in this
          // same class.
          String restFieldName = dbField.getName().substring(3);
          Field field = fields.get(restFieldName);
          if (field==null) {
            throw new RuntimeException("No field '" + restFieldName + "' \n  " + dbField);            
          }
          addField(field, dbFieldName, restFieldNames);
        } else {
          throw new RuntimeException("DB_ fields should be static, final and String: \n  " + dbField);
        }
      }
      Class<?> dbClass = findDbClass(type);
      if (dbClass!=null) {
        for (Field dbField : dbClass.getDeclaredFields()) {
          String fieldName = dbField.getName();
          // Each field of the nested class must be static, since it is read with a null instance;
          // checked reflection errors are wrapped in RuntimeException below.
          String dbFieldName = (String) dbField.get(null);
          Field field = fields.get(fieldName);
          if (field==null) {
            throw new RuntimeException("Couldn't find field "+fieldName+" in "+type.getName());
          }
          addField(field, dbFieldName, restFieldNames);
        }
      }
      // Superclass fields are registered with the same restFieldNames, so a database name reused
      // anywhere up the chain fails.
      if (type.getSuperclass() != Object.class) {
        scan(type.getSuperclass(), restFieldNames);
      }
    } 
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void addField(Field field, String dbFieldName, Map<String,String> restFieldNames) {
    if (restFieldNames.containsKey(dbFieldName)) {
      String restFieldName = restFieldNames.get(dbFieldName);
      Field duplicateField = fields.get(restFieldName);
      throw new RuntimeException("Duplicate field \n  "+duplicateField +"\n  "+field);
    }
    String restFieldName = field.getName();
    restFieldNames.put(dbFieldName, restFieldName);
    dbFieldNames.put(restFieldName, dbFieldName);
    fields.put(restFieldName, field);
  }

  @Deprecated
  static Class<?> findDbClass(Class<?> type) {
    for (Class<?> candidate: type.getDeclaredClasses()) {
      if (candidate.getName().endsWith("$Db")) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Builds the info on first request and caches it per class; the method is synchronized so
   * concurrent callers share one instance.
   */
  public static synchronized ClassDbInfo getClassDbInfo(Class<?> type) {
    if (classDbInfos==null) {
      initializeClassDbInfos();
    }
    ClassDbInfo classDbInfo = classDbInfos.get(type);
    if (classDbInfo==null) {
      classDbInfo = new ClassDbInfo(type);
      classDbInfos.put(type, classDbInfo);
    }
    return classDbInfo;
  }

  private static synchronized void initializeClassDbInfos() {
    try {
      for (ClassPath.ClassInfo classInfo : ModelClasses.ALL) {
        Class<?> type = classInfo.load();
        ClassDbInfo classDbInfo = new ClassDbInfo(type);
        classDbInfos.put(type, classDbInfo);
      }
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null for a Java field name that has no database mapping.
   */
  public static Field getField(Class<?> type, String restFieldName) {
    ClassDbInfo originalClassDbInfo = getClassDbInfo(type);
    return originalClassDbInfo.fields.get(restFieldName);
  }
}
