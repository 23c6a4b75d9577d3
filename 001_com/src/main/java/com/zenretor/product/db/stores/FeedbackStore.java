/*
 * Stores feedback entities in the "feedback" collection and lists them by optional subject,
 * organization and user filters, one page at a time, newest first.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.Feedback;
import com.zenretor.product.db.Query;

import java.util.List;

import org.bson.types.ObjectId;

public class FeedbackStore extends AbstractGenericStore<Feedback> {

  public FeedbackStore() {
    super("feedback");
  }
  
  @Override
  protected String getEntityName() {
    return "feedback";
  }

  @Override
  protected Class<Feedback> getEntityClass() {
    return Feedback.class;
  }
  
  public List<Feedback> findByFilter(String subject,
      ObjectId organizationId,
      ObjectId userId,
      int offset, int pagesize, QueryContext ctx) {
    Query query = createQuery();
    
    // An empty subject is treated like null, so it adds no filter.
    if(subject != null && !subject.isEmpty()) {
      query.equal(FeedbackFields.SUBJECT, subject);
    }
    if(organizationId != null) {
      query.equal(FeedbackFields.ORGANIZATION_ID, organizationId);
    }
    if(userId != null) {
      query.equal(FeedbackFields.USER_ID, userId);
    }
    // The count runs before paging and ordering are applied, so ctx receives the size of the whole
    // filtered set, not of one page.
    if(ctx != null) {
      ctx.setResultSize(count("count-feedback-result-size", query));
    }
    
    // apply pagination
    query.page(offset, pagesize);
    query.orderDesc(FeedbackFields.CREATED);
    
    return findEntities("find-feedbacks", query, null, Feedback.class);
  }
}
