/*
 * Adds a list of the identities allowed to see each record, stored as "acl.iv", to documents in
 * the "tasks" collection in two passes. The first pass handles documents without "p" that have
 * "cs". For each, it reads the other documents whose "cs" points at it, taking creator, assignee,
 * candidate users, candidate groups and explicit "acl.v" entries. The second pass handles
 * documents with "p" and reads only their own creator, assignee and candidate fields. In both
 * passes identities go into a map keyed by identity id, and the map is turned into a list just
 * before saving.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

/**
 * Add record level ACL access information to cases and tasks.
 */
@MigrationDescriptor(version = 17)
public class Migration_017 extends DefaultMigration {
	
	@Override
	public void execute(DB db) throws Exception {		
		DBCollection cases = db.getCollection("tasks");
		// Requiring "acl" to exist but "acl.iv" to be absent makes a rerun skip documents already
		// saved here; documents left with an empty list still match.
		DBCursor cursor = cases.find(BasicQueryUtil.exists("p", false)
			.append("cs", BasicQueryUtil.exists(true))
			.append("acl", BasicQueryUtil.exists(true))
			.append("acl.iv", BasicQueryUtil.exists(false)));

		while (cursor.hasNext()) {
			DBObject caze = cursor.next();
			ObjectId cazeId = (ObjectId) caze.get("_id");
			
			// Keying by identity id merges repeats: a user who created one subtask and is
			// candidate on another yields one entry whose "if" set holds both subtask ids.
			Map<ObjectId, Map<String, Object>> identities = new HashMap<>();
			// The "$ne" on "_id" keeps the case itself out, so the case's own "cb", "a",
			// candidates and "acl.v" are not read.
			DBCursor subtasks = cases.find(BasicQueryUtil.q("_id", BasicQueryUtil.q("$ne", cazeId)).append("cs", cazeId));
			while (subtasks.hasNext()) {
				DBObject subtask = subtasks.next();
				
				addAcessIdentities(identities, subtask);
				addExplicitViewRights(identities, subtask);
				
			}
			
			// The query guarantees "acl" exists, and putting "iv" into this embedded object
			// changes "caze" itself, which is what the save below writes.
			DBObject acl = (DBObject) caze.get("acl");
			BasicDBList iv = transformAccessIdentities(identities);
			
			// With no identities nothing is written, so this document keeps matching the query on
			// later runs.
			if (iv.isEmpty() == false) {
				acl.put("iv", iv);
				save(cases, caze);
			}
			
		}
		
		cursor = cases.find(BasicQueryUtil.exists("p", true)
			.append("acl", BasicQueryUtil.exists(true))
			.append("acl.iv", BasicQueryUtil.exists(false)));

		while (cursor.hasNext()) {
			DBObject task = cursor.next();
			Map<ObjectId, Map<String, Object>> identities = new HashMap<>();
			// Only the document's own user and group fields are read here; its "acl.v" entries are
			// not added.
			addAcessIdentities(identities, task);
			
			DBObject acl = (DBObject) task.get("acl");
			BasicDBList iv = transformAccessIdentities(identities);
			
			if (iv.isEmpty() == false) {
				acl.put("iv", iv);
				save(cases, task);
			}
		}
		
	}
	
	/**
	 * "cb" and "a" each hold a single user id, while "ca" and "cag" hold lists of user and group
	 * ids; each one found is recorded with this task's id as its source.
	 */
	private void addAcessIdentities(Map<ObjectId, Map<String, Object>> identities, DBObject task) {
		ObjectId taskId = (ObjectId) task.get("_id");
		if (task.containsField("cb") && task.get("cb") != null) {
            ObjectId owner = (ObjectId) task.get("cb");
            addAccessIdentity(identities, owner, "user", taskId);
		}
		if (task.containsField("a") && task.get("a") != null) {
			ObjectId assigneeId = (ObjectId) task.get("a");
			addAccessIdentity(identities, assigneeId, "user", taskId);
		}
		if (BasicQueryUtil.hasListField(task, "ca")) {
			BasicDBList candidates = (BasicDBList) task.get("ca");
			Iterator<Object> cand = candidates.iterator();
			while(cand.hasNext()) {
				ObjectId candId = (ObjectId) cand.next();
				addAccessIdentity(identities, candId, "user", taskId);
			}
		}
		if (BasicQueryUtil.hasListField(task, "cag")) {
			BasicDBList groups = (BasicDBList) task.get("cag");
			Iterator<Object> groupIter = groups.iterator();
			while(groupIter.hasNext()) {
				ObjectId groupId = (ObjectId) groupIter.next();
				addAccessIdentity(identities, groupId, "group", taskId);
			}
		}
	}
	
	/**
	 * The first call for an id fixes its type. Later calls only add the source id, and the set
	 * ignores a repeat of the same source.
	 */
	private void addAccessIdentity(Map<ObjectId, Map<String, Object>> identities, ObjectId accId, String type, ObjectId sourceId) {
		Map<String, Object> id = identities.get(accId);
		if (id == null) {
			id = new HashMap<>();
			id.put("_id", accId);
			id.put("t", type);
			Set<ObjectId> sources = new HashSet<>();
			sources.add(sourceId);
			id.put("if", sources);
			identities.put(accId, id);
		}
		else {
			((Set<ObjectId>) id.get("if")).add(sourceId);
		}
	}
	
	/**
	 * An "acl.v" entry is used only when it has both a non-null "_id" and a non-null "t"; entries
	 * missing either are skipped.
	 */
	private void addExplicitViewRights(Map<ObjectId, Map<String, Object>> identities,  DBObject task) {
		if (task.containsField("acl")) {
			ObjectId taskId = (ObjectId) task.get("_id");
			DBObject acl = (DBObject) task.get("acl");
			if (BasicQueryUtil.hasListField(acl, "v")) {
				BasicDBList views = (BasicDBList) acl.get("v");
				Iterator<Object> viewIter = views.iterator();
				while (viewIter.hasNext()) {
					DBObject view = (DBObject) viewIter.next();
					ObjectId accId = null;
					String type = null;
					if (view.containsField("_id") && view.get("_id") != null) {
						accId = (ObjectId) view.get("_id");
					}
					if (view.containsField("t") && view.get("t") != null) {
						type = (String) view.get("t");
					}
					if (accId != null && type != null) {
						addAccessIdentity(identities, accId, type, taskId);
					}
				}
			}
		}
	}
	
	/**
	 * Entries come out in HashMap iteration order, so the order of the stored list is not defined.
	 */
	private BasicDBList transformAccessIdentities(Map<ObjectId,Map<String,Object>> identities) {
		BasicDBList result = new BasicDBList();
		for (Map<String,Object> identity : identities.values()) {
			result.add(transformAccessIdentity(identity));
		}
		return result;
	}

	/**
	 * Copies the source set into a BasicDBList so that "if" is stored as a list.
	 */
	private DBObject transformAccessIdentity (Map<String,Object> identity) {
		BasicDBObject result = new BasicDBObject();
		result.put("_id", identity.get("_id"));
		result.put("t", identity.get("t"));
		Set<ObjectId> sources = (Set<ObjectId>) identity.get("if");
		BasicDBList resultSources = new BasicDBList();
		for (ObjectId sourceId : sources) {
			resultSources.add(sourceId);
		}
		result.put("if", resultSources);
		return result;
	}

}
