/*
 * Stores ZapierActivityDescriptor entities in "activityDescriptors", indexed by organization id
 * and by apiKey. Deletion is soft: markDescriptorDeleted sets a deleted field, and the
 * organization and id lookups skip documents where that field exists, while findByIdWithDeleted
 * and both findByKey variants do not. Target URLs are kept as a set that is added to and pulled
 * from in place. Form updates derive the input descriptors from the form's fields and write both
 * in one call.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.Organization;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.descriptors.ZapierActivityDescriptor;
import com.zenretor.product.form.Form;
import com.zenretor.product.form.FormField;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.types.BindingLessInputDescriptor;
import com.zenretor.workflow.impl.util.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class ActivityDescriptorStore extends AbstractGenericStore<ZapierActivityDescriptor> {

  public ActivityDescriptorStore() {
    super("activityDescriptors");
  }

  @Override
  public List<Index> getIndexes() {
    return Lists.of(
      new Index().ascending("organizationId"),
      new Index().ascending("apiKey")
    );
  }

  public ZapierActivityDescriptor insertZapierActivityDescriptor(ZapierActivityDescriptor activityDescriptor) {
    return insert(activityDescriptor);
  }

  public List<ZapierActivityDescriptor> findAllDescriptorsByOrganization(Organization organization) {
    return findEntities("find-descriptors-by-org",
      createQuery().organization(organization).doesNotExist("deleted")
    );
  }

  @Override
  public ZapierActivityDescriptor findById(ObjectId id) {
    return findEntity("find-descriptor-by-id", createQuery(id).doesNotExist("deleted"));
  }

  public ZapierActivityDescriptor findByIdWithDeleted(ObjectId id) {
    return findEntity("find-descriptor-by-id-including-deleted", createQuery(id));
  }

  public ZapierActivityDescriptor findById(ObjectId id, Organization organization) {
    Query query = createQuery(id).organization(organization).doesNotExist("deleted");
    return findEntity("find-descriptor-by-id", query);
  }

  public ZapierActivityDescriptor findByKey(String apiKey, Organization organization) {
    return  findEntity("find-descriptor-by-key",
      createQuery().organization(organization).equal("apiKey", apiKey));
  }

  public ZapierActivityDescriptor findByKey(String apiKey) {
    return  findEntity("find-descriptor-by-key",
      createQuery().equal("apiKey", apiKey));
  }

  // persist the given form and update the related input descriptors
  public ZapierActivityDescriptor updateFormAndInputDescriptors(ZapierActivityDescriptor descriptor) {
    // A null form or field list gives an empty list, which then replaces the stored input
    // descriptors.
    List<InputDescriptor> inputDescriptors = convertFormToInputDescriptors(descriptor.getForm());
    // Set on the descriptor before writing, so the in-memory object matches what is stored.
    descriptor.inputDescriptors(inputDescriptors);
    // Matches on id alone, without an organization condition.
    return findAndModifyEntity("update-activity-descriptor",
      new Query().
        _id(descriptor.getId()),
        new Update()
          .set("inputDescriptors", entitiesToMongo(descriptor.getInputDescriptors()))
          .set("form", entityToMongo(descriptor.getForm())),
          ZapierActivityDescriptor.class);
  }

  public ZapierActivityDescriptor updateTargetUrl(ZapierActivityDescriptor descriptor, String targetUrl) {
    // addToSet leaves targetUrls unchanged when the URL is already there, so the same URL is never
    // stored twice.
    return findAndModify("update-targetUrl", createQuery(descriptor.getId()),
      createUpdate().addToSet("targetUrls", targetUrl));
  }

  public ZapierActivityDescriptor removeTargetUrl(ZapierActivityDescriptor descriptor, String targetUrl) {
    // pull removes every copy of the URL and leaves the list unchanged when it is absent.
    return findAndModify("remove-targetUrl", createQuery(descriptor.getId()),
      createUpdate().pull("targetUrls", targetUrl));
  }

  public void markDescriptorDeleted(ObjectId id, Organization organization) {
    // The lookups test only whether deleted exists, so setting it hides the descriptor from them.
    findAndModifyEntity("mark-activity-descriptor-deleted",
      createQuery(id).organization(organization),
      createUpdate().set("deleted", true),
      ZapierActivityDescriptor.class);
  }

  private List<InputDescriptor> convertFormToInputDescriptors(Form form) {
    if (form == null) {
      return new ArrayList<>();
    }
    List<FormField> fields = form.getFields();
    if (fields == null) {
      return new ArrayList<>();
    }
    // One BindingLessInputDescriptor per form field, kept in field order.
    return fields.stream()
      .map((field) -> new BindingLessInputDescriptor(field))
      .collect(Collectors.toList());
  }

  @Override
  protected String getEntityName() {
    return "activities";
  }

  @Override
  protected Class<ZapierActivityDescriptor> getEntityClass() {
    return ZapierActivityDescriptor.class;
  }
}
