/*
 * Loads build information from classpath text resources once, when the class initializes, and
 * hands it out per instance. Each instance copies the static values when it is constructed. The
 * constructors chain so that the commit list is hidden from anyone who is not a system admin
 * before a release note is attached.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.User;
import com.zenretor.product.system.ReleaseNote;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.fileupload.util.Streams;

public class About {

  /**
   * Each static read runs once at class initialization. A missing or unreadable resource leaves
   * the value null instead of failing initialization.
   */
  public static String VERSION = readResourceAsString("about.version.txt");
  public static String BUILD_DATE = readResourceAsString("about.builddate.txt");
  public static List<String> LATEST_COMMITS = readLatestCommits("about.latestcommits.txt");

  public String version = About.VERSION;
  public String buildDate = About.BUILD_DATE;
  public List<String> latestCommits = About.LATEST_COMMITS;
  public ReleaseNote releaseNote;

  public About() {
  }


  public About(User actor) {
    this();
    // A null actor is treated like a non-admin, so the commit list is withheld.
    if (actor == null || !actor.isSystemAdmin()) {
      this.latestCommits = null;
    }
  }

  public About(User actor, ReleaseNote releaseNote) {
    this(actor);
    this.releaseNote = releaseNote;
  }

  private static List<String> readLatestCommits(String path) {
    String latestCommitsContent = About.readResourceAsString("about.latestcommits.txt");
    if (latestCommitsContent != null) {
      // Splits on the platform line separator, so a resource with three lines yields a
      // three-element list.
      return Arrays.asList(latestCommitsContent.split(System.lineSeparator()));
    }
    return null;
  }

  private static String readResourceAsString(String path) {
    String returnString;
    try {
      InputStream result = About.class.getClassLoader().getResourceAsStream(path);
      if (result == null) {
        return null;
      }
      // The stream is decoded as UTF-8 and trimmed of surrounding whitespace before it is
      // returned.
      returnString = Streams.asString(result, "UTF-8").trim();
    } catch (IOException e) {
      return null;
    }
    return returnString;
  }
}
