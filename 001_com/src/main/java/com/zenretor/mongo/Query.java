package com.zenretor.mongo;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Fluent builder of a MongoDB query document plus the cursor settings skip, limit and sort.
 * Values are always put into the document as values, never spliced into query text.
 */
public class Query {

  private static final String _ID = "_id";

  protected BasicDBObject query = new BasicDBObject();
  protected BasicDBObject orderBy;
  public Integer skip;
  public Integer limit;

  public BasicDBObject get() {
    return query;
  }

  /**
   * Applies skip, limit and sort of this query to the cursor; unset ones are left alone.
   */
  public void applyCursorConfigs(DBCursor dbCursor) {
    if (skip!=null) {
      dbCursor.skip(skip);
    }
    if (limit!=null) {
      dbCursor.limit(limit);
    }
    if (orderBy!=null) {
      dbCursor.sort(orderBy);
    }
  }

  public Query _id(ObjectId objectId) {
    query.put(_ID, objectId);
    return this;
  }

  /**
   * The text must be a valid ObjectId; otherwise IllegalArgumentException is thrown.
   */
  public Query _id(String id) {
    return _id(new ObjectId(id));
  }

  public Query _ids(Collection<ObjectId> ids) {
    return in(_ID, ids);
  }

  /**
   * A null skip or limit leaves that setting unset.
   */
  public Query page(Number skip, Number limit) {
    this.skip = skip!=null ? skip.intValue() : null;
    this.limit = limit!=null ? limit.intValue() : null;
    return this;
  }

  public Query equal(String field, Object value) {
    query.put(field, value);
    return this;
  }

  /**
   * Adds the equality only when the value is not null.
   */
  public Query equalOpt(String field, Object value) {
    if (value!=null) {
      equal(field, value);
    }
    return this;
  }

  public Query notEqual(String field, Object value) {
    return operator(field, "$ne", value);
  }

  public Query in(String field, Collection<?> dbValues) {
    return operator(field, "$in", toList(dbValues));
  }

  public Query nin(String field, Collection<?> dbValues) {
    return operator(field, "$nin", toList(dbValues));
  }

  public Query all(String field, Collection<?> dbValues) {
    return operator(field, "$all", toList(dbValues));
  }

  public Query gt(String field, Object value) {
    return operator(field, "$gt", value);
  }

  public Query gte(String field, Object value) {
    return operator(field, "$gte", value);
  }

  public Query lt(String field, Object value) {
    return operator(field, "$lt", value);
  }

  public Query lte(String field, Object value) {
    return operator(field, "$lte", value);
  }

  public Query exists(String field) {
    return operator(field, "$exists", true);
  }

  public Query doesNotExist(String field) {
    return operator(field, "$exists", false);
  }

  /**
   * The value is the condition on one array element: a query document or a Query.
   */
  public Query elemMatch(String field, Object value) {
    Object dbValue = value instanceof Query ? ((Query) value).get() : value;
    return operator(field, "$elemMatch", dbValue);
  }

  /**
   * The value is matched literally (quoted), anywhere in the field's text.
   */
  public Query contains(String field, String value) {
    return operator(field, "$regex", containsPattern(value, 0));
  }

  public Query notContains(String field, String value) {
    return operator(field, "$not", containsPattern(value, 0));
  }

  public Query containsIgnoreCase(String field, String value) {
    return operator(field, "$regex", containsPattern(value, Pattern.CASE_INSENSITIVE));
  }

  public Query notContainsIgnoreCase(String field, String value) {
    return operator(field, "$not", containsPattern(value, Pattern.CASE_INSENSITIVE));
  }

  public Query or(BasicDBObject... clauses) {
    return or(toList(clauses));
  }

  public Query or(Query... clauses) {
    return or(clauseList(Arrays.asList(clauses)));
  }

  public Query or(List<? extends Query> clauses) {
    return or(clauseList(clauses));
  }

  /**
   * Each call adds one group of alternatives; when the query already has a group, the new one is
   * added to $and, so several groups must all match. An empty list adds nothing.
   */
  public Query or(BasicDBList clauses) {
    if (clauses==null || clauses.isEmpty()) {
      return this;
    }
    if (!query.containsField("$or")) {
      query.put("$or", clauses);
    } else {
      BasicDBList and = new BasicDBList();
      and.add(new BasicDBObject("$or", clauses));
      and(and);
    }
    return this;
  }

  public Query and(BasicDBObject... clauses) {
    return and(toList(clauses));
  }

  public Query and(Query... clauses) {
    return and(clauseList(Arrays.asList(clauses)));
  }

  public Query and(List<? extends Query> clauses) {
    return and(clauseList(clauses));
  }

  /**
   * Clauses of later calls are appended to the same $and list. An empty list adds nothing.
   */
  public Query and(BasicDBList clauses) {
    if (clauses==null || clauses.isEmpty()) {
      return this;
    }
    BasicDBList and = (BasicDBList) query.get("$and");
    if (and==null) {
      and = new BasicDBList();
      query.put("$and", and);
    }
    and.addAll(clauses);
    return this;
  }

  public Query orderAsc(String field) {
    return orderBy(field, 1);
  }

  public Query orderDesc(String field) {
    return orderBy(field, -1);
  }

  /**
   * Sort keys apply in the order they were added; a null field adds none.
   */
  public Query orderBy(String field, int order) {
    if (field!=null) {
      if (orderBy==null) {
        orderBy = new BasicDBObject();
      }
      orderBy.append(field, order);
    }
    return this;
  }

  /**
   * Conditions on the same field are merged into one operator document, so that for example gt
   * and lt together give a range. A LocalDateTime is compared as the Date it is stored as.
   */
  protected Query operator(String field, String operator, Object value) {
    value = value instanceof LocalDateTime ? ((LocalDateTime) value).toDate() : value;
    Object existing = query.get(field);
    if (existing instanceof BasicDBObject && isOperatorDocument((BasicDBObject) existing)) {
      ((BasicDBObject) existing).put(operator, value);
    } else {
      query.put(field, new BasicDBObject(operator, value));
    }
    return this;
  }

  private static boolean isOperatorDocument(BasicDBObject dbObject) {
    if (dbObject.isEmpty()) {
      return false;
    }
    for (String key : dbObject.keySet()) {
      if (!key.startsWith("$")) {
        return false;
      }
    }
    return true;
  }

  private static Pattern containsPattern(String value, int flags) {
    return Pattern.compile(Pattern.quote(value), flags);
  }

  private static BasicDBList toList(Collection<?> values) {
    BasicDBList dbList = new BasicDBList();
    if (values!=null) {
      dbList.addAll(values);
    }
    return dbList;
  }

  private static BasicDBList toList(BasicDBObject[] clauses) {
    return toList(Arrays.asList(clauses));
  }

  private static BasicDBList clauseList(Collection<? extends Query> clauses) {
    BasicDBList dbList = new BasicDBList();
    for (Query clause : clauses) {
      dbList.add(clause.get());
    }
    return dbList;
  }
}
