/*
 * Marks tasks that have a "dd" field with "hdd" true and tasks that have a "prio" field with
 * "hprio" true, as two independent updates.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.DB;
import com.mongodb.DBCollection;

@MigrationDescriptor(version = 21)
public class Migration_021 extends DefaultMigration {

	private static final boolean DEBUG = false;

	@Override
	public void execute(DB db) throws Exception {
		DBCollection tasks = db.getCollection("tasks");
		// Only presence counts, so a "dd" holding null also gets "hdd" set.
		update(tasks, BasicQueryUtil.exists("dd", true), BasicQueryUtil.q("$set", BasicQueryUtil.q("hdd", true)), true, DEBUG);
		update(tasks, BasicQueryUtil.exists("prio", true), BasicQueryUtil.q("$set", BasicQueryUtil.q("hprio", true)), true, DEBUG);
	}

}
