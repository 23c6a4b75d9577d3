package com.zenretor.product.system;

import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.rest.Patchable;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * The notes of a released version (collection releaseNotes, field names in ReleaseNotesFields);
 * the latest one is shown in the about page.
 */
public class ReleaseNote implements Identifiable, Patchable<ReleaseNote> {

  public ObjectId id;
  public String title;
  public String version;
  public LocalDateTime releaseDate;
  public String notes;

  @Override
  public void applyPatches(Patch patch) {
    patch.string(title, "title");
    patch.string(version, "version");
    patch.date(releaseDate, "releaseDate");
    patch.string(notes, "notes");
  }

  /** a note needs a release date and a version */
  public boolean isValid() {
    return releaseDate!=null && version!=null && !version.trim().isEmpty();
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }
}
