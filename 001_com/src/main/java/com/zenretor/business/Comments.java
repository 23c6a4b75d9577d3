/*
 * Finds and rewrites mention markup in comment messages, written as @[label](user:id) or
 * @[label](shortcut:name). One pattern serves every method. The shortcut checks look for a named
 * shortcut, parseReferencedUsers turns user mentions into member ObjectIds, and renderMessage
 * replaces each mention with its label.
 */
package com.zenretor.business;

import com.zenretor.model.Organization;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Comments {

  private static final Logger LOG = LoggerFactory.getLogger(Comments.class);
  
  /**
   * Group 1 is the label, matched lazily so it ends at the first "](" that is followed by a valid
   * kind, id and ")". Group 2 is user or shortcut, and group 3 is one or more ASCII letters or
   * digits.
   */
  public static final Pattern MENTIONS_PATTERN = Pattern.compile( //
      Pattern.quote("@[")
      +"(.*?)"            // the name of the user
      +Pattern.quote("](")
      +"(user|shortcut):" // user or shortcut
      +"([a-zA-Z0-9]+)"   // userId or shortcut name
      +Pattern.quote(")") //
  );

  public static boolean mentionsAll(String message) {
    return mentionsShortcut("all", message);
  }

  public static boolean mentionsOpen(String message) {
    return mentionsShortcut("open", message);
  }

  /**
   * Returns true at the first shortcut mention whose name equals shortcutName; user mentions with
   * that same id do not count.
   */
  private static boolean mentionsShortcut(String shortcutName, String message) {
    if (shortcutName == null || message == null) {
      return false;
    }
    final Matcher matcher = MENTIONS_PATTERN.matcher(message);
    while (matcher.find()) {
      boolean shortcut = "shortcut".equals(matcher.group(2));
      String recipient = matcher.group(3);
      if (shortcut && shortcutName.equals(recipient)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Keeps only ids that parse as an ObjectId and belong to the organization, and the Set drops
   * repeated mentions. An id such as abc matches the pattern, but the ObjectId constructor throws
   * IllegalArgumentException, so the id is logged and skipped.
   */
  public static Set<ObjectId> parseReferencedUsers(Organization organization, String message) {
    Matcher matcher = MENTIONS_PATTERN.matcher(message);
    Set<ObjectId> userIds = new HashSet<>();
    while (matcher.find()) {
      boolean user = "user".equals(matcher.group(2));
      if (user) {
        String recipient = matcher.group(3);
        try {
          ObjectId userId = new ObjectId(recipient);
          if (organization.hasMember(userId)) {
            userIds.add(userId);
          }
        } catch (IllegalArgumentException e) {
          LOG.info("Cannot parse the user reference: " + recipient);
        }
      }
    }

    return userIds;
  }

  /**
   * For example "@[Jane Doe](user:0815) hello" returns "Jane Doe hello".
   */
  public static String renderMessage(String message) {
    final Matcher matcher = MENTIONS_PATTERN.matcher(message);
    String renderedMessage = message;
    while (matcher.find()) {
      String ref = matcher.group();
      String label = matcher.group(1);

      // String.replace swaps every occurrence of the matched text, so a repeated identical mention
      // is fully replaced at its first match. Later matches run on the original message and find
      // nothing left to replace.
      renderedMessage = renderedMessage.replace(ref, label);
    }

    return renderedMessage;
  }
}
