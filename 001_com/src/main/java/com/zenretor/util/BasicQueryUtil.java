/*
 * Short static helpers for building MongoDB query and aggregation documents with the legacy
 * driver, and for reading typed values back out of them. q, dbo and f build single- or multi-field
 * objects, l builds lists, and and, or, cond and the agg methods wrap their arguments in the
 * matching operator document so they nest into larger queries. $ and c join path segments with
 * dots. The getters return empty or null results for absent fields and throw only when a field
 * holds something other than a list.
 */
package com.zenretor.util;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Collections;
import java.util.List;

import org.bson.types.ObjectId;

public class BasicQueryUtil {

  public static BasicDBObject q(String key, Object value) {
    return new BasicDBObject(key, value);
  }
  
  /**
   * Keeps argument order and null elements: l(1, "a") gives [1, "a"].
   */
  public static BasicDBList l(Object... params) {
    BasicDBList list = new BasicDBList();
    for (Object obj: params) {
      list.add(obj);
    }
    return list;
  }
  
  /**
   * A key/value pair used by dbo(F...).
   */
  public static class F {
    String key;
    Object value;
    public F(String key, Object value) {
      this.key = key;
      this.value = value;
    }
  }
  
  public static BasicDBObject dbo() {
    return new BasicDBObject();
  }
  
  public static BasicDBObject dbo(String key, Object value) {
    return new BasicDBObject(key, value);
  }
  
  /**
   * dbo(f("a",1), f("b",2)) gives {a:1, b:2}; a repeated key keeps its later value. A null array
   * gives an empty object.
   */
  public static BasicDBObject dbo(F... fields) {
    BasicDBObject obj = new BasicDBObject();
    if (fields!=null) {
      for (F field: fields) {
        obj.append(field.key, field.value);
      }
    }
    return obj;
  }
  public static F f(String key, Object value) {
    return new F(key, value);
  }
  
  /**
   * and(q("a",1), q("b",2)) gives {$and: [{a:1}, {b:2}]}; or builds the same shape under $or.
   */
  public static BasicDBObject and(DBObject...expressions) {
    BasicDBList exps = new BasicDBList();
    for (DBObject exp: expressions) {
      exps.add(exp);
    }
    return q("$and", exps);
  }
  
  public static BasicDBObject or(DBObject...expressions) {
    BasicDBList exps = new BasicDBList();
    for (DBObject exp: expressions) {
      exps.add(exp);
    }
    return q("$or", exps);
  }
  
  /**
   * False when the field is missing or holds anything else, null included.
   */
  public static boolean hasListField(DBObject obj, String field) {
    return obj.containsField(field) && obj.get(field) instanceof BasicDBList;
  }
  
  /**
   * $("user","name") gives "$user.name", the aggregation form of a field reference.
   */
  public static String $(String...elements) {
    return "$"+c(elements);
  }
  
  /**
   * Joins with dots; no elements gives "" and one element is returned as is.
   */
  public static String c(String...elements) {
    StringBuilder str = new StringBuilder();
    for (int i=0; i<elements.length; i++) {
      if (i>0) {
        str.append(".");
      }
      str.append(elements[i]);
    }
    return str.toString();
  }

  /**
   * Array form: cond(x, y, z) gives {$cond: [x, y, z]}.
   */
  public static DBObject cond(Object if1, Object then1, Object else1) {
    return q("$cond", l(if1,then1,else1));
  }
  
  /**
   * Aggregation-expression form {$eq: [v1, v2]}, not the query-operator form {field: {$eq: v}}.
   */
  public static DBObject aggEq(Object value1, Object value2) {
    return q("$eq", l(value1,value2));
  }
  
  public static DBObject aggNe(Object value1, Object value2) {
    return q("$ne", l(value1,value2));
  }
  
  public static DBObject aggGt(Object value1, Object value2) {
    return q("$gt", l(value1,value2));
  }
  
  /**
   * exists("a", true) gives {a: {$exists: true}}; the one-argument form below gives only the inner
   * {$exists: ...} for use as a field value.
   */
  public static BasicDBObject exists(String key, boolean exists) {
    return q(key, q("$exists", exists));
  }
  
  public static BasicDBObject exists(boolean exists) {
    return q("$exists",exists);
  }
  
  /**
   * Null unless the argument is a DBObject whose _id is an ObjectId; for example, a string _id
   * yields null.
   */
  public static ObjectId getObjectId(Object dbo) {
    if (dbo!=null && dbo instanceof DBObject) {
      DBObject dbObject = (DBObject) dbo;
      if (dbObject.containsField("_id") && dbObject.get("_id") instanceof ObjectId) {
        return (ObjectId) dbObject.get("_id");
      }
    }
    return null;
  }

  /**
   * Returns the stored list itself, so changes to it write through to the object. A missing or
   * null field gets a new, unattached empty list, and any other value throws
   * IllegalArgumentException.
   */
  public static BasicDBList getList(DBObject object, String key) {
    if (object!=null && object.containsField(key)) {
      Object list = object.get(key);
      if (list==null) {
        return new BasicDBList();
      }
      if (BasicDBList.class.isAssignableFrom(list.getClass())) {        
        return (BasicDBList) list;
      }
      throw new IllegalArgumentException(String.format("Object (%s) field ‘%s’ is not a list", object.toString(), key));
    }
    return new BasicDBList();
  }

  public static List<BasicDBObject> getObjectList(BasicDBObject object, String key) {
    if (object!=null && object.containsField(key)) {
      Object list = object.get(key);
      if (list==null) {
        return Collections.emptyList();
      }
      if (BasicDBList.class.isAssignableFrom(list.getClass())) {        
        // Unchecked cast: the elements are not checked to be BasicDBObject. The empty result on
        // the other paths is immutable.
        return (List<BasicDBObject>) list;
      }
      throw new IllegalArgumentException(String.format("Object (%s) field ‘%s’ is not a list", object.toString(), key));
    }
    return Collections.emptyList();
  }

}
