/*
 * REST endpoints for an organization's reports: create, list, read, update and delete, plus
 * generating a selection's result and exporting it as CSV. Every endpoint first requires the actor
 * to have the 'Action.CreateReports' feature. Single-report reads use ReportStore.findByIdForView
 * and answer 404 when it returns null. Updates also test the report's ACL for 'edit', and deletes
 * use findByIdForEdit. The CSV export reuses generateReport for its checks and data, then builds
 * columns from the chosen selection and writes header and rows with ReportCSVWriter.
 */
package com.zenretor.controllers;

import com.zenretor.controllers.model.ReportSummary;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.ReportStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.export.csv.CsvExportContext;
import com.zenretor.product.export.csv.writers.CSVWriter;
import com.zenretor.product.export.csv.writers.ReportCSVWriter;
import com.zenretor.product.report.Report;
import com.zenretor.product.report.ReportColumnImpl;
import com.zenretor.product.report.ReportGenerator;
import com.zenretor.product.report.ReportImpl;
import com.zenretor.product.report.ReportResult;
import com.zenretor.product.report.Selection;
import com.zenretor.product.report.util.ReportColumnImplCreator;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.ResponseContentType;
import com.zenretor.rest.Secured;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Time;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class ReportController extends AbstractController {

  @Secured
  @Post("/{organizationKey}/reports")
  public Report createReport(@Authorized User actor, @PathParam("organizationKey") Organization organization, @Body Report report) {
    checkCanUseReporting(actor);
    // One timestamp is used for both created and lastUpdated, so a new report starts with the two
    // equal.
    LocalDateTime now = Time.now();
    
    report.creatorId(actor.getId())
          .organizationId(organization.getId())
          .created(now)
          .lastUpdated(now);
    // nameLower is a lowercased copy of the name, set only when a name is given.
    if (report.getName() != null) {
      report.nameLower(report.getName().toLowerCase());
    }

    // The creator receives a new ACL granting view and edit, which replaces any access sent in the
    // request body.
    AccessControlList access = new AccessControlList();
    access.permissionUser(actor, "view");
    access.permissionUser(actor, "edit");
    report.setAccess(access);
    
    // The report returned by the store's insert is what the client receives.
    report = resolve(ReportStore.class).insert(report);
    return report;
  }


  
  @Secured
  @Get("/{organizationKey}/reports")
  public List<ReportSummary> getReports(@Authorized User actor,
                                        @PathParam("organizationKey") Organization organization,
                                        @QueryParam("offset") Long offset,
                                        @QueryParam("pagesize") Long pagesize,
                                        RequestContext ctx)
  {
    checkCanUseReporting(actor);
    // offset and pagesize are boxed query values that are null when absent; they are passed to the
    // store unchanged.
    return resolve(ReportStore.class).findByFilter(actor, organization, offset, pagesize, ctx);
  }

  @Secured
  @Get("/{organizationKey}/reports/{reportId}")
  public Report getReport(@Authorized User actor,
                          @PathParam("organizationKey") Organization organization,
                          @PathParam("reportId") ObjectId reportId) {
    checkCanUseReporting(actor);
    
    Report report = resolve(ReportStore.class).findByIdForView(actor, organization, reportId);
    NotFoundException.checkNotNull(report);
    return report;
  }

  @Secured
  @Put("/{organizationKey}/reports/{reportId}")
  public Report updateReport(@Authorized User actor,
                             @PathParam("organizationKey") Organization organization,
                             @PathParam("reportId") ObjectId reportId,
                             @Body PatchUpdate<Report> update)
  {
    checkCanUseReporting(actor);
    Report report = resolve(ReportStore.class).findByIdForView(actor, organization, reportId);
    NotFoundException.checkNotNull(report);
    // The lookup uses view access and edit is checked separately: a report that is not found gives
    // 404, and one that is visible but not editable gives 403.
    ForbiddenException.checkTrue(report.hasAccess(organization, actor, "edit"), "You don't have edit permission.");

    Patch patch = resolve(ReportStore.class).createPatch(report, update);
    // An empty patch skips the store update and returns the report as loaded.
    if (!patch.isEmpty()) {
      report = resolve(ReportStore.class).update(patch);
    }
    return report;
  }

  @Secured
  @Delete("/{organizationKey}/reports/{reportId}")
  public void deleteReport(@Authorized User actor,
                           @PathParam("organizationKey") Organization organization,
                           @PathParam("reportId") ObjectId reportId)
  {
    checkCanUseReporting(actor);
    // Uses the edit lookup. When it returns null, the request ends without error and nothing is
    // deleted.
    Report report = resolve(ReportStore.class).findByIdForEdit(actor, organization, reportId);
    if (report != null) {
      resolve(ReportStore.class).delete(report);
    }
  }

  @Secured
  @Get("/{organizationKey}/reports/{reportId}/results/{selectionId}")
  public ReportResult generateReport(@Authorized User actor,
                                           @PathParam("organizationKey") Organization organization,
                                           @PathParam("reportId") ObjectId reportId,
                                           @PathParam("selectionId") String selectionId)
  {
    checkCanUseReporting(actor);
    Report report = resolve(ReportStore.class).findByIdForView(actor, organization, reportId);
    NotFoundException.checkNotNull(report);
    // A selection id that the report lacks is reported as not found rather than as a bad request.
    NotFoundException.checkTrue(report.hasSelection(selectionId), "The report contains no selection with the ID '" + selectionId + "'");

    ReportGenerator reportGenerator = resolve(ReportGenerator.class);
    return reportGenerator.generate(report, selectionId);
  }

  @Secured
  @Get("/{organizationKey}/reports/{reportId}/export/{selectionId}/csv")
  @ResponseContentType("text/csv")
  public String exportReport(@Authorized User actor,
                                           @PathParam("organizationKey") Organization organization,
                                           @PathParam("reportId") ObjectId reportId,
                                           @PathParam("selectionId") String selectionId,
                                           @QueryParam("format") String format,
                                           RequestContext ctx)
  {
      
    checkCanUseReporting(actor);
    
    Report report = resolve(ReportStore.class).findByIdForView(actor, organization, reportId);
    // generateReport repeats the feature check and the same view lookup, and throws
    // NotFoundException when that lookup or the selection check fails, so report is in use only
    // after a successful lookup.
    ReportResult reportResult = generateReport(actor, organization, reportId, selectionId);
    CSVWriter writer = new ReportCSVWriter().csvFormat(format);
    
    Map<ObjectId,User> users = new HashMap<ObjectId,User>();
    // The result keys users by id string, while the export context takes ObjectId keys, so each
    // key is parsed here.
    for (String userIdString: reportResult.getUsers().keySet()){
      users.put(new ObjectId(userIdString), reportResult.getUsers().get(userIdString));
    }

    List<Selection> selections = report.getSelections();
    // The first selection whose id exactly equals selectionId is used.
    Optional<Selection> optional = selections.stream().filter(select -> (isSelectionIdPresent(select, selectionId))).findFirst();
    if (!optional.isPresent()) {
      throw new NotFoundException("Could not find selection with ID " + selectionId + " in report " + reportId);
    }
    
    List<ReportColumnImpl> reportColumns = createReportProperties(report, optional.get());
    
    // The header is written from the selection's columns. The context carries the result's users
    // plus UserStore.findStubById as a user resolver.
    writer.writeHeader(reportColumns, new CsvExportContext().users(users).userResolver(resolve(UserStore.class)::findStubById));
    try {
      writer.writeBody(reportResult.getRows());
    } catch (UnsupportedOperationException e) {
      throw new BadRequestException("Export with empty rows is not supported");
    }
    // Quotes and line breaks would break out of the header value
    String filename = (reportResult.getReportName()+"_export.csv").replaceAll("[\"\\r\\n]", "_");
    // For example, a report named Q1 "final" yields the header value attachment; filename="Q1
    // _final__export.csv".
    ctx.getHttpServletResponse().addHeader("Content-Disposition", "attachment; filename=\""+filename+"\"");
    return writer.toString();
  
  }

  private List<ReportColumnImpl> createReportProperties(Report report, Selection selection) {
    ReportColumnImplCreator creator = new ReportColumnImplCreator(report, dependencies);
    // Columns come from ReportColumnImplCreator for this selection. They are also added to a
    // ReportImpl built with the report's groupBy when one is set, and the creator's list itself is
    // returned.
    List<ReportColumnImpl> properties = creator.createColumnsForSelection(selection);
    ReportImpl reportImpl;
    if (report.getGroupBy() != null) {
      reportImpl = new ReportImpl(report.getGroupBy());
    }
    else {
      reportImpl = new ReportImpl();
    }
    reportImpl.addColumns(properties);
    return properties;
  }


  private static void checkCanUseReporting(User actor) {
    actor.checkFeature("Action.CreateReports");
  }
  
  private boolean isSelectionIdPresent(Selection selection, String selectionId) {
    // Exact, case-sensitive comparison of the selection's id with the path value.
    return selection.getId().equals(selectionId);
  }
}
