/*
 * Release notes in the "releaseNotes" collection, with patch-based updates, the newest note by
 * release date, and a filtered listing. createPatch builds a Patch keyed by the stored note's id
 * and applies the client's updates to it. update then passes that Patch's query and update
 * document to findAndModify, so the two are used in that order.
 */
package com.zenretor.product.db.stores;

import static com.zenretor.product.db.stores.ReleaseNotesFields.RELEASE_DATE;
import static com.zenretor.product.db.stores.ReleaseNotesFields.VERSION;

import com.zenretor.mongo.Index;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.system.ReleaseNote;
import com.zenretor.rest.PatchUpdate;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.LocalDateTime;

public class ReleaseNotesStore extends AbstractGenericStore<ReleaseNote> {

  public ReleaseNotesStore() {
    super("releaseNotes");
  }
  
  @Override
  public List<Index> getIndexes() {
    // A descending index on the release date supports the newest-first sorts in findLatest and
    // findByFilter.
    return Arrays.asList(new Index().descending(RELEASE_DATE));
  }

  @Override
  protected String getEntityName() {
    return "release-note";
  }

  @Override
  protected Class<ReleaseNote> getEntityClass() {
    return ReleaseNote.class;
  }

  public Patch createPatch(ReleaseNote original, PatchUpdate<ReleaseNote> patchUpdate) {
    Query query = createQuery(original.getId());
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, query);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }

  public ReleaseNote update(Patch patch) {
    return findAndModify("update-release-note", patch.getQuery(), patch.getUpdate());
  }

  public ReleaseNote findLatest() {
    // Sorts newest first with no offset and a page size of one; this returns null when no notes
    // exist.
    Query query = createQuery()
            .orderDesc(RELEASE_DATE)
            .page(null, Long.valueOf(1));
    List<ReleaseNote> notes = findEntities("find-release-note-latest", query);
    if (notes != null && !notes.isEmpty()) {
      return notes.get(0);
    }
    return null;
  }

  public List<ReleaseNote> findByFilter(String version, LocalDateTime after, LocalDateTime before, Long offset, Long pagesize, QueryContext ctx) {
    Query query = createQuery();
    // Each pattern from createStringFilterPattern is added as an alternative through query.or, so
    // a note matches if its version fits any of them; a null or empty version skips the version
    // filter.
    if (version != null && !version.isEmpty()) {
      List<Pattern> namePatterns = createStringFilterPattern(version);
      for (Pattern namePattern: namePatterns) {
        query.or(createQuery().equal(VERSION, namePattern));
      }
    }
    filterTimespan(query, RELEASE_DATE, after, before);
    if (ctx != null) {
      // The count is taken before sorting and paging, giving the total of matching notes for the
      // caller's pager.
      ctx.setResultSize(count("count-release-notes", query));
    }
    query.orderDesc(RELEASE_DATE);
    query.page(offset, pagesize);
    return findEntities("find-release-notes-filter", query);
  }
}
