/*
 * Lets organization admins browse the object types of a linked Salesforce account and keep chosen
 * ones as stored type descriptors. The five non-stored listing routes share one path: load the
 * account, require that it belongs to the calling user, fetch one category of sobjects from the
 * service, and convert each with createTDsFromSobjects. They then pass the result through
 * compareWithStore, which drops every type whose external type name the organization has already
 * stored. getSobject previews one type's fields without storing anything, while the POST route
 * builds a full descriptor from the service and inserts it. The remaining routes read, update the
 * fields of, or delete stored descriptors by id within the organization, and neither use the
 * account id nor check the account.
 */
package com.zenretor.controllers;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.AccountStore;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.product.integration.salesforce.SalesforceAccount;
import com.zenretor.product.integration.salesforce.SalesforceService;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFField;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFsobject;
import com.zenretor.product.integration.salesforce.trigger.SalesforceMessageTriggerDescriptor;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.rest.Authorization;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.Secured;
import com.zenretor.workflow.impl.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Controller handles the client communication for all things Type Descriptor.
 */
public class SalesforceTypesController extends AbstractController {
	private static final Logger log = LoggerFactory.getLogger(SalesforceTypesController.class);

	/**
	 * Get all the available Types for the specified salesforce account.
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Get("/{organizationKey}/services/salesforce/{accountId}/types/non-stored/all")
	public List<TypeDescriptor> getAllTypes(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId) {

		SalesforceService salesforceService = (SalesforceService) resolve(ServiceRegistry.class).getService("salesforce");
		SalesforceAccount account = (SalesforceAccount) resolve(AccountStore.class).findById(accountId);

		// The account must exist and belong to the authenticated user, so an account owned by
		// someone else gets the same not-found answer as a missing one. The null test comes first
		// so getUserId is never called on null.
		NotFoundException.checkTrue(account != null && (user.id.equals(account.getUserId())), "The account does not exist.");

		// This route asks for all types; the four routes below take the same steps and differ only
		// in which service call supplies the sobjects.
		List<SFsobject> allTypes = salesforceService.getAllTypes(account);
		List<TypeDescriptor> typeDescriptors = createTDsFromSobjects(org, allTypes, account);


		// compare the two lists, fetchedTDs against storedTDs and return the differences(new Salesforce Types), differentTDs

		return compareWithStore(typeDescriptors, org);
	}

	/**
	 * Get all the Creatable Types for the specified salesforce account.
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Get("/{organizationKey}/services/salesforce/{accountId}/types/non-stored/creatable")
	public List<TypeDescriptor> getAllCreatableTypes(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId) {

		SalesforceService salesforceService = (SalesforceService) resolve(ServiceRegistry.class).getService("salesforce");
		SalesforceAccount account = (SalesforceAccount) resolve(AccountStore.class).findById(accountId);

		NotFoundException.checkTrue(account != null && (user.id.equals(account.getUserId())), "The account does not exist.");

		List<SFsobject> creatables = salesforceService.getAllCreatables(account);

		List<TypeDescriptor> fetchedTDs = createTDsFromSobjects(org, creatables, account);

		return compareWithStore(fetchedTDs, org);
	}

	/**
	 * Get all the Updatable Types for the specified salesforce account.
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Get("/{organizationKey}/services/salesforce/{accountId}/types/non-stored/updatable")
	public List<TypeDescriptor> getAllUpdatableTypes(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId) {

		SalesforceService salesforceService = (SalesforceService) resolve(ServiceRegistry.class).getService("salesforce");
		SalesforceAccount account = (SalesforceAccount) resolve(AccountStore.class).findById(accountId);

		NotFoundException.checkTrue(account != null && (user.id.equals(account.getUserId())), "The account does not exist.");

		List<SFsobject> updatables = salesforceService.getAllUpdatables(account);

		List<TypeDescriptor> fetchedTDs = createTDsFromSobjects(org, updatables, account);

		return compareWithStore(fetchedTDs, org);
	}

	/**
	 * Get all the Deletable Types for the specified salesforce account.
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Get("/{organizationKey}/services/salesforce/{accountId}/types/non-stored/deletable")
	public List<TypeDescriptor> getAllDeletableTypes(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId) {

		SalesforceService salesforceService = (SalesforceService) resolve(ServiceRegistry.class).getService("salesforce");
		SalesforceAccount account = (SalesforceAccount) resolve(AccountStore.class).findById(accountId);

		NotFoundException.checkTrue(account != null && (user.id.equals(account.getUserId())), "The account does not exist.");

		List<SFsobject> deletables = salesforceService.getAllDeletables(account);

		List<TypeDescriptor> fetchedTDs = createTDsFromSobjects(org, deletables, account);

		return compareWithStore(fetchedTDs, org);
	}

	/**
	 * Get all the Functional Types for the specified salesforce account.
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Get("/{organizationKey}/services/salesforce/{accountId}/types/non-stored/")
	public List<TypeDescriptor> getAllFunctionalTypes(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId) {

		SalesforceService salesforceService = (SalesforceService) resolve(ServiceRegistry.class).getService("salesforce");
		SalesforceAccount account = (SalesforceAccount) resolve(AccountStore.class).findById(accountId);

		NotFoundException.checkTrue(account != null && (user.id.equals(account.getUserId())), "The account does not exist.");

		// getAllFunctionals is the source here, and this route's path ends in a slash after
		// non-stored, unlike the other four.
		List<SFsobject> functionals = salesforceService.getAllFunctionals(account);

		List<TypeDescriptor> fetchedTDs = createTDsFromSobjects(org, functionals, account);

		return compareWithStore(fetchedTDs, org);
	}

	/**
	 * creates TypeDescriptors based on SFsobjects, see {@link TypeDescriptor}
	 */
	private List<TypeDescriptor> createTDsFromSobjects(Organization org, List<SFsobject> allTypes, SalesforceAccount account) {
		// Each sobject becomes an unsaved descriptor with no id and no fields. Its label becomes
		// the name, its API name the externalType that compareWithStore matches on, and its three
		// permission flags are copied. For example, an sobject labelled Opportunity Line Item with
		// name OpportunityLineItem gives a descriptor named Opportunity Line Item with external
		// type OpportunityLineItem. An empty input yields an empty list.
		List<TypeDescriptor> typeDescriptors = new ArrayList<>();
		for (SFsobject type : allTypes) {
			TypeDescriptor typeDescriptor = new TypeDescriptor();
			typeDescriptor.name(type.getLabel())
			.organizationId(org.getId())
			.externalType(type.getName())
			.externalOrganisationId(account.getSalesforceOrganisationId())
			.creatable(type.isCreateable())
			.updatable(type.isUpdateable())
			.deletable(type.isDeletable());
			typeDescriptors.add(typeDescriptor);
		}
		return typeDescriptors;
	}

	/**
	 * Compare the two lists, fetchedTDs against storedTDs. This returns non-stored(differentTDs) Types.
	 * @param fetchedTDs
	 * @param organization
	 * @return non-stored Types; differentTDs
	 */
	private List<TypeDescriptor> compareWithStore(List<TypeDescriptor> fetchedTDs, Organization organization) {
		// Matching is by external type name only, against whatever findByOrganization returns for
		// the organization, whichever account those came from. Trace: fetched A, B, C and stored
		// B, D give similar {B} and different {A, C, D}; D is skipped by the storedTDNames check,
		// so A and C are returned. The net result is the fetched descriptors whose name is not
		// stored, in HashSet iteration order rather than fetched order.
		ArrayList<String> fetchedTDNames = getTDNames(fetchedTDs);
		List<TypeDescriptor> storedTDs = resolve(TypeDescriptorStore.class).findByOrganization(organization.getId());
		ArrayList<String> storedTDNames = getTDNames(storedTDs);

		Collection<String> similar = new HashSet<String>(fetchedTDNames);
		Collection<String> different = new HashSet<String>(fetchedTDNames);
		different.addAll(storedTDNames);
		similar.retainAll(storedTDNames);
		different.removeAll(similar);

		// add full TD objects to differentTDs
		ArrayList<TypeDescriptor> differentTDs = new ArrayList<>();
		for (String typeName : different) {
			if (!storedTDNames.contains(typeName)) {
				// Every fetched descriptor with that external type is added, so two fetched
				// entries sharing a name both appear.
				for (TypeDescriptor fetchedTD : fetchedTDs) {
					if (fetchedTD.getExternalType().equals(typeName)) {
						differentTDs.add(fetchedTD);
					}
				}
			}
		}

		return differentTDs;
	}

	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Put("/{organizationKey}/services/salesforce/{accountId}/types/{typeId}")
	public TypeDescriptor putFields(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId, @Body TypeDescriptor typeDescriptor) {
		// The descriptor is chosen by the id in the body, not by a typeId argument, and the lookup
		// is scoped to the organization, so an id from another organization gives not-found. Only
		// the fields are written. The response is the stored copy with the body's fields set on
		// it, so every other property comes from the store, not the client.
		TypeDescriptor storedTD = resolve(TypeDescriptorStore.class).findById(org.getId(), typeDescriptor.getId());
		NotFoundException.checkNotNull(storedTD, "The type descriptor doesn't exist.");
		resolve(TypeDescriptorStore.class).updateSetFields(org.getId(), typeDescriptor);
		storedTD.setFields(typeDescriptor.getFields());
		return storedTD;
	}

	/**
	 * Get the external type names of the given list of TypeDescriptors
	 * @param typeDescriptorList
	 * @return the external type names from the given typeDescriptorList
	 */
	private ArrayList<String> getTDNames(List<TypeDescriptor> typeDescriptorList) {
		// Names keep the list's order and duplicates; compareWithStore turns them into sets.
		ArrayList<String> list = new ArrayList<>();
		for (TypeDescriptor typeDescriptor : typeDescriptorList) {
			list.add(typeDescriptor.getExternalType());
		}
		return list;
	}

	/**
	 * get all stored types for the given organization
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Get("/{organizationKey}/services/salesforce/{accountId}/types/stored")
	public List<TypeDescriptor> getStoredTypes(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId) {
		// The organization's descriptors are returned without any filtering by account.
		return resolve(TypeDescriptorStore.class).findByOrganization(org.getId());

	}

	/**
	 * Create a {@link TypeDescriptor} from the server side.
	 * @param typeName the type name of the type, e.g.: "Account"
	 * @return the {@link TypeDescriptor}
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Get("/{organizationKey}/services/salesforce/{accountId}/types/{typeName}")
	public TypeDescriptor getSobject(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId, @PathParam("typeName") String typeName) {
		SalesforceService sfs = (SalesforceService)resolve(ServiceRegistry.class).getService("salesforce");
		SalesforceAccount account = (SalesforceAccount) resolve(AccountStore.class).findById(accountId);

		NotFoundException.checkTrue(account != null && (user.id.equals(account.getUserId())), "The account does not exist.");

		List<SFField> fields = sfs.getAllFieldsByType(account, typeName);
		// The preview descriptor carries only fields, each with key, parsed type and required flag
		// but no label name. It has no id, organization or external type, and nothing is stored.
		TypeDescriptor typeDescriptor = new TypeDescriptor();
		for (SFField field : fields) {
			TypeDescriptorField typeDescriptorField = new TypeDescriptorField();
			typeDescriptorField.key(field.getName())
			.type(SalesforceMessageTriggerDescriptor.parseType(field.getType()))
			.required(field.isRequired());
			typeDescriptor.field(typeDescriptorField);
		}

		return typeDescriptor;
	}

	/**
	 * Get {@link TypeDescriptor} from the Client
	 * @param td Type Descriptor with all its {@link TypeDescriptorField}
	 * @return the newly stored {@link TypeDescriptor}, built from the Salesforce type.
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Post("/{organizationKey}/services/salesforce/{accountId}/types")
	public TypeDescriptor getType(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId, @Body TypeDescriptor td) {

		SalesforceService service = (SalesforceService)resolve(ServiceRegistry.class).getService("salesforce");
		SalesforceAccount account = (SalesforceAccount) resolve(AccountStore.class).findById(accountId);

		NotFoundException.checkTrue(account != null && (user.id.equals(account.getUserId())), "The account does not exist.");

		// The external type is the only body value used for the lookup; apart from the three
		// permission flags taken from the body, the descriptor is built from the service's answer.
		SFsobject type = service.getType(account, td.getExternalType());
		TypeDescriptor returnedType = new TypeDescriptor().name(type.getLabel())
				.externalType(type.getName())
				.organizationId(org.getId())
				.externalOrganisationId(account.getSalesforceOrganisationId())
				.id(new ObjectId()) // set our own id to the TypeDescriptor
		.creatable(td.isCreatable())
		.updatable(td.isUpdatable())
		.deletable(td.isDeletable())
		.key(type.getName());
		for (SFField field : type.getFields()) {
			TypeDescriptorField typeDescriptorField = new TypeDescriptorField();
			typeDescriptorField.key(field.getName())
			.type(SalesforceMessageTriggerDescriptor.parseType(field.getType()))
			.required(field.isRequired())
			.name(field.getLabel());
			returnedType.field(typeDescriptorField);
		}

		// A fresh id is set before insert, so posting the same type twice stores two descriptors
		// with different ids. Once stored, the type drops out of the non-stored listings because
		// compareWithStore matches its external type.
		resolve(TypeDescriptorStore.class).insert(returnedType);
		return returnedType;
	}

	/**
	 * Get a stored Type descriptor by specifying its Type Id.
	 * @param typeId
	 * @return the TypeDescriptor specified by typeId
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Get("/{organizationKey}/services/salesforce/{accountId}/types/stored/{typeId}")
	public TypeDescriptor getTypeDescriptorFromStore(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId, @PathParam("typeId") ObjectId typeId) {
		// No not-found check is made here; the store's result is returned as it is.
		TypeDescriptor typeDescriptor = resolve(TypeDescriptorStore.class).findById(org.getId(), typeId);
		return typeDescriptor;
	}

	/**
	 * Delete the type specified by typeId.
	 * @param typeId
	 */
	@Secured(Authorization.ORGANIZATION_ADMIN)
	@Delete("/{organizationKey}/services/salesforce/{accountId}/types/{typeId}")
	public void deleteTypeFromStore(@Authorized User user, @PathParam("organizationKey") Organization org, @PathParam("accountId") ObjectId accountId, @PathParam("typeId") ObjectId typeId) {
		TypeDescriptor descriptor = resolve(TypeDescriptorStore.class).findById(org.getId(), typeId);
		// A descriptor absent from the organization is ignored without error, so repeating a
		// delete succeeds and an id from another organization deletes nothing.
		if (descriptor != null) {
			resolve(TypeDescriptorStore.class).delete(descriptor);
		}
	}
}
