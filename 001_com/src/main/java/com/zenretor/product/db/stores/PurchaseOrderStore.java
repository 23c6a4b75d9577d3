/*
 * Purchase orders in the "purchaseOrders" collection: a fixed set of billing type strings with a
 * null-tolerant check, and a filtered, paged listing. findByFilter turns each non-null argument
 * into a query condition and can record the unpaged total on a QueryContext. It then pages the
 * query and sorts it newest first by creation time.
 */
package com.zenretor.product.db.stores;

import static com.zenretor.product.db.stores.PurchaseOrderFields.COMPLETED;
import static com.zenretor.product.db.stores.PurchaseOrderFields.CREATED;
import static com.zenretor.product.db.stores.PurchaseOrderFields.ORDERED_BY_ID;
import static com.zenretor.product.db.stores.PurchaseOrderFields.REJECTED;

import com.zenretor.model.PurchaseOrder;
import com.zenretor.product.db.Query;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class PurchaseOrderStore extends AbstractGenericStore<PurchaseOrder> {

  public static final String BILLING_TYPE_CREDIT = "credit";
  public static final String BILLING_TYPE_QUOTE = "quote";
  public static final String BILLING_TYPE_DEBIT = "debit";
  public static final String BILLING_TYPE_NONE = "none";
  /**
   * A read-only set of the four BILLING_TYPE_* values, built once in the static block; a new type
   * needs both a constant and an add there.
   */
  public static final Set<String> BILLING_TYPES;
  static {
    Set<String> tmp = new HashSet<>();
    tmp.add(BILLING_TYPE_CREDIT);
    tmp.add(BILLING_TYPE_DEBIT);
    tmp.add(BILLING_TYPE_NONE);
    tmp.add(BILLING_TYPE_QUOTE);
    BILLING_TYPES = Collections.unmodifiableSet(tmp);
  }

  public PurchaseOrderStore() {
    super("purchaseOrders");
  }

  public static boolean isValidBillingType(String type) {
    // Null gives false; otherwise membership is exact and case-sensitive, so "Credit" is rejected
    // while "credit" passes.
    return type != null && BILLING_TYPES.contains(type);
  }

  @Override
  protected String getEntityName() {
    return "order";
  }

  @Override
  protected Class<PurchaseOrder> getEntityClass() {
    return PurchaseOrder.class;
  }

  public List<PurchaseOrder> findByFilter(ObjectId organizationId, ObjectId userId, LocalDateTime after, LocalDateTime before, Boolean completed, Boolean rejected, Long offset, Long pagesize, QueryContext ctx) {
    Query query = createQuery();
    if (organizationId != null) {
      query.organizationId(organizationId);
    }
    if (userId != null) {
      query.equal(ORDERED_BY_ID, userId);
    }
    filterTimespan(query, CREATED, after, before);
    // Three states: null skips the filter, true requires completed == true, and false requires the
    // field to be missing, so an order stored with false matches neither case.
    if (completed != null) {
      if (completed) {
        query.equal(COMPLETED, true);
      } else {
        query.doesNotExist(COMPLETED);
      }
    }
    if (rejected != null) {
      if (rejected) {
        query.equal(REJECTED, true);
      } else {
        query.doesNotExist(REJECTED);
      }
    }
    if (ctx != null) {
      // The count runs before paging and sorting are added, so the result size is the total of
      // matching orders, not the page length.
      ctx.setResultSize(count("count-orders", query));
    }
    query.page(offset, pagesize);
    query.orderDesc(CREATED);
    return findEntities("find-orders-filter", query);
  }
}
