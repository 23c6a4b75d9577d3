/*
 * Builds MongoDB filter documents for product data by extending the shared query builder with
 * organization scoping, access-control clauses and a few extra conditions. It also narrows the
 * return type of the inherited builder methods, so chains stay typed as this subclass. Each method
 * changes the inherited state of this instance (the query document, and for copy also skip, limit
 * and orderBy) and returns the same instance, so calls can be chained. organizationId() and
 * access(String...) read the authenticated user and organization from RequestContext.current(), so
 * they need a current request context. The overloads that take explicit arguments do not.
 */
package com.zenretor.product.db;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.CompiledAccessControlList;
import com.zenretor.rest.RequestContext;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;

public class Query extends com.zenretor.mongo.Query {

  /**
   * Field name matched against the organization id in stored documents.
   */
  public static final String ORGANIZATION_ID = "organizationId";

  /**
   * Scopes the query to the current request's organization. If no organization is authenticated,
   * organization(null) adds nothing and the query stays unscoped.
   */
  public Query organizationId() {
    RequestContext requestContext = RequestContext.current();
    Organization organization = requestContext.getAuthenticatedOrganization();
    organization(organization);
    return this;
  }

  public Query organization(Organization organization) {
    if (organization!=null) {
      organizationId(organization.id);
    }
    return this;
  }

  /**
   * A null id is skipped, so callers can pass an optional id without checking it first.
   */
  public Query organizationId(ObjectId organizationId) {
    if (organizationId!=null) {
      query.append(ORGANIZATION_ID, organizationId);
    }
    return this;
  }

  /**
   * An empty or null action list returns before the request context is read, so it adds no
   * restriction and needs no authenticated user. A missing user throws RuntimeException, while a
   * missing organization is passed on as null.
   */
  public Query access(String... actions) {
    if (actions==null || actions.length==0) {
      return this;
    }
    
    RequestContext requestContext = RequestContext.current();
    User user = requestContext.getAuthenticatedUser();
    if (user == null) {
      throw new RuntimeException("Not authenticated");
    }
    Organization organization = requestContext.getAuthenticatedOrganization();
    return access(user, organization, actions);
  }

  public Query access(User user, Organization organization, String... actions) {
    if (actions==null || actions.length==0) {
      return this;
    }

    // With neither a user nor an organization there is nothing to match, so no access clause is
    // added and the query stays unrestricted.
    if (user==null && organization==null) {
      return this;
    }

    // The ids this caller may act as, derived from the organization and the user together.
    Set<ObjectId> identityIds = CompiledAccessControlList.resolveIdentityIds(organization, user);

    // A document matches if it has no access field at all, or if one of its access.<action>.id
    // values is in the caller's identity set for any requested action. Example: actions "view" and
    // "edit" with ids {A, B} give three alternatives: access missing, access.view.id $in [A, B],
    // and access.edit.id $in [A, B].
    BasicDBList or = new BasicDBList();
    or.add(new BasicDBObject("access", new BasicDBObject("$exists", false)));

    // With an empty identity set only the no-access alternative remains, so only documents without
    // an access field match.
    if (! identityIds.isEmpty()) {
      for (String action : actions) {
        or.add(new BasicDBObject("access." + action + ".id", new BasicDBObject("$in", identityIds)));
      }
    }
    
    or(or);

    return this;
  }
  
  // overwriting to allow calls on domain class instances
  
  @Override
  public Query _id(ObjectId objectId) {
    super._id(objectId);
    return this;
  }

  @Override
  public Query _ids(Collection<ObjectId> ids) {
    super._ids(ids);
    return this;
  }

  @Override
  public Query _id(String id) {
    super._id(id);
    return this;
  }

  @Override
  public Query page(Number skip, Number limit) {
    super.page(skip, limit);
    return this;
  }

  @Override
  public Query in(String field, Collection<?> dbValues) {
    super.in(field, dbValues);
    return this;
  }

  @Override
  public Query nin(String field, Collection<?> dbValues) {
    super.nin(field, dbValues);
    return this;
  }

  @Override
  public Query all(String field, Collection<?> dbValues) {
    super.all(field, dbValues);
    return this;
  }

  @Override
  public Query equal(String field, Object value) {
    super.equal(field, value);
    return this;
  }

  @Override
  public Query notEqual(String field, Object value) {
    super.notEqual(field, value);
    return this;
  }

  @Override
  public Query equalOpt(String field, Object value) {
    super.equalOpt(field, value);
    return this;
  }

  @Override
  public Query gt(String field, Object value) {
    super.gt(field, value);
    return this;
  }

  @Override
  public Query gte(String field, Object value) {
    super.gte(field, value);
    return this;
  }

  @Override
  public Query lt(String field, Object value) {
    super.lt(field, value);
    return this;
  }

  @Override
  public Query lte(String field, Object value) {
    super.lte(field, value);
    return this;
  }

  @Override
  public Query or(BasicDBObject... clauses) {
    super.or(clauses);
    return this;
  }

  @Override
  public Query or(com.zenretor.mongo.Query... clauses) {
    super.or(clauses);
    return this;
  }

  @Override
  public Query or(BasicDBList clauses) {
    super.or(clauses);
    return this;
  }

  @Override
  public Query or(List<? extends com.zenretor.mongo.Query> clauses) {
    super.or(clauses);
    return this;
  }

  @Override
  public Query and(com.zenretor.mongo.Query... clauses) {
    super.and(clauses);
    return this;
  }

  @Override
  public Query and(List<? extends com.zenretor.mongo.Query> clauses) {
    super.and(clauses);
    return this;
  }

  @Override
  public Query and(BasicDBList clauses) {
    super.and(clauses);
    return this;
  }

  @Override
  public Query doesNotExist(String field) {
    super.doesNotExist(field);
    return this;
  }

  @Override
  public Query exists(String field) {
    super.exists(field);
    return this;
  }

  @Override
  public Query elemMatch(String field, Object value) {
    super.elemMatch(field, value);
    return this;
  }

  @Override
  public Query orderAsc(String field) {
    super.orderAsc(field);
    return this;
  }

  @Override
  public Query orderDesc(String field) {
    super.orderDesc(field);
    return this;
  }

  @Override
  public Query and(BasicDBObject... clauses) {
    super.and(clauses);
    return this;
  }

  @Override
  public Query orderBy(String field, int order) {
    super.orderBy(field, order);
    return this;
  }

  /* Query on the size of array in a document */
  public Query size(String field, int size) {
    // Puts the field directly into the filter, replacing any earlier condition on the same field.
    // For example, size("tags", 2) yields {tags: {$size: 2}}.
    query.put(field, new BasicDBObject("$size", size));
    return this;
  }

  // general purpose helpers
  
  /* 
   * For boolean values that typically default to false.
   * If the value is true the field must match true exactly,
   * if the value is false the field must not exist.
   * A null value adds no condition.
   */
  public Query trueOrDoesNotExist(String field, Boolean value) {
    if (value!=null) {
      if (value) {
        super.equal(field, true);
      } else {
        super.doesNotExist(field);
      }
    }
    return this;
  }

  /**
   * Copies the filter and sort documents with BasicDBObject.copy, so further chaining on either
   * query does not change the other's filter or sort. skip and limit are copied as field values.
   */
  public Query copy() {
    Query queryCopy = new Query();
    queryCopy.skip = skip;
    queryCopy.limit = limit;
    if (query!=null) queryCopy.query = (BasicDBObject) query.copy();
    if (orderBy!=null) queryCopy.orderBy = (BasicDBObject) orderBy.copy();
    return queryCopy;
  }
}
