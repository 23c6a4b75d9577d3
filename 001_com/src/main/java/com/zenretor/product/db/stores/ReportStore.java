/*
 * Reports in the "reports" collection. Listing and single reads are limited to one organization
 * and to what the actor may access. The listing returns ReportSummary objects built from a field
 * projection, while single reads return full Reports for the "view" or "edit" action. Updates go
 * through createPatch and then update, with the Patch carrying both the id query and the update
 * document.
 */
package com.zenretor.product.db.stores;

import static com.zenretor.product.db.stores.ReportFields.CREATED;
import static com.zenretor.product.db.stores.ReportFields.CREATOR_ID;
import static com.zenretor.product.db.stores.ReportFields.LAST_UPDATED;
import static com.zenretor.product.db.stores.ReportFields.NAME;
import static com.zenretor.product.db.stores.ReportFields.NAME_LOWER;
import static com.zenretor.product.db.stores.ReportFields.ORGANIZATION_ID;
import static com.zenretor.product.db.stores.ReportFields._ID;

import com.zenretor.controllers.model.ReportSummary;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.report.Report;
import com.zenretor.rest.PatchUpdate;

import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;

public class ReportStore extends AbstractGenericStore<Report> {

  public ReportStore() {
    super("reports");
  }

  @Override
  protected String getEntityName() {
    return "report";
  }

  @Override
  protected Class<Report> getEntityClass() {
    return Report.class;
  }

  @Override
  public List<Index> getIndexes() {
    // A compound index on organization and then the lowercased name matches the listing's
    // organization filter and its ascending name sort.
    return Arrays.asList(new Index().ascending(ORGANIZATION_ID).ascending(NAME_LOWER));
  }

  private Fields getStubFields() {
    // Projection for listings; description, access and the report's query parts such as from,
    // where and selections are left out.
    return new Fields()
            .include(_ID, CREATOR_ID, CREATED, LAST_UPDATED, NAME, ORGANIZATION_ID);
  }

  public Patch createPatch(Report original, PatchUpdate<Report> patchUpdate) {
    Query query = createQuery(original.getId());
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, query);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }

  public List<ReportSummary> findByFilter(User actor, Organization organization, Long offset, Long pagesize, QueryContext ctx) {
    // organization must be non-null because its id is read here; the access check for the actor
    // uses the "view" action.
    Query query = createQuery()
            .organizationId(organization.getId())
            .access(actor, organization, "view");
    if (ctx != null) {
      // The count is taken before paging so that it reports all reports visible to the actor, not
      // just this page.
      ctx.setResultSize(count("count-reports", query));
    }
    query.page(offset, pagesize);
    query.orderAsc(NAME_LOWER);
    return findEntities("find-reports", query, getStubFields(), ReportSummary.class);
  }

  public Report findByIdForView(User actor, Organization organization, ObjectId reportId) {
    return findById(actor, organization, reportId, "view");
  }
  public Report findByIdForEdit(User actor, Organization organization, ObjectId reportId) {
    return findById(actor, organization, reportId, "edit");
  }

  protected Report findById(User actor, Organization organization, ObjectId reportId, String... actions) {
    // Combines the id with the organization and access conditions, so a report from another
    // organization, or one the actor may not use for the given actions, does not match.
    Query query = createQuery(reportId)
            .organizationId(organization.getId())
            .access(actor, organization, actions);
    return findEntity("find-report", query);
  }

  public Report update(Patch patch) {
    // Applies the Patch's update to the document matched by its id query from createPatch.
    return findAndModify("update-report", patch.getQuery(), patch.getUpdate());
  }
}
