/*
 * Converts MongoDB documents of a workflow model from an older layout with short or internal keys
 * ("n", "pa", "className", "acl", ...) into a layout with descriptive keys, rewriting each part in
 * place as a BasicDBObject tree. Subclasses pass processes, activities, transitions, variables,
 * forms and triggers to the protected convert methods, which call the private helpers for each
 * nested part. State shared between calls imposes an order: convertVariable fills variableTypes
 * and saveVariableIds fills workflowVariableIds, and convertCondition and convertScriptTask read
 * them, so variables must be converted first. Every call of log inserts into migrationLog, and
 * removeInvalidIdentities reads db, so subclasses must set both before converting.
 * getOldCollection keeps a static cache of the source collections it renames with an "_OLD_"
 * prefix.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

import org.bson.types.ObjectId;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renamed collections and fields, made custom changes to variables, forms and tasks.
 */

public abstract class MigrationZenretor3 extends DefaultMigration {

	/**
	 * Read only by removeInvalidIdentities, which looks up the users, groups and organizations
	 * collections in it; nothing in this class assigns it.
	 */
	protected DB db;
	/**
	 * Ids (hex strings) of the current workflow's variables. saveVariableIds replaces the set for
	 * each workflow, and convertScriptTask drops any script mapping whose variable id is not in
	 * it, so the set must match the workflow being converted.
	 */
	protected Set<String> workflowVariableIds = new HashSet<>();
	/**
	 * Chooses the slf4j method in log; anything other than ERROR or WARN is logged at info.
	 */
	protected enum LogLevel {
		INFO,
		WARN,
		ERROR
	}
	private static final Logger log = LoggerFactory.getLogger(MigrationZenretor3.class);
	/**
	 * Set once when the class loads and written as the "migration" field of every log record, so
	 * all records written while this class is loaded carry the same value.
	 */
	private static final Date start = new Date();

	/**
	 * Maps each fully qualified name stored in an old document's "className" to the short name
	 * convertClassName writes; several keys share one value, so the mapping cannot be reversed. A
	 * className missing from this map stays in place and is logged.
	 */
	protected static final Map<String, String> typeMappings = new HashMap<String, String>() {{
		put("com.zenretor.model.activities.EndEvent", "endEvent");
	    put("com.zenretor.model.activities.ExclusiveGateway", "exclusiveGateway");
	    put("com.zenretor.model.activities.GoogleFileUpload", "googleDriveFileUpload");
	    put("com.zenretor.model.activities.JavaScript", "scriptTask");
	    put("com.zenretor.model.activities.ParallelGateway", "parallelGateway");
	    put("com.zenretor.model.activities.SendEmail", "emailTask");
	    put("com.zenretor.model.activities.StartEvent", "startEvent");
	    put("com.zenretor.model.activities.UserTask", "userTask");
	    put("com.zenretor.model.activities.DataMapper", "dataMapper");
	    put("com.zenretor.model.triggers.Trigger", "trigger");
	    put("com.zenretor.model.triggers.FormTrigger", "form");
	    put("com.zenretor.model.triggers.MailTrigger", "email");
	    put("com.zenretor.model.service.box.BoxFileUpload", "boxFileUpload");
	    put("com.zenretor.model.service.box.event.BoxFileUploadEvent", "boxFileUpload");
	    put("com.zenretor.model.service.google.GoogleCloudPrintActivity", "googleCloudPrint");
	    put("com.zenretor.model.service.salesforce.SalesforceCreateLeadAction", "userTask");
	    put("com.zenretor.model.service.salesforce.SalesforceCreateLeadEvent", "salesforceCreateLead");
	    put("com.zenretor.model.service.salesforce.action.SalesforceCreateAccountAction", "salesforceCreateAccount");
	    put("com.zenretor.model.service.salesforce.action.SalesforceCreateLeadAction", "salesforceCreateLead");
	    put("com.zenretor.model.service.salesforce.action.SalesforceEditOpportunityAction", "salesforceEditOpportunity");
	    put("com.zenretor.model.service.salesforce.action.SalesforceUpdateLeadAction", "salesforceUpdateLead");
	    put("com.zenretor.model.service.salesforce.event.SalesforceCreateAccountEvent", "salesforceCreateAccount");
	    put("com.zenretor.model.service.salesforce.event.SalesforceCreateLeadEvent", "salesforceCreateLead");
	    put("com.zenretor.model.service.salesforce.event.SalesforceOpportunityEvent", "salesforceOpportunityEvent");
	    put("com.zenretor.model.service.salesforce.trigger.SalesforceMessageTrigger", "salesforceMessage");
	    put("com.zenretor.model.service.zenvolor.ZenvolorApprovalWorkflowTrigger", "approvalWorkflow");
	    put("com.zenretor.model.service.zenvolor.ZenvolorChangeStateActivity", "changeState");
	    put("com.zenretor.model.types.BooleanType", "boolean");
	    put("com.zenretor.model.types.CustomType", "custom");
	    put("com.zenretor.model.types.DateType", "date");
	    put("com.zenretor.model.types.EmailAddressType", "emailAddress");
	    put("com.zenretor.model.types.FileType", "fileId");
	    put("com.zenretor.model.types.LinkType", "link");
	    put("com.zenretor.model.types.ListType", "list");
	    put("com.zenretor.model.types.MailType", "emailId");
	    put("com.zenretor.model.types.MoneyType", "money");
	    put("com.zenretor.model.types.NumberType", "number");
	    put("com.zenretor.model.types.ObjectIdType", "oid");
	    put("com.zenretor.model.types.ObjectType", "javaBean");
	    put("com.zenretor.model.types.SelectServiceType", "dynamicChoice");
	    put("com.zenretor.model.types.SelectType", "choice");
	    put("com.zenretor.model.types.StringType", "text");
	    put("com.zenretor.model.types.UserType", "userId");
	    put("com.zenretor.model.events.CaseCreateEvent", "caseCreate");
	    put("com.zenretor.model.events.CommentAddEvent", "commentAdd");
	    put("com.zenretor.model.events.DocumentAddEvent", "fileAdd");
	    put("com.zenretor.model.events.DocumentRemoveEvent", "documentRemove");
	    put("com.zenretor.model.events.ExclusiveGatewayAutoEvent", "exclAuto");
	    put("com.zenretor.model.events.ExecutionAbortedEvent", "executionAbort");
	    put("com.zenretor.model.events.GoogleCloudPrintEvent", "googleCloudPrint");
	    put("com.zenretor.model.events.GoogleFileUploadEvent", "googleFileUpload");
	    put("com.zenretor.model.events.JavaScriptEvent", "js");
	    put("com.zenretor.model.events.ProcessEvent", "prc");
	    put("com.zenretor.model.events.SendEmailEvent", "email");
	    put("com.zenretor.model.events.TaskAbortedEvent", "taskCancel");
	    put("com.zenretor.model.events.TaskAssignEvent", "assign");
	    put("com.zenretor.model.events.TaskCompletedEvent", "complete");
	    put("com.zenretor.model.events.TaskCreateEvent", "taskCreate");
	    put("com.zenretor.model.events.TaskEscalateEvent", "escalate");
	    put("com.zenretor.model.events.TaskReopenEvent", "reopen");
	    put("com.zenretor.model.expression.AndExpression", "and");
	    put("com.zenretor.model.expression.ContainsComparator", "contains");
	    put("com.zenretor.model.expression.ContainsIgnoreCaseComparator", "containsIgnoreCase");
	    put("com.zenretor.model.expression.EqualsComparator", "equals");
	    put("com.zenretor.model.expression.EqualsIgnoreCaseComparator", "equalsIgnoreCase");
	    put("com.zenretor.model.expression.GreaterThanComparator", "greaterThan");
	    put("com.zenretor.model.expression.GreaterThanOrEqualComparator", "greaterThanOrEqual");
	    put("com.zenretor.model.expression.HasNoValueExpression", "hasNoValue");
	    put("com.zenretor.model.expression.HasValueExpression", "hasValue");
	    put("com.zenretor.model.expression.IsAfterComparator", "isAfter");
	    put("com.zenretor.model.expression.IsBeforeComparator", "isBefore");
	    put("com.zenretor.model.expression.IsFalseExpression", "isFalse");
	    put("com.zenretor.model.expression.IsFutureExpression", "isFuture");
	    put("com.zenretor.model.expression.IsMemberOfComparator", "isMemberOf");
	    put("com.zenretor.model.expression.IsNotMemberOfComparator", "isNotMemberOf");
	    put("com.zenretor.model.expression.IsNowExpression", "isNow");
	    put("com.zenretor.model.expression.IsPastExpression", "isPast");
	    put("com.zenretor.model.expression.IsTrueExpression", "isTrue");
	    put("com.zenretor.model.expression.LessThanComparator", "lessThan");
	    put("com.zenretor.model.expression.LessThanOrEqualComparator", "lessThanOrEqual");
	    put("com.zenretor.model.expression.NotContainsComparator", "notContains");
	    put("com.zenretor.model.expression.NotContainsIgnoreCaseComparator", "notContainsIgnoreCase");
	    put("com.zenretor.model.expression.NotEqualsComparator", "notEquals");
	    put("com.zenretor.model.expression.NotEqualsIgnoreCaseComparator", "notEqualsIgnoreCase");
	    put("com.zenretor.model.expression.NotExpression", "not");
	    put("com.zenretor.model.expression.OrExpression", "or");
	    put("com.zenretor.model.service.zenvolor.ZenvolorAccount", "zenvolor");
	    put("com.zenretor.model.service.google.GoogleDriveAccount", "googleDrive");
	    put("com.zenretor.model.service.salesforce.SalesforceAccount", "salesforce");
	    put("com.zenretor.model.service.box.BoxAccount", "box");
	    put("com.zenretor.model.permissions.LicenseAssignmentPermission", "licenseAssignment");
	    put("com.zenretor.model.permissions.LicenseCreationPermission", "licenseCreation");
	    put("com.zenretor.model.permissions.LicenseProfilePermission", "licenseProfile");
	    put("com.zenretor.model.permissions.OwnPackagePermission", "ownPackage");
    }};
	/**
	 * Static cache from the original collection name to the collection after renaming, shared by
	 * all instances until clearOldCollections is called.
	 */
	static Map<String, DBCollection> oldDbCollections = new HashMap<>();
	/**
	 * Converted type objects keyed by variable id string, filled by convertVariable.
	 * convertCondition looks up the left side's expression here, so only an expression that is a
	 * bare variable id matches; "<id>.name" does not.
	 */
	protected Map<String, BasicDBObject> variableTypes = new HashMap<>();
	protected DBCollection sourceForms;
	/**
	 * Receives one record from every log call, which inserts on it directly, so it must be
	 * assigned before any conversion can log.
	 */
	protected DBCollection migrationLog;

	/**
	 * On the first request for a name, renames the collection to "_OLD_" plus that name (e.g.
	 * "processes" becomes "_OLD_processes") and caches the result; later requests return the
	 * cached collection without touching the database.
	 */
	public static DBCollection getOldCollection(DB db, String collectionName) {
		DBCollection oldDbCollection = oldDbCollections.get(collectionName);
		if (oldDbCollection != null) {
			return oldDbCollection;
		}
		oldDbCollection = db.getCollection(collectionName);
		String oldCollectionName = "_OLD_"+oldDbCollection.getName();
		try {
			oldDbCollection = oldDbCollection.rename(oldCollectionName);
		} catch (Exception e) {
			oldDbCollection = db.getCollection(oldCollectionName);
		}
		oldDbCollections.put(collectionName, oldDbCollection);
		return oldDbCollection;
	}

	/**
	 * Only forgets the cache; collections already renamed keep their "_OLD_" names, and the next
	 * getOldCollection call tries the rename again before falling back.
	 */
	public static void clearOldCollections() {
		oldDbCollections = new HashMap<>();
	}

	/**
	 * Subclasses must override this; the base class only supplies conversion helpers.
	 */
	@Override
	public void execute(DB db) throws Exception {
		throw new IllegalStateException("not implemented");
	}

	/**
	 * Only writes an ERROR log record for each missing field; the object is not changed and
	 * nothing is thrown, so callers that need the field still check it themselves.
	 */
	protected void expectFields(BasicDBObject object, String objectName, String ... fieldNames) {
		for (String fieldName : fieldNames) {
			if (!object.containsField(fieldName)) {
				log(LogLevel.ERROR, objectName, "Field missing", dbo("objectName", objectName).append("fieldName", fieldName).append("object", object.toString()));
			}
		}
	}

	/**
	 * removeInvalidIdentities runs first because it reads the "t" and "_id" keys that
	 * convertPermission then renames. Any exception is logged with the given context and leaves
	 * the ACL partly converted, not rethrown.
	 */
	@SuppressWarnings("unchecked")
	protected void convertAccessControlList(BasicDBObject object, BasicDBObject context) {
		try {
			if (object.containsField("acl")) {
				BasicDBObject access = (BasicDBObject) object.get("acl");
				removeInvalidIdentities(access, context);
				convertPermission(access, "e", "edit");
				convertPermission(access, "v", "view");
				convertPermission(access, "iv", "implicitView");
				convertPermission(access, "s", "start");
				convertPermission(access, "ec", "casesEdit");
				convertPermission(access, "vc", "casesView");
				convertPermission(access, "rs", "restricted");
				renameField(object, "acl", "access");
			}
		} catch (Exception e) {
			log(LogLevel.ERROR, "convertAccessControlList", e.getMessage(), context, null, e);
		}
	}

	/**
	 * For each permission list, entries that already have a type "t" are kept. Entries without one
	 * are typed by looking up their "_id" in users, then groups, then organizations, taking the
	 * first collection with exactly one match; such an entry is removed if its id is null, if a
	 * typed entry has the same id, or if no collection matches.
	 */
	private void removeInvalidIdentities(BasicDBObject access, BasicDBObject context) {
		DBCollection users = db.getCollection("users");
		DBCollection groups = db.getCollection("groups");
		DBCollection organizations = db.getCollection("organizations");

		// iterate over a copy of the keys, entries may be removed below
		for (String permission : new ArrayList<>(access.keySet())) {
			// Non-list values: "ddm" is removed, any other key is logged and left as it is.
			if (!List.class.isAssignableFrom(access.get(permission).getClass())) {
				if ("ddm".equals(permission)) {
					access.remove("ddm");
					continue;
				}
				// append adds these keys to the caller's context object itself, so they remain on
				// it for later uses of the same object.
				log(LogLevel.WARN,"convertAccessControlList", "ACL entry is not a list", context.append("permission", permission).append("value", access.get(permission)));
				continue;
			}

			// The typed ids are gathered in a full first pass so that an untyped duplicate is
			// dropped whether it appears before or after its typed twin, e.g. [{_id:A}, {_id:A,
			// t:"user"}] keeps only the second entry.
			Set<ObjectId> validIdentityIds = new HashSet<>();
			for (BasicDBObject identity : getObjectList(access, permission)) {
				if (identity.containsField("t")) {
					validIdentityIds.add(identity.getObjectId("_id"));
				}
			}

			for (Iterator<BasicDBObject> identityIterator = getObjectList(access, permission).iterator(); identityIterator.hasNext();) {
				BasicDBObject identity = identityIterator.next();
				if (!identity.containsField("t")) {
					// old style ACL entry, meaning types can be inferred by collection to which id belongs
					ObjectId identityId = identity.getObjectId("_id");
					if (identityId == null) {
						identityIterator.remove();
						continue;
					}
					if (validIdentityIds.contains(identityId)) {
						// Remove duplicate entries after the new style entries
						identityIterator.remove();
						continue;
					}
					// Each lookup is a count query by _id; a count of exactly 1 is required to
					// assign the type.
					if (users.count(dbo("_id", identityId))==1) {
						identity.put("t", "user");
						continue;
					}
					if (groups.count(dbo("_id", identityId))==1) {
						identity.put("t", "group");
						continue;
					}
					if (organizations.count(dbo("_id", identityId))==1) {
						identity.put("t", "organization");
						continue;
					}
					// The id was found in none of the three collections, so the entry is dropped.
					identityIterator.remove();
				}
			}
		}
	}

	/**
	 * Moves each parameter of "pa" into the "inputs" object under its key "k", converting its
	 * single binding "b" and its binding list "bds" and stripping fx, k and l. For example pa
	 * [{k:"state", b:{v:<id>}}] becomes inputs {state:{binding:{expression:"<id>"}}}. A parameter
	 * without "k" is logged and lost when "pa" is removed; a repeated key overwrites the earlier
	 * one.
	 */
	protected void convertActivityInputParameters(BasicDBObject activity) {
		if (activity == null) throw new IllegalArgumentException("null activity passed to convertActivityParameter");
		for (BasicDBObject parameter : getObjectList(activity, "pa")) {
			String activityId = activity.getString("id");
			expectFields(parameter, "parameter in activity "+activityId, "k");
			if (!parameter.containsField("k")) {
				continue;
			}
			String parameterKey = parameter.getString("k");
			if (parameter.containsField("b")) {
				BasicDBObject singleBinding = (BasicDBObject)parameter.get("b");
				expectFields(singleBinding, "parameter binding in activity "+activityId, "v");
				convertVariableBinding(singleBinding);
				renameField(parameter, "b", "binding");
			}
			for (BasicDBObject binding : getObjectList(parameter, "bds")) {
				expectFields(binding, "parameter binding in activity "+activityId, "v");
				convertVariableBinding(binding);
			}
			renameField(parameter, "bds", "bindings");
			removeFields(parameter, "fx", "k", "l");
			getOrAddObject(activity, "inputs").put(parameterKey, parameter);
		}
		removeFields(activity, "pa");
	}

	/**
	 * Keeps only the variable expression of each parameter's binding, as outputs[k]; a binding
	 * that yields no expression adds nothing, and "pa" is removed either way. Every parameter
	 * needs "b", since expectFields only logs its absence.
	 */
	protected void convertActivityOutputParameters(BasicDBObject activity) {
		if (activity == null) throw new IllegalArgumentException("null activity passed to convertActivityParameter");
		for (BasicDBObject parameter : getObjectList(activity, "pa")) {
			expectFields(parameter, "parameter in activity "+activity.getString("id"), "k", "b");
			String parameterKey = parameter.getString("k");
			BasicDBObject binding = (BasicDBObject) parameter.get("b");
			convertVariableBinding(binding);
			if (binding.containsField("expression")) {
				getOrAddObject(activity, "outputs").put(parameterKey, binding.getString("expression"));
			}
		}
		activity.remove("pa");
	}

	/**
	 * Default target field for the mapped name is "type".
	 */
	protected void convertClassName(BasicDBObject object) {
		convertClassName(object, "type");
	}

	/**
	 * Only when the className is in typeMappings is it removed and the mapped name written to
	 * toFieldName. An unknown name is reported to slf4j only, not to migrationLog, and className
	 * stays, so later className checks still see it.
	 */
	protected void convertClassName(BasicDBObject object, String toFieldName) {
		if (object.containsField("className")) {
			String className = (String)object.getString("className");
			if (typeMappings.containsKey(className)) {
				object.put(toFieldName, typeMappings.get(className));
				object.remove("className");
			} else {
				log.error("No type mapping for className ‘"+className+"’.");
			}
		}
	}

	/**
	 * Prints the Date as an ISO 8601 string with millisecond precision and a zone offset using
	 * Joda's dateTime formatter; a field that is missing or holds null is left as it is.
	 */
	protected void convertDateToString(BasicDBObject object, String from, String to) {
		if (object.containsField(from)) {
			Date date = object.getDate(from);
			if (date!=null) {
				object.put(to, ISODateTimeFormat.dateTime().print(date.getTime()));
				object.remove(from);
			}
		}
	}

	/**
	 * Drops bs, oz, _id and pr, converts each field in "f", and builds "fields" in the order of
	 * the id list "fo", followed by fields not named there in their "f" order. For example
	 * f=[A,B,C] with fo=[C,A] gives fields=[C,A,B].
	 */
	protected void convertForm(BasicDBObject form) {
		// Read before "_id" is removed; it is used only in log labels.
		String formId = form.getString("_id");
		removeFields(form, "bs", "oz", "_id", "pr");
		renameField(form, "d", "description");
		if (form.containsField("f")) {
			Map<String, BasicDBObject> fieldsById = new HashMap<>();
			for (BasicDBObject field : getObjectList(form, "f")) {
				expectFields(field, "field in form "+formId, "_id");
				convertFormField(field);
				// Keyed by the string "id" that convertFormField just derived from "_id", so "fo"
				// entries must match that string form.
				fieldsById.put(field.getString("id"), field);
			}
			if (form.containsField("fo")) {
				for (Object object : getList(form, "fo")) {
					// toString turns an ObjectId entry into the same hex string used as the map
					// key.
					String fieldId = object.toString();
					BasicDBList fields = getOrAddList(form, "fields");
					if (fieldsById.containsKey(fieldId)) {
						fields.add(fieldsById.get(fieldId));
						// Removing the id makes the second pass append only fields not yet placed,
						// and a repeated id in "fo" adds its field once.
						fieldsById.remove(fieldId);
					}
				}
			}
			for (BasicDBObject field : getObjectList(form, "f")) {
				if (fieldsById.containsKey(field.getString("id"))) {
					convertFormField(field);
					getOrAddList(form, "fields").add(field);
				}
			}
			removeFields(form,"f");
		}
	}

	/**
	 * The binding is converted before it is renamed, so convertVariableBinding still finds the old
	 * "v" and "f" keys; the type is converted by convertDataType.
	 */
	private void convertFormField(BasicDBObject formField) {
		convertObjectIdToString(formField, "_id", "id");
		renameField(formField, "k", "key");
		renameField(formField, "n", "name");
		renameField(formField, "ro", "readOnly");
		renameField(formField, "rq", "required");
		removeFields(formField, "hcn", "hcds");
		if (formField.containsField("b")) {
			BasicDBObject binding = (BasicDBObject)formField.get("b");
			convertVariableBinding(binding);
			renameField(formField, "b", "binding");
		}
		if (formField.containsField("t")) {
			convertDataType((BasicDBObject)formField.get("t"));
			renameField(formField, "t", "type");
		}
	}

	/**
	 * Appends the hex string of each ObjectId in from to the list at to, creating it if needed;
	 * the from list is left in place, and an element that is not an ObjectId throws
	 * ClassCastException.
	 */
	protected void convertListObjectIdToString(BasicDBObject object, String from, String to) {
		for (Object listItem : getList(object, from)) {
			ObjectId objectId = (ObjectId)listItem;
			getOrAddList(object, to).add(objectId.toString());
		}
	}

	/**
	 * Wraps the id's hex string as {value: "<hex>"}; convertActivity later renames "value" to
	 * "expression".
	 */
	protected BasicDBObject convertObjectIdToStringValueBinding(Object object) {
		ObjectId id = (ObjectId)object;
		return dbo("value", id.toString());
	}

	/**
	 * Unlike the string variant, keeps the ObjectId itself as the value.
	 */
	protected BasicDBObject convertObjectIdToValueBinding(Object object) {
		ObjectId id = (ObjectId)object;
		return dbo("value", id);
	}

	/**
	 * Replaces the ObjectId with its hex string, then moves the value to the new key. If the value
	 * is not an ObjectId or is null, the failure is only logged to slf4j and the raw value is
	 * moved unchanged.
	 */
	protected void convertObjectIdToString(BasicDBObject object, String from, String to) {
		if (object.containsField(from)) {
			try {
				ObjectId id = object.getObjectId(from);
				object.put(from, id.toString());
			} catch (Exception e) {
				log.error(String.format("Error converting ObjectId %s to String %s: %s", from, to, e.getMessage()));
			}
		}
		renameField(object, from, to);
	}

	/**
	 * Removes identities typed "global", renames _id, t and if inside the rest, and finally moves
	 * the list to the long permission name, e.g. "e" becomes "edit".
	 */
	private void convertPermission(BasicDBObject access, String from, String to) {
		if (access.containsField(from)) {
			for (Iterator<Object> identityIterator = getList(access, from).iterator(); identityIterator.hasNext();) {
				BasicDBObject identity = (BasicDBObject)identityIterator.next();
				if ("global".equals(identity.getString("t"))) {
					identityIterator.remove();
					continue;
				}
				renameField(identity, "_id", "id");
				renameField(identity, "t", "type");
				renameField(identity, "if", "inheritedFrom");
			}
			renameField(access, from, to);
		}
	}

	/**
	 * Returns the stored list itself, so changes write through. When the object is null, or the
	 * key is missing or null, it returns a new list that is not attached, so anything added to it
	 * is lost; a non-list value throws IllegalArgumentException.
	 */
	protected BasicDBList getList(BasicDBObject object, String key) {
		if ((object != null) && (object.containsField(key))) {
			Object list = object.get(key);
			if (list == null) return new BasicDBList();
			if (!BasicDBList.class.isAssignableFrom(list.getClass())) {
				throw new IllegalArgumentException(String.format("Object (%s) field ‘%s’ is not a list", object.toString(), key));
			}
			return (BasicDBList)list;
		}
		return new BasicDBList();
	}

	@SuppressWarnings("unchecked")
	protected List<BasicDBObject> getObjectList(BasicDBObject object, String key) {
		if ((object != null) && (object.containsField(key))) {
			Object list = object.get(key);
			if (list == null) return Collections.emptyList();
			if (!BasicDBList.class.isAssignableFrom(list.getClass())) {
				throw new IllegalArgumentException(String.format("Object (%s) field ‘%s’ is not a list", object.toString(), key));
			}
			return (List<BasicDBObject>)list;
		}
		return Collections.emptyList();
	}

	/**
	 * Unlike getList, a missing key gets a new list attached to the object, so additions persist;
	 * a non-list value throws.
	 */
	protected BasicDBList getOrAddList(BasicDBObject object, String key) {
		if (object == null) throw new IllegalArgumentException("null object passed to getOrAddList");
		if (!object.containsField(key)) {
			BasicDBList list = new BasicDBList();
			object.put(key, list);
			return list;
		}
		Object list = object.get(key);
		if (!BasicDBList.class.isAssignableFrom(list.getClass())) {
			throw new IllegalArgumentException(String.format("Object (%s) field ‘%s’ is not a list", object.toString(), key));
		}
		return (BasicDBList)list;
	}

	/**
	 * Creates and attaches an empty nested object for a missing key, so repeated calls for the
	 * same key return the same object.
	 */
	protected BasicDBObject getOrAddObject(BasicDBObject object, String key) {
		if (object == null) throw new IllegalArgumentException("null object passed to getOrAddObject");
		if (!object.containsField(key)) {
			BasicDBObject nestedObject = new BasicDBObject();
			object.put(key, nestedObject);
			return nestedObject;
		}
		Object nestedObject = object.get(key);
		if (!BasicDBObject.class.isAssignableFrom(nestedObject.getClass())) {
			throw new IllegalArgumentException(String.format("Object (%s) field ‘%s’ is not a DBV object", object.toString(), key));
		}
		return (BasicDBObject)nestedObject;
	}

	/**
	 * False when the key is missing, when its value is not a list, or when the list is empty.
	 */
	protected boolean nonEmptyList(BasicDBObject object, String key) {
		if (!object.containsField(key)){
			return false;
		}
		Object field = object.get(key);
		if (!BasicDBList.class.isAssignableFrom(field.getClass())) {
			return false;
		}
		BasicDBList list = (BasicDBList)field;
		return !list.isEmpty();
	}

	/**
	 * Converts the diagram "dia" in place: ids to strings, the canvas tree recursively, and the
	 * edges after invalid ones are dropped, then renames "dia" to "diagram".
	 */
	protected void convertDiagram(BasicDBObject process) {
		if (process.containsField("dia")){
			BasicDBObject diagram = (BasicDBObject) process.get("dia");
			convertObjectIdToString(diagram, "_id", "id");
			expectFields(diagram, "diagram "+diagram.getString("id"));
			renameField(diagram, "v", "version");
			if (diagram.containsField("c")){
				convertCanvas((BasicDBObject)diagram.get("c"));
				renameField(diagram, "c", "canvas");
			}
			if (diagram.containsField("e")) {
				BasicDBList edges = getList(diagram, "e");
				// Filtering before conversion matters: removeInvalidEdges checks the short keys
				// "f" and "t", which convertEdge renames.
				removeInvalidEdges(edges);
				for (Object edge : edges) {
					convertEdge((BasicDBObject)edge);
				}
				renameField(diagram, "e", "edges");
			}
			renameField(process, "dia", "diagram");
		}
	}

	/**
	 * Keeps only edges that have both a target "t" and a source "f"; removal goes through the
	 * iterator so the loop stays valid.
	 */
	private void removeInvalidEdges(BasicDBList edges) {
		// Check for 'from' and 'to' IDs
		if (edges!=null) {
			for (Iterator<Object> edgeIterator = edges.iterator(); edgeIterator.hasNext();) {
				BasicDBObject edge = (BasicDBObject) edgeIterator.next();
				boolean valid = edge.containsField("t") && edge.containsField("f");
				if (!valid) {
					edgeIterator.remove();
				}
			}
		}
	}

	/**
	 * Converts the edge id and its transition, source and target ids to strings; "d" becomes
	 * "dockers".
	 */
	private void convertEdge(BasicDBObject edge) {
		convertObjectIdToString(edge, "_id", "id");
		expectFields(edge, "edge "+edge.getString("id"), "f", "t");
		convertObjectIdToString(edge, "tr", "transitionId");
		convertObjectIdToString(edge, "f", "fromId");
		convertObjectIdToString(edge, "t", "toId");
		renameField(edge, "d", "dockers");
	}

	/**
	 * Walks the canvas tree depth first through the child lists "c", converting ids and bounds at
	 * each level.
	 */
	private void convertCanvas(BasicDBObject canvas) {
		convertObjectIdToString(canvas, "_id", "id");
		convertObjectIdToString(canvas, "e", "elementId");
		if (canvas.containsField("b")){
			BasicDBObject bounds = (BasicDBObject) canvas.get("b");
			expectFields(bounds, "bounds in canvas"+canvas.getString("id"), "ul", "lr");
			renameField(bounds, "ul", "upperLeft");
			renameField(bounds, "lr", "lowerRight");
			renameField(canvas, "b", "bounds");
		}
		if (canvas.containsField("c")){
			for (BasicDBObject child : getObjectList(canvas, "c")) {
				convertCanvas(child);
			}
			renameField(canvas, "c", "children");
		}
	}

	/**
	 * Each type-specific converter checks the old className and returns at once for other types,
	 * so all of them must run before convertClassName replaces className with "type". The old "r"
	 * becomes assigneeId {expression:"<hex>"}.
	 */
	protected void convertActivity(BasicDBObject activity) {
		if (activity == null) throw new IllegalArgumentException("Cannot convert null activity");
		// Captured before "_id" is converted, so the ACL log context carries the original
		// ObjectId.
		ObjectId activityId = activity.getObjectId("_id");
		convertObjectIdToString(activity, "_id", "id");
		convertEmailTask(activity);
		convertScriptTask(activity);
		convertUserTask(activity);
		convertAccessControlList(activity, dbo("activityId", activityId));
		convertGoogleFileUpload(activity);
		convertGooglePrint(activity);
		convertBoxFileUpload(activity);
		convertZenvolorStateChange(activity);
		convertDataMapper(activity);

		expectFields(activity, "activity "+activity.getString("id"), "className");
		convertClassName(activity);
		removeFields(activity, "feml", "oz", "pr");
		renameField(activity, "n", "name");
		renameField(activity, "ds", "description");
		convertObjectIdToString(activity, "dt", "defaultTransitionId");
		// The assignee ObjectId becomes a binding whose "value" is renamed to "expression", the
		// same shape convertVariableBinding produces.
		if (activity.containsField("r")){
			BasicDBObject assignee = convertObjectIdToStringValueBinding(activity.get("r"));
			renameField(assignee, "value", "expression");
			activity.append("assigneeId", assignee);
			activity.removeField("r");
		}
	}

	/**
	 * Only for the GoogleFileUpload className: account, folder and folder name template keys get
	 * long names and the parameters collapse into fileIds.
	 */
	private void convertGoogleFileUpload(BasicDBObject activity) {
		if (!"com.zenretor.model.activities.GoogleFileUpload".equals(activity.getString("className"))) {
			return;
		}
		renameField(activity, "acc", "accountId");
		renameField(activity, "fid", "folderId");
		renameField(activity, "fnt", "folderNameTemplate");

		convertFileParameter(activity);
	}

	/**
	 * Keeps the configuration fields printer and copies, then collapses the parameters into
	 * fileIds.
	 */
	private void convertGooglePrint(BasicDBObject activity) {
		if (!"com.zenretor.model.activities.GoogleCloudPrintActivity".equals(activity.getString("className"))) {
			return;
		}
		renameField(activity, "acc", "accountId");
		convertConfigurationForm(activity, Arrays.asList("printer", "copies"));
		convertFileParameter(activity);
	}

	/**
	 * Same renames as the Google upload, applied only when the className matches the Box upload
	 * name tested below.
	 */
	private void convertBoxFileUpload(BasicDBObject activity) {
		if (!"com.zenretor.model.activities.BoxFileUpload".equals(activity.getString("className"))) {
			return;
		}
		renameField(activity, "acc", "accountId");
		renameField(activity, "fid", "folderId");
		renameField(activity, "fnt", "folderNameTemplate");

		convertFileParameter(activity);
	}

	/**
	 * Converts a form instance in an event: each field in "f" is appended to "fields", and a
	 * button value "b" becomes one more choice field with asButtons true and a fresh ObjectId as
	 * id. For example b="Approve", bs=["Approve","Reject"] adds {value:"Approve", asButtons:true,
	 * type:{name:"choice", options:[{id:"Approve",name:"Approve"},{id:"Reject",name:"Reject"}]}}.
	 */
	@SuppressWarnings("unchecked")
	protected void convertEventForm(BasicDBObject event) {
		if (event.containsField("f")){
			BasicDBObject form = (BasicDBObject) event.get("f");
			if (form.containsField("f")) {
				for (Object object : getList(form, "f")) {
					BasicDBObject field = (BasicDBObject)object;
					convertFormInstanceField(field);
					getOrAddList(form, "fields").add(field);
				}
				removeFields(form, "f");
			}
			if (form.containsField("b")) {
				String buttonValue = form.getString("b");
				BasicDBObject buttonField = dbo("value",buttonValue).append("asButtons", true).append("id", new ObjectId().toString());

				BasicDBObject choiceType = dbo("name", "choice");
				BasicDBList options = new BasicDBList();
				if ( form.containsField("bs")){
					BasicDBList buttons = getList(form, "bs");
					for (Object string : buttons) {
						if (string instanceof String){
							 // Only String entries of "bs" become options; other entries are
							 // skipped.
							 options.add(dbo("id",string).append("name", string));
						}
					}
				}
				choiceType.put("options", options);
				buttonField.put("type", choiceType);
				getOrAddList(form, "fields").add(buttonField);
				removeFields(form, "b", "bs");
			}
		}
		renameField(event, "f", "form");
	}

	/**
	 * The raw value "vl" is read first and converted after the type, because
	 * convertVariableInstanceValue needs the type's "name" that convertClassName writes. Options
	 * "o" become {id, name} pairs. Without a type, the raw value is stored unchanged.
	 */
	private void convertFormInstanceField(BasicDBObject field) {
		convertObjectIdToString(field, "_id", "id");
		renameField(field, "n", "name");
		convertClassName(field);
		Object value = field.get("vl");
		if (field.containsField("t")) {
			BasicDBObject type = (BasicDBObject) field.get("t");
			expectFields(type, "type in form instance field "+field.getString("_id"), "className");
			convertClassName(type, "name");
			renameField(field, "t", "type");
			if (type.containsField("o")){
				for (Object object : getList(type, "o")) {
					String option = (String)object;
					getOrAddList(type, "options").add(dbo("id", option).append("name", option));
				}
				removeFields(type, "o");
			}

			// No process instance is known here, so null is passed; it only appears in log text.
			value = convertVariableInstanceValue(field.getString("id"), type, value, null);
		}

		// A field without "vl" gets no "value" key at all.
		if (field.containsField("vl")) {
			field.put("value", value);
			field.remove("vl");
		}
	}

	/**
	 * Only the parameter named "files" is kept: its bindings are converted and appended to
	 * fileIds. Any other parameter is logged as an error and lost when "pa" is removed.
	 */
	private void convertFileParameter(BasicDBObject activity) {
		for (BasicDBObject parameter : getObjectList(activity, "pa")){
			String activityId = activity.getString("id");
			expectFields(parameter, "parameter in activity "+activityId, "k");
			if (!parameter.containsField("k")) {
				continue;
			}
			String parameterKey = parameter.getString("k");
			if ("files".equals(parameterKey)) {
				BasicDBList fileIds = new BasicDBList();
				for (BasicDBObject binding : getObjectList(parameter, "bds")) {
					convertVariableBinding(binding);
					fileIds.add(binding);
				}
				if (!fileIds.isEmpty()) {
					getOrAddList(activity, "fileIds").addAll(fileIds);
				}
			} else {
				log(LogLevel.ERROR,"activity parameters", "The activity " + activityId + " contains more parameters than just files", activity);
			}
		}
		removeFields(activity, "pa");
	}

	/**
	 * Besides renaming the account key, the "state" configuration field moves into configuration
	 * and the parameters move into inputs.
	 */
	private void convertZenvolorStateChange(BasicDBObject activity) {
		if (!"com.zenretor.model.service.zenvolor.ZenvolorChangeStateActivity".equals(activity.getString("className"))) {
			return;
		}
		// Set 'accountId' of activity and transfer field values
		renameField(activity, "ac", "accountId");
		// transform specific configuration fields to single object
		convertConfigurationForm(activity, Arrays.asList("state"));
		convertActivityInputParameters(activity); //pa->vars conversion -> inputs
	}

	/**
	 * Copies "vl" of each configuration field whose key "k" is in fields into the activity's
	 * configuration object, which is created only on the first match; the whole "cfg" is then
	 * dropped. For example f=[{k:"printer",vl:"p1"},{k:"color",vl:true}] with fields [printer,
	 * copies] gives configuration {printer:"p1"}.
	 */
	private void convertConfigurationForm(BasicDBObject activity, Collection<String> fields) {
		if (activity.containsField("cfg")) {
			BasicDBObject configuration = (BasicDBObject) activity.get("cfg");
			for (BasicDBObject field : getObjectList(configuration, "f")) {
				expectFields(field, "config field in activity "+activity.getString("id"), "k");
				String key = field.getString("k");
				if (fields.contains(key) && field.containsField("vl")) {
					BasicDBObject configurationObject = getOrAddObject(activity, "configuration");
					configurationObject.append(key, field.get("vl"));
				}
			}
			activity.removeField("cfg");
		}
	}

	/**
	 * Sends the bindings of the recipients, replyTo and attachments parameters to three lists;
	 * unknown names are logged and lost with "pa". The older direct lists tousrs, toeml, rtousrs
	 * and rtoeml are then wrapped as {value: x} and appended, so parameter bindings come before
	 * them in the shared lists.
	 */
	private void convertEmailTask(BasicDBObject activity) {
		if (!"com.zenretor.model.activities.SendEmail".equals(activity.getString("className"))) {
			return;
		}
		renameField(activity, "subj", "subject");
		renameField(activity, "bdytxt", "bodyText");

		for (BasicDBObject parameter : getObjectList(activity, "pa")) {
			String parameterName = parameter.getString("k");
			switch (parameterName) {
			case "recipients":
				getOrAddList(activity, "toEmailAddresses").addAll(getBindingValues(parameter));
				break;
			case "replyTo":
				getOrAddList(activity, "replyToEmailAddresses").addAll(getBindingValues(parameter));
				break;
			case "attachments":
				getOrAddList(activity, "attachmentFileIds").addAll(getBindingValues(parameter));
				break;
			default:
				log(LogLevel.WARN, "convertEmailTask", "Unknown email task parameter name", dbo("parameterName",parameterName));
			}
		}
		removeFields(activity, "pa");

		if (activity.containsField("tousrs")) {
			BasicDBList toUserIds = getOrAddList(activity, "toUserIds");
			for (Object object : getList(activity, "tousrs")) {
				toUserIds.add(dbo("value", object));
			}
			removeFields(activity, "tousrs");
		}
		if (activity.containsField("toeml")) {
			BasicDBList toEmailAddresses = getOrAddList(activity, "toEmailAddresses");
			for (Object object : getList(activity, "toeml")) {
				toEmailAddresses.add(dbo("value", object));
			}
			removeFields(activity, "toeml");
		}
		if (activity.containsField("rtousrs")) {
			BasicDBList replyToUserIds = getOrAddList(activity, "replyToUserIds");
			for (Object object : getList(activity, "rtousrs")) {
				replyToUserIds.add(dbo("value", object));
			}
			removeFields(activity, "rtousrs");
		}
		if (activity.containsField("rtoeml")) {
			BasicDBList replyToEmailAddresses = getOrAddList(activity, "replyToEmailAddresses");
			for (Object object : getList(activity, "rtoeml")) {
				replyToEmailAddresses.add(dbo("value", object));
			}
			removeFields(activity, "rtoeml");
		}
	}

	/**
	 * Converts each binding in place and returns the same objects, not copies.
	 */
	private List<BasicDBObject> getBindingValues(BasicDBObject parameter) {
		List<BasicDBObject> values = new ArrayList<>();
		for (BasicDBObject binding : getObjectList(parameter, "bds")) {
			convertVariableBinding(binding);
			values.add(binding);
		}
		return values;
	}

	/**
	 * Turns the ObjectId "v" into an expression string, adding the first element of "f" after a
	 * dot; "attachments" is renamed to "attachmentIds" and "fileName" to "name". For example
	 * v=<id>, f=["fileName","x"] gives "<id>.name". Any later elements of "f" are ignored, and cv,
	 * v and f are always removed, so a binding without a usable "v" ends with no expression.
	 */
	protected void convertVariableBinding(BasicDBObject binding) {
		if (binding.containsField("v")) {
			// A "v" that holds something other than an ObjectId throws ClassCastException, which
			// is not caught here.
			ObjectId	variableId = binding.getObjectId("v");
			if (variableId != null) {
				String expression = variableId.toString();
				if (binding.containsField("f")) {
					BasicDBList fields = getList(binding, "f");
					if (fields.size()>0) {
						if (fields.get(0) instanceof String) {
							String nestedField = (String)fields.get(0);
							if (nestedField!=null && !nestedField.isEmpty()) {
								// Rename field 'attachments' to 'attachmentIds'
								if ("attachments".equals(nestedField)) {
									nestedField="attachmentIds";
								}
								// fileName was renamed to name
								if ("fileName".equals(nestedField)) {
									nestedField="name";
								}
								expression+="."+nestedField;
							}
						} else {
							log(LogLevel.ERROR, "variable binding", "The binding contained a field which is not a string.", binding);
						}
					}
				}
				binding.put("expression", expression);
			}
		}
		removeFields(binding, "cv", "v", "f");
	}

	/**
	 * Wraps the code "s" as script.script, empty when missing. Each mapping in "vm" that has a
	 * script name "sn" maps that name to its variable id, but only for ids in workflowVariableIds,
	 * and its test value "tv" goes into testValues after typing. Any exception is logged and
	 * leaves the task partly converted.
	 */
	private void convertScriptTask(BasicDBObject task) {
		try {
			if (!"com.zenretor.model.activities.JavaScript".equals(task.getString("className"))) {
				return;
			}
			if (task.containsField("s")) {
				String scriptCode = (String) task.getString("s");
				task.put("script", dbo("script",scriptCode));
				task.remove("s");
			} else { //provide empty script field
				task.put("script", dbo("script",""));
			}
			if (task.containsField("vm")) {
				BasicDBObject script = (BasicDBObject)task.get("script");
				for (BasicDBObject variableMapping : getObjectList(task, "vm")) {
					expectFields(variableMapping, "variable mapping in script task "+task.getString("id"), "b");
					if (variableMapping.containsField("sn")) {
						BasicDBObject binding = (BasicDBObject)variableMapping.get("b");
						expectFields(binding, "variable binding in script task "+task.getString("id"), "v");
						String scriptVariableName = variableMapping.getString("sn");
						// getString gives the ObjectId's hex form, matching the string ids that
						// convertVariable and saveVariableIds use.
						String variableId = binding.getString("v");
						if (workflowVariableIds.contains(variableId)) {
							getOrAddObject(script, "mappings").put(scriptVariableName, variableId);
						}
						if (variableMapping.containsField("tv")) {
							Object rawTestValue = variableMapping.get("tv");
							if (rawTestValue != null) {
								BasicDBObject typedTestValue = scriptTestValue(variableId, rawTestValue);
								if (typedTestValue != null){
									getOrAddObject(task, "testValues").put(scriptVariableName, typedTestValue);
								}
							}
						}
					}
				}
				task.removeField("vm");
			}
		} catch (Exception e) {
			log(LogLevel.ERROR,"convertScriptTask", e);
		}
	}

	/**
	 * Replaces the set rather than adding to it; the workflow's variables must already have their
	 * string "id".
	 */
	protected void saveVariableIds(BasicDBObject workflow) {
		workflowVariableIds = new HashSet<>();
		for (BasicDBObject variable : getObjectList(workflow, "variables")) {
			workflowVariableIds.add(variable.getString("id"));
		}
	}

	/**
	 * Returns {type, value} using the variable's converted type from variableTypes, or null when
	 * the type is unknown, so the test value is dropped. A value that does not fit its type, or a
	 * type not handled below, gives a null "value" but still returns the object; e.g. a number
	 * variable with test value "12" gives value null.
	 */
	private BasicDBObject scriptTestValue(String variableId, Object rawValue) {
		if (rawValue==null) {
			return null;
		}
		BasicDBObject testValue = new BasicDBObject();
		BasicDBObject variableType = variableTypes.get(variableId);
		String typeName = variableType != null ? (String)variableType.getString("name") : null;
		if (typeName == null){
			// if we don't know the test value's type, it might be a variable that got deleted
			// since testValues are only optional, we just ignore them
			return null;
		}
		testValue.put("type", variableType);
		Object convertedValue = null;
		if (typeName.matches("(text|choice|link|emailAddress)")) {
			convertedValue = convertScriptTestValueString(variableId, rawValue, variableType, typeName);
		} else if ("number".equals(typeName)) {
			convertedValue = convertScriptTestValueNumber(variableId, rawValue, variableType, typeName);
		}  else if ("date".equals(typeName)) {
			// Unlike the other branches this uses the instance-value date parser; a value that is
			// neither Date nor String throws, and convertScriptTask logs it.
			convertedValue = convertValueDate(rawValue);
		}  else if ("boolean".equals(typeName)) {
			convertedValue = convertScriptTestValueBoolean(variableId, rawValue, variableType, typeName);
		}  else if ("money".equals(typeName)) {
			convertedValue = convertScriptTestValueMoney(variableId, rawValue, variableType, typeName);
		}  else if (typeName.matches("(emailId|fileId|userId)")) {
			convertedValue = convertScriptTestValueObjectReference(variableId, rawValue, variableType, typeName);
		} else {
			log(LogLevel.WARN,"scriptTestValue", "unrecognized type", dbo("value", rawValue).append("valueType", rawValue.getClass().getSimpleName()).append("variableId", variableId).append("variableType", variableType).append("typeName", typeName));
		}
		testValue.put("value", convertedValue);
		return testValue;
	}

	/**
	 * The script test converters return the value only if it already has the expected Java type
	 * and otherwise return null without logging, unlike the convertValue methods.
	 */
	protected Object convertScriptTestValueString(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		if (rawValue instanceof String){
			return rawValue;
		}
		return null;
	}

	protected Object convertScriptTestValueNumber(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		if (rawValue instanceof Number){
			return rawValue;
		}
		return null;
	}

	protected Object convertScriptTestValueBoolean(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		if (rawValue instanceof Boolean){
			return rawValue;
		}
		return null;
	}

	protected Object convertScriptTestValueMoney(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		if (rawValue instanceof BasicDBObject){
			BasicDBObject objectValue = (BasicDBObject)rawValue;
			Object amount = objectValue.get("amount");
			Object currency = objectValue.get("currency");
			// Both parts are required: a Number amount and a String currency.
			if (amount instanceof Number && currency instanceof String){
				return rawValue;
			}
		}
		return null;
	}

	/**
	 * Expects {objectId: "<hex>"}; any other shape or an invalid hex string yields null.
	 */
	protected Object convertScriptTestValueObjectReference(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		try {
			return new ObjectId((String)((BasicDBObject)rawValue).getString("objectId"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Picks a converter by the type's name. A null type, a null name or a null value returns
	 * rawValue unchanged, as does a type name with no converter (e.g. "list" or "custom").
	 * processInstanceId only reaches the string converter's log.
	 */
	protected Object convertVariableInstanceValue(String variableId, BasicDBObject variableType, Object rawValue, ObjectId processInstanceId) {
		String typeName = variableType == null ? null : (String)variableType.getString("name");
		if (typeName == null || rawValue==null) {
			return rawValue;
		}
		if (typeName.matches("(text|choice|link|emailAddress)")) {
			return convertValueString(variableId, rawValue, variableType, typeName, processInstanceId);
		} else if ("number".equals(typeName)) {
			return convertValueNumber(variableId, rawValue, variableType, typeName);
		}  else if ("date".equals(typeName)) {
			return convertValueDate(rawValue);
		}  else if ("boolean".equals(typeName)) {
			return convertValueBoolean(variableId, rawValue, variableType, typeName);
		}  else if ("money".equals(typeName)) {
			return convertValueMoney(variableId, rawValue, variableType, typeName);
		}  else if (typeName.matches("(emailId|fileId|userId)")) {
			return convertValueObjectReference(variableId, rawValue, variableType, typeName);
		}
		return rawValue;
	}

	/**
	 * Unlike the other converters, a wrong type is kept: the value is turned into a string, e.g.
	 * 42 becomes "42", and a warning is logged.
	 */
	protected Object convertValueString(String variableId, Object rawValue, BasicDBObject variableType, String typeName, ObjectId processInstanceId) {
		if (rawValue instanceof String){
			return rawValue;
		}
		log(LogLevel.WARN, "convertValueString","Invalid variable instance "+ typeName +" value, converting to string", dbo("processInstanceId", processInstanceId).append("value", rawValue).append("valueType", rawValue.getClass().getSimpleName()).append("variableId", variableId).append("variableType", variableType.toString()).append("typeName", typeName));
		return rawValue.toString();
	}

	/**
	 * Anything that is not a Number, including a numeric string like "5", becomes null and is
	 * logged.
	 */
	protected Object convertValueNumber(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		if (rawValue instanceof Number){
			return rawValue;
		}
		logInvalidVariableInstanceValue(variableId, rawValue, variableType, typeName);
		return null;
	}

	protected Object convertValueBoolean(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		if (rawValue instanceof Boolean){
			return rawValue;
		}
		logInvalidVariableInstanceValue(variableId, rawValue, variableType, typeName);
		return null;
	}

	/**
	 * The currency must be a String. A null or Number amount keeps the object as it is; a String
	 * amount is parsed in place, e.g. "12.50" becomes 12.5, and an unparseable one becomes null
	 * while the object is still returned. Any other shape is logged and becomes null.
	 */
	protected Object convertValueMoney(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		if (rawValue instanceof BasicDBObject){
			BasicDBObject objectValue = (BasicDBObject)rawValue;
			Object amount = objectValue.get("amount");
			Object currency = objectValue.get("currency");
			if (currency instanceof String){
				if (amount==null || amount instanceof Number) {
					return rawValue;
				}
				if (amount instanceof String) {
					try {
						Double amountDouble = Double.parseDouble((String)amount);
						objectValue.put("amount", amountDouble);
					} catch (Exception e) {
						objectValue.put("amount", null);
					}
					return rawValue;
				}
			}
		}
		logInvalidVariableInstanceValue(variableId, rawValue, variableType, typeName);
		return null;
	}

	/**
	 * An ObjectId passes through; {objectId: "<hex>"} becomes a new ObjectId; anything else,
	 * including a bad hex string, is logged and becomes null.
	 */
	protected Object convertValueObjectReference(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		try {
			if (rawValue instanceof ObjectId) {
				return rawValue;
			}
			return new ObjectId(((BasicDBObject)rawValue).getString("objectId"));
		} catch (Exception e) {
			logInvalidVariableInstanceValue(variableId, rawValue, variableType, typeName);
			return null;
		}
	}

	/**
	 * rawValue.toString() needs a non-null value; the callers in this class pass only non-null
	 * values.
	 */
	protected void logInvalidVariableInstanceValue(String variableId, Object rawValue, BasicDBObject variableType, String typeName) {
		log(LogLevel.WARN, "convertVariableInstanceValue","Invalid variable instance "+ typeName +" value", dbo("value", rawValue.toString()).append("valueType", rawValue.getClass().getSimpleName()).append("variableId", variableId).append("variableType", variableType.toString()).append("typeName", typeName));
	}

	/**
	 * A Date is returned as is. A String is parsed with a pattern of millisecond precision and a
	 * literal Z, read in GMT; a new formatter is built on every call because SimpleDateFormat
	 * keeps parse state. A failed parse returns null, while a value that is neither Date nor
	 * String throws ClassCastException to the caller.
	 */
	protected Date convertValueDate(Object rawValue) {
		if (rawValue instanceof Date){
			return (Date)rawValue;
		}
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat.setCalendar(new GregorianCalendar(new SimpleTimeZone(0, "GMT")));
			return dateFormat.parse((String)rawValue);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Only for the UserTask className: renames due date, reminder and escalation keys, converts
	 * the embedded form with convertForm, turns the candidate ObjectIds in "ca" and "cag" into
	 * {value: id} bindings, and wraps "escto" as escalateToId.
	 */
	private void convertUserTask(BasicDBObject task) {
        if ("com.zenretor.model.activities.UserTask".equals(task.getString("className"))) {
			renameField(task, "dd", "dueDate");
			renameField(task, "rmd", "reminder");
			renameField(task, "rmdrpt", "reminderRepeat");
			renameField(task, "esc", "escalate");
			if (task.containsField("f")){
				convertForm((BasicDBObject) task.get("f"));
				renameField(task, "f", "form");
			}
			if (nonEmptyList(task, "ca")) {
				BasicDBList candidateIds = getOrAddList(task, "candidateIds");
				for (Object object : getList(task, "ca")) {
					candidateIds.add(convertObjectIdToValueBinding(object));
				}
			}
			// Removed even when the list was empty or missing, so an empty "ca" leaves no
			// candidate key at all.
			task.removeField("ca");
			if (nonEmptyList(task, "cag")) {
				BasicDBList candidateGroupIds = getOrAddList(task, "candidateGroupIds");
				for (Object object : getList(task, "cag")) {
					candidateGroupIds.add(convertObjectIdToValueBinding(object));
				}
			}
			task.removeField("cag");
			if (task.containsField("escto")) {
				task.put("escalateToId", convertObjectIdToValueBinding(task.getObjectId("escto")));
				task.removeField("escto");
			}
        }
	}

	/**
	 * Only for the DataMapper className: each mapping of "m" is converted into "mappings"; "m" is
	 * dropped even when empty.
	 */
	protected void convertDataMapper(BasicDBObject activity) {
		if (!"com.zenretor.model.activities.DataMapper".equals(activity.getString("className"))) {
			return;
		}
		if (nonEmptyList(activity, "m")) {
			BasicDBList mappings = getOrAddList(activity, "mappings");
			for (Object object : getList(activity, "m")) {
				mappings.add(convertDataMapping(object));
			}
		}
		activity.removeField("m");
	}

	/**
	 * Converts the left and right bindings in place and drops the mapping's own className.
	 */
	protected BasicDBObject convertDataMapping(Object object) {
		BasicDBObject mapping = (BasicDBObject)object;
		if (mapping.containsField("l")) {
			convertVariableBinding((BasicDBObject)mapping.get("l"));
			renameField(mapping, "l", "left");
		}
		if (mapping.containsField("r")) {
			convertVariableBinding((BasicDBObject)mapping.get("r"));
			renameField(mapping, "r", "right");
		}
		mapping.removeField("className");
		return mapping;
	}

	/**
	 * The mail trigger step must run while the trigger still has its className and "pa", since
	 * convertClassName removes the former and the output step consumes the latter. A null trigger
	 * is only moved to the new key.
	 */
	protected void convertTrigger(String parentType, BasicDBObject process) {
		String processId = process.getString("_id");
		if (process.containsField("tr")) {
			BasicDBObject trigger = (BasicDBObject) process.get("tr");
			if (trigger!=null) {
				expectFields(trigger, String.format("trigger in %s %s",parentType, processId), "className");
				convertEmailTrigger(trigger, dbo("processId", processId));
				convertClassName(trigger);
				convertActivityOutputParameters(trigger);
				renameField(trigger, "did", "descriptorId");
			}
			renameField(process, "tr", "trigger");
		}
	}

	/**
	 * Only a "triggerEmail" parameter is used: its binding's expression becomes emailId. Other
	 * parameters are lost when "pa" is removed.
	 */
	protected void convertEmailTrigger(BasicDBObject trigger, BasicDBObject context) {
		if (!"com.zenretor.model.triggers.MailTrigger".equals(trigger.get("className"))) {
			return;
		}
		if (nonEmptyList(trigger, "pa")){
			for (Object object : getList(trigger, "pa")) {
				BasicDBObject parameter = (BasicDBObject) object;
				expectFields(parameter, "trigger parameter in process "+context.getString("processId"), "k", "b");
				String parameterKey = parameter.getString("k");
				if ("triggerEmail".equals(parameterKey)) {
					BasicDBObject binding = (BasicDBObject) parameter.get("b");
					convertVariableBinding(binding);
					if ( binding.containsField("expression")){
						trigger.put("emailId", binding.get("expression"));
					}
				}
			}
		}
		trigger.removeField("pa");
	}

	/**
	 * Prunes empty conditions before converting, so convertCondition only sees conditions with
	 * nested parts or a left side; a condition pruned away leaves no "condition" key.
	 */
	public void convertTransition(BasicDBObject transition) {
		if (transition == null) throw new IllegalArgumentException("Cannot convert null transition");
		removeFields(transition, "oz", "pr");
		renameField(transition, "n", "name");
		convertObjectIdToString(transition, "_id", "id");
		convertObjectIdToString(transition, "f", "fromId");
		convertObjectIdToString(transition, "t", "toId");
		if (transition.containsField("ce")){
			removeInvalidConditions(transition);
			BasicDBObject condition = (BasicDBObject) transition.get("ce");
			if (condition!=null) {
				convertCondition(condition);
			}
			renameField(transition, "ce", "condition");
		}
	}

	/**
	 * Nested conditions are pruned first, so a parent whose children were all removed can itself
	 * be dropped. For example ce {className:And, e:[{className:Or}]}: the inner Or has neither e
	 * nor l and is removed, "e" becomes empty and is removed, and the whole ce is dropped.
	 */
	private void removeInvalidConditions(BasicDBObject transition) {
		BasicDBObject condition = (BasicDBObject) transition.get("ce");
		removeInvalidNestedConditions(condition);
		boolean valid = condition.containsField("e") || condition.containsField("l");
		if (!valid) {
			transition.remove("ce");
		}
	}

	/**
	 * Depth first: each child is pruned before its own validity is checked, and removal goes
	 * through the iterator.
	 */
	private void removeInvalidNestedConditions(BasicDBObject condition) {
		for (Iterator<Object> nestedConditionIterator = getList(condition, "e").iterator(); nestedConditionIterator.hasNext();) {
			BasicDBObject nestedCondition = (BasicDBObject) nestedConditionIterator.next();
			removeInvalidNestedConditions(nestedCondition);
			boolean valid = nestedCondition.containsField("e") || nestedCondition.containsField("l");
			if (!valid) {
				nestedConditionIterator.remove();
			}
		}
		if (condition.containsField("e") && getList(condition, "e").isEmpty()) {
			condition.remove("e");
		}
	}

	/**
	 * The left side is converted first because its expression selects the variable type used to
	 * convert the right value; nested conditions are converted recursively.
	 */
	private void convertCondition(BasicDBObject condition){
		if (condition == null) throw new IllegalArgumentException("Cannot convert null condition");
		if (!condition.containsField("e") && !condition.containsField("l")){
			log.error("No nested conditions or expression in condition "+condition.toString());
		}
		convertClassName(condition);
		String leftExpression = null;
		if (condition.containsField("l")) {
			BasicDBObject left = (BasicDBObject) condition.get("l");
			convertValueExpression(left, null);
			if (left.containsField("expression")) {
				leftExpression = left.getString("expression");
			}
			renameField(condition, "l", "left");
		}
		if (condition.containsField("r")){
			BasicDBObject right = (BasicDBObject) condition.get("r");
			BasicDBObject type = null;
			if (leftExpression!=null) {
				// use the left expression's variable type for the right value
				type = variableTypes.get(leftExpression);
			}
			convertValueExpression(right, type);
			renameField(condition, "r", "right");
		}
		if (condition.containsField("e")){
			for (Object nestedCondition : getList(condition, "e")) {
				if (nestedCondition!=null) {
					convertCondition((BasicDBObject)nestedCondition);
				}
			}
			renameField(condition, "e", "conditions");
		}
	}

	/**
	 * The binding "b" becomes a top-level expression. A non-null "vl" becomes "value", typed by
	 * the left variable's type when known, or else inferred: {objectId} is userId, a Number is
	 * number, a String that parses as a date is a datetime date, one with "@" is emailAddress,
	 * other strings are text. Other values, such as a Boolean, get no type; a null "vl" is
	 * dropped.
	 */
	private void convertValueExpression(BasicDBObject expression, BasicDBObject leftVariableType){
		if (expression == null) throw new IllegalArgumentException("Cannot convert null expression");
		convertClassName(expression);
		if (expression.containsField("b")){
			BasicDBObject binding = (BasicDBObject) expression.get("b");
			convertVariableBinding(binding);
			if ( binding.containsField("expression")){
				expression.put("expression", binding.getString("expression"));
			}
			removeFields(expression, "b");
		}
		if (expression.containsField("vl")) {
			Object value = expression.get("vl");
			if (value != null) {
				expression.put("value", value);
				if (leftVariableType != null) {
					expression.put("type", leftVariableType);
					// The new ObjectId only fills the process instance slot that appears in log
					// text.
					expression.put("value", convertVariableInstanceValue("condition (ignore process instance ID)", leftVariableType, value, new ObjectId()));
				} else if (value instanceof BasicDBObject && ((BasicDBObject) value).containsField("objectId")) {
					expression.put("type", dbo("name", "userId"));
					expression.put("value", convertValueObjectReference("condition", value, dbo("name", "userId"), "userId"));
				} else if (value instanceof Number) {
					expression.put("type", dbo("name", "number"));
				} else if (value instanceof String) {
					Date dateValue = convertValueDate(value);
					if (dateValue != null) {
						expression.put("value", dateValue);
						expression.put("type", dbo("name", "date").append("kind", "datetime"));
					} else if (((String) value).contains("@")) {
						expression.put("type", dbo("name", "emailAddress"));
					} else {
						expression.put("type", dbo("name", "text"));
					}
				}
			}
			removeFields(expression, "vl");
		}
	}

	/**
	 * Besides renaming keys, the match info "mi" becomes autoBindKey, with salesforceKey preferred
	 * over zenvolorKey. The converted type is stored in variableTypes under the new string id, and
	 * the default value is converted with that type; when the type is missing it stays raw.
	 */
	protected void convertVariable(BasicDBObject variable) {
		if (variable==null) throw new IllegalArgumentException("Cannot convert null variable");
		expectFields(variable, "variable "+variable.getString("_id"), "t");
		renameField(variable, "ds", "description");
		renameField(variable, "dv", "defaultValue");
		removeFields(variable, "oz", "rc");
		renameField(variable, "n", "name");
		convertObjectIdToString(variable, "_id", "id");
		if (variable.containsField("mi")) {
            BasicDBObject matchInfo = (BasicDBObject) variable.get("mi");
            if (matchInfo != null) {
                if (matchInfo.containsField("salesforceKey")) {
                    variable.put("autoBindKey", matchInfo.getString("salesforceKey"));
                } else {
                    String value = matchInfo.getString("zenvolorKey");
                    // Values of one character or less are ignored. For example "name" becomes
                    // "zenvolorName", while "zenvolorName" is kept as it is.
                    if (value != null && value.length() > 1) {
                        if (value.startsWith("zenvolor")) {
                            variable.put("autoBindKey", value);
                        } else {
							variable.put("autoBindKey", "zenvolor"+value.substring(0,1).toUpperCase() + value.substring(1));
                        }
                    }
                }
            }
			removeFields(variable, "mi");
		}
		BasicDBObject type = (BasicDBObject) variable.get("t");
		if (type!=null) {
			expectFields(type, "type in variable "+variable.getString("_id"), "className");
			convertDataType(type);
			renameField(variable, "t", "type");
			// Keyed by the string id produced above, the same form that conditions and script
			// mappings look up.
			variableTypes.put(variable.getString("id"), type);
		} else {
			log.warn("Missing type for variable "+variable);
		}
		Object defaultValue = variable.get("defaultValue");
		if (defaultValue!=null) {
			Object convertedDefaultValue = convertVariableInstanceValue(variable.getString("id"), type, defaultValue, null);
			variable.put("defaultValue", convertedDefaultValue);
		}
	}

	/**
	 * Maps className to "name", then applies renames for that type; a list type recurses into its
	 * elementType. An unmapped className leaves "name" null, so no type-specific change is made.
	 */
	protected void convertDataType(BasicDBObject type) {
		if (type==null) throw new IllegalArgumentException("Cannot convert null data type");
		convertClassName(type, "name");
		String typeName = type.getString("name");
		if (typeName != null) {
			if ("userId".equals(typeName)) {
				renameField(type, "co", "candidateIds");
				renameField(type, "cag", "candidateGroupIds");
			} else if ("choice".equals(typeName)) {
				if (type.containsField("o")) {
					BasicDBList oldOptions = getList(type, "o");
					removeFields(type, "o");
					BasicDBList newOptions = convertOptions(oldOptions);
					type.put("options", newOptions);
				}
			} else if ("date".equals(typeName)) {
				// A date type without a kind gets "date" by default.
				renameField(type, "k", "kind");
				if (!type.containsField("kind")) {
					type.put("kind", "date");
				}
			} else if ("custom".equals(typeName)) {
				removeFields(type, "cf");
				renameField(type, "tid", "id");
			} else if ("text".equals(typeName)) {
				// removeField returns the removed value, so "m" is always dropped and multiLine is
				// written only when it was true.
				Boolean multiLine = (Boolean)type.removeField("m");
				if (Boolean.TRUE.equals(multiLine)) {
					type.put("multiLine", Boolean.TRUE);
				}
			} else if ("list".equals(typeName)) {
				BasicDBObject elementType = (BasicDBObject)type.get("elementType");
				if (elementType!=null) {
					convertDataType(elementType);
				}
			}
		}
	}

	/**
	 * Each plain option value becomes {id: v, name: v}, e.g. ["Low","High"] gives
	 * [{id:"Low",name:"Low"},{id:"High",name:"High"}].
	 */
	protected BasicDBList convertOptions(BasicDBList oldOptions) {
		BasicDBList newOptions = new BasicDBList();
		for (Object optionValue: oldOptions) {
			newOptions.add(dbo("id", optionValue).append("name", optionValue));
		}
		return newOptions;
	}

	/**
	 * The shorter log overloads fill the missing arguments with null and delegate to the
	 * six-argument version.
	 */
	protected void log(LogLevel level, String location, String logMessage) {
		log(level, location, logMessage, null, null, null);
	}

	protected void log(LogLevel level, String location, Exception exception) {
		log(level, location, null, null, null, exception);
	}

	protected void log(LogLevel level, String location, String logMessage, BasicDBObject parameters) {
		log(level, location, logMessage, parameters, null, null);
	}

	protected void log(LogLevel level, String location, String logMessage, BasicDBObject parameters, Object context) {
		log(level, location, logMessage, parameters, context, null);
	}

	/**
	 * Builds one line from location, message, parameters, context and exception message, with a
	 * stack trace only for NullPointerException. It then inserts a record into migrationLog; that
	 * record keeps level, location, message and parameters but not the context or the exception.
	 */
	protected void log(LogLevel level, String location, String logMessage, BasicDBObject parameters, Object context, Exception exception) {
		String message = location;
		if (logMessage != null) {
			message += " " + logMessage;
		}
		if (parameters != null) {
			message += " " + parameters;
		}
		if (context != null) {
			message += " " + context;
		}
		if (exception != null) {
			message += ": " + exception.getMessage();
		}
		boolean nullPointerException = exception instanceof NullPointerException;
		switch (level) {
			case ERROR:
				if (nullPointerException) {
					log.error(message, exception);
				} else {
					log.error(message);
				}
				break;
			case WARN:
				if (nullPointerException) {
					log.warn(message, exception);
				} else {
					log.warn(message);
				}
				break;
			default:
				if (nullPointerException) {
					log.info(message, exception);
				} else {
					log.info(message);
				}
				break;
		}
		BasicDBObject logRecord = new BasicDBObject();
		logRecord
			.append("level", level.toString())
			.append("location", location)
			.append("message", logMessage)
			.append("parameters", parameters)
			.append("migration", start)
			.append("time", new Date());
		// A failed insert is not caught, so it reaches the caller of log.
		migrationLog.insert(logRecord);
	}

	/**
	 * Scans the workflow's converted transitions for a string "id" equal to transitionId,
	 * returning null when the id is null or no transition matches.
	 */
	protected BasicDBObject findTransition(BasicDBObject workflow, String transitionId) {
		BasicDBList transitions = getList(workflow, "transitions");
		if (transitionId != null && transitions != null) {
			for (Object object : transitions) {
				BasicDBObject transition = (BasicDBObject) object;
				if (transition.containsField("id") && ((String)transition.getString("id")).equals(transitionId)) {
					return transition;
				}
			}
		}
		return null;
	}
}
