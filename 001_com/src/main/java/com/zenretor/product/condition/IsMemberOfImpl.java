/*
 * Decides whether a user operand belongs to a group operand. parse must run before compare,
 * because it takes the UserStore and GroupStore from the parser's dependencies. compare accepts
 * each side either as an already loaded object or as an id (String or ObjectId). It looks ids up
 * within the organization of the current request, then asks the group whether it has the user.
 */
package com.zenretor.product.condition;

import com.zenretor.model.Group;
import com.zenretor.model.User;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.conditions.ComparatorImpl;
import com.zenretor.workflow.impl.conditions.ConditionService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

import org.bson.types.ObjectId;

/**
 * Comparator condition to test if a user value on the left of the condition is a member of the group given
 * on the right of the condition.
 */
public class IsMemberOfImpl extends ComparatorImpl {
  /**
   * Both stores are set by parse and stay null until it has run.
   */
  private UserStore userStore;
  private GroupStore groupStore;
  
  @Override
  public boolean compare(TypedValueImpl leftTypedValue, TypedValueImpl rightTypedValue, ScopeInstanceImpl scopeInstance) {
    Object leftValue = (leftTypedValue != null ? leftTypedValue.value : null);
    Object rightValue = (rightTypedValue != null ? rightTypedValue.value : null);
    
    // Unlike IsAfterImpl, a present user with no group counts as a match; only a missing user
    // paired with a group fails.
    if (leftValue == null && rightValue == null) { 
        return true;
    } else if (leftValue != null && rightValue == null) {
        return true;
    } else if (leftValue == null && rightValue != null) {
        return false;
    }
    // both left and right side are NOT null
    User user = null;
    Group group = null;
    
    // With no current request context the organization id is null, and it is passed to the stores
    // as is.
    ObjectId orgId = getOrganizationId();
    try {
      if (leftValue instanceof String || leftValue instanceof ObjectId) {
        ObjectId userId = MongoHelper.toObjectId(leftValue);
        if (userId != null) {
          user = userStore.findById(orgId, userId);
        }
      } else if (leftValue instanceof User) {
        user = (User)leftValue;
      }

      if (rightValue instanceof String || rightValue instanceof ObjectId) {
        ObjectId groupId = MongoHelper.toObjectId(rightValue);
        if (groupId != null) {
          group = groupStore.findById(orgId, groupId);
        }
      } else if (rightValue instanceof Group) {
        group = (Group)rightValue;
      }
    } catch(IllegalArgumentException e) {
      // if any of the given id fields are not valid ObjectId string,
      // then this is not a valid user or group
      return false;
    }

    // A lookup that finds nothing, or an operand of any other type, leaves user or group null and
    // so yields false.
    if ((user != null) && (group != null) && group.hasMember(user)) {
      return true;
    }

    return false;
  }

  protected ObjectId getOrganizationId() {
    RequestContext ctx = RequestContext.current();
    if (ctx != null) {
      return ctx.getAuthenticatedOrganizationId();
    }
    return null;
  }

  @Override
  public String getComparatorSymbol() {
    return "<is-member-of>";
  }

  @Override
  public Class<? extends Condition> getApiType() {
    return IsMemberOf.class;
  }

  @Override
  public void parse(Comparator comparator, ConditionService conditionService, WorkflowParser parser) {
    super.parse(comparator, conditionService, parser);
    // Dependencies are resolved once at parse time, so every later compare reuses these stores.
    userStore = parser.dependencies.get(UserStore.class);
    groupStore = parser.dependencies.get(GroupStore.class);
  }
}
