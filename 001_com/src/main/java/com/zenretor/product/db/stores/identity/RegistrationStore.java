/*
 * Stores registrations in the "registrations" collection and finds them by code, lowercased email
 * of the nested user, id, or a paged filter on organization, email pattern and creation time.
 * Codes are the main key: they are indexed, have a public query helper, and are used to set the
 * picture id. removeOrganization detaches a registration from an organization by unsetting
 * organizationId on the one matching by organization and invitee email.
 */
package com.zenretor.product.db.stores.identity;

import com.zenretor.model.Registration;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.stores.AbstractGenericStore;
import com.zenretor.product.db.stores.QueryContext;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class RegistrationStore extends AbstractGenericStore<Registration> {
	
  public RegistrationStore() {
    super("registrations");
  }

  @Override
  public List<Index> getIndexes(){
    return Arrays.asList(
      // find registration by code
      new Index().ascending(RegistrationFields.CODE)
    );
  }
  
  @Override
  protected String getEntityName() {
    return "registration";
  }
  
  @Override
  protected Class<Registration> getEntityClass() {
    return Registration.class;
  }

  public Query createQuery(String code) {
    // Exact match on the registration code field, which the only index covers.
    return createQuery().equal(RegistrationFields.CODE, code);
  }

  public Registration findByMailAddress(String mailAddress) {
    // A null address returns null without querying.
    if (mailAddress == null) {
      return null;
    }
    String mailAddressLower = mailAddress.toLowerCase();
    return findEntity("find-registration-mail", createQuery().equal(RegistrationFields.USER+"."+UserFields.EMAIL_ADDRESS_LOWER, mailAddressLower));
  }

  public Registration findByCode(String code) {
    return findEntity("find-registration-code", createQuery(code));
  }

  public void setPictureId(String code, ObjectId pictureId) {
    findAndModifyEntity("update-registration-picture", createQuery(code), createUpdate().set(RegistrationFields.PICTURE_ID, pictureId));
  }

  public void removeOrganization(ObjectId organizationId, String inviteeMailAddress) {
    // A null address leaves the registration unchanged.
    if (inviteeMailAddress == null) {
      return;
    }
    String inviteeMailAddressLower = inviteeMailAddress.toLowerCase();
	// Only a registration belonging to the given organization and whose user email matches the
	// lowercased address loses its organizationId.
	findAndModifyEntity("modify-registration-remove-org",
	createQuery().organizationId(organizationId).equal(RegistrationFields.USER+"."+UserFields.EMAIL_ADDRESS_LOWER, inviteeMailAddressLower), createUpdate().unset(RegistrationFields.ORGANIZATION_ID));
  }
  
  @Override
  public Registration findById(ObjectId registrationId) {
    // A null id returns null without querying.
    if (registrationId != null) {
  	  return findEntity("find-registration-id", createQuery(registrationId));
    }
    return null;
  }

  public List<Registration> findByFilter(ObjectId organizationId, String emailAddress, LocalDateTime after, LocalDateTime before, Long offset, Long pagesize, QueryContext ctx) {
	  Query query = createQuery();
	  if (organizationId != null) {
		  query.organizationId(organizationId);
	  }
	  if (emailAddress != null && !emailAddress.isEmpty()) {
		  // The user sub document of a registration might be missing
		  query.and(createQuery().exists("user"), createQuery().equal(RegistrationFields.USER+"."+UserFields.EMAIL_ADDRESS_LOWER, Pattern.compile(Pattern.quote(emailAddress.trim()), Pattern.CASE_INSENSITIVE)));
	  }
	  filterTimespan(query, RegistrationFields.CREATED, after, before);
	  if (ctx != null) {
		  // Counted before ordering and paging, so the context gets the total number of matches.
		  ctx.setResultSize(count("count-registrations", query));
	  }
	  // Newest registrations come first in each page.
	  query.orderDesc("created").page(offset, pagesize);
		return findEntities("find-registrations", query);
  }
}
