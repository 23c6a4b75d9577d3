/*
 * Replaces each case's flat participantIds list with a participants list of objects, each holding
 * the id and an empty events list. Only cases that still have participantIds are read, and the old
 * field is dropped before saving, so a repeated run finds nothing to change.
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

import java.util.stream.Collectors;

@MigrationDescriptor(version=58)
public class Migration_058_Participants extends DefaultMigration {

  private final String PARTICIPANT_IDS = "participantIds";
  private final String PARTICIPANTS = "participants";
  private static final Boolean DEBUG = false;


  @Override
  public void execute(DB db) throws Exception {
    DBCollection cases = db.getCollection("cases");
    convertParticipants(cases);
  }

  private void convertParticipants(DBCollection casesCollection) {
    DBCursor cazes = casesCollection.find(BasicQueryUtil.exists(PARTICIPANT_IDS, true));
    while (cazes.hasNext()) {
      BasicDBObject caze = (BasicDBObject) cazes.next();
      BasicDBList participantsFromCase = (BasicDBList) caze.get(PARTICIPANT_IDS);
      // Ids are wrapped before distinct runs, so repeated ids yield equal objects and collapse:
      // [a, a, b] becomes two entries, for a and b, in first-seen order.
      BasicDBList participants = participantsFromCase.stream()
        .map(participant -> new BasicDBObject("id", participant).append("events", new BasicDBList()))
        .distinct()
        .collect(Collectors.toCollection(BasicDBList::new));
      caze.put(PARTICIPANTS, participants);
      caze.removeField(PARTICIPANT_IDS);
      save(casesCollection, caze, DEBUG);
    }
  }
}
