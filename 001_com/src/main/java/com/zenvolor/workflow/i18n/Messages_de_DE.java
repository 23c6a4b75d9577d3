/*
 * Serves German translations for English message keys through the ResourceBundle contract, keeping
 * every key and translation in one static String array that is filled once when the class loads.
 * handleGetObject finds a key by open addressing with double hashing over that array. It returns
 * the paired translation, or null so that ResourceBundle falls back to the parent bundle. getKeys
 * walks the same array in slot order and yields each stored key, and getParent exposes the
 * inherited parent reference. A lookup only succeeds if each key sits where its own probe sequence
 * reaches it, so entries cannot be moved to other indices by hand.
 */
package com.zenvolor.workflow.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds translations only for its own keys. ResourceBundle supplies the parent chain and the
 * getObject/getString entry points that call handleGetObject. The pattern strings use {n}
 * placeholders and doubled apostrophes, the pattern syntax that java.text.MessageFormat reads.
 */
public class Messages_de_DE extends ResourceBundle {
      /**
       * Looks up one key among 709 key/value pairs. Probing starts at the pair picked by a primary
       * hash. On a mismatch it advances by a second, key-dependent stride until it meets the key
       * or an empty key slot. This method signals absence only by returning null; ResourceBundle
       * then asks the parent and throws MissingResourceException itself if nothing matches. Keys
       * are compared with String.equals, so a match must be exact in case, spaces, newlines and
       * quote characters.
       */
      public Object handleGetObject(String key) throws MissingResourceException {
        // This is a small hash table implementation
        int hash_val = key.hashCode();
        // Masking with 0x7FFFFFFF clears the sign bit, so a negative hashCode cannot give a
        // negative remainder. The remainder picks a pair from 0 to 708, and the shift doubles it
        // to that pair's even key slot. Example: a hashCode of 1000 gives 1000 % 709 = 291, so idx
        // = 582 and the translation is read from 583. A hashCode of -1 masks to 2147483647, which
        // leaves 637 and gives idx = 1274.
        int idx = ((hash_val & 0x7FFFFFFF) % 709) << 1;
        {
          // First probe, done once before the loop, at the pair chosen by the primary hash.
          Object found = table[idx];
          // Lookup relies on each stored key having no empty key slot earlier on its own probe
          // chain. Under that rule a null here proves the key is absent, and the search can stop
          // without scanning further.
          if (found == null)
            return null;
          // idx is always even, so idx + 1 is at most 1417 and stays inside the array. It
          // addresses the translation stored right after the matching key.
          if (key.equals(found))
            return table[idx + 1];
        }
        // The stride uses a second modulus, so keys that collide on their first pair usually
        // follow different chains. (hash % 707) + 1 ranges from 1 to 707 and is never 0, so the
        // probe always moves; doubled, it is an even step of 2 to 1414 slots. Because 709 is prime
        // and no stride from 1 to 707 shares a factor with it, the steps visit all 709 pairs
        // before repeating. Example: hashCode 1000 gives 1000 % 707 = 293, plus 1 is 294, so hash2
        // = 588.
        int hash2 = ((hash_val & 0x7FFFFFFF) % 707 + 1) << 1;
        // The loop has no exit test of its own and ends only on a match or an empty key slot. The
        // chain covers every pair, and the table leaves key slots unset (slot 2, for instance). So
        // an absent key always reaches a null and the loop cannot spin forever.
        for (;;) {
          idx += hash2;
          // A single subtraction is enough to wrap, because idx is below 1418 and hash2 is at most
          // 1414, so their sum stays below 2 × 1418. Continuing the example: 582 + 588 = 1170
          // needs no wrap, and the next step, 1170 + 588 = 1758, wraps to 340.
          if (idx >= 1418) idx -= 1418;
          {
            // Same two checks as the first probe, repeated at each later pair on the chain: null
            // means absent, equal means return the value slot.
            Object found = table[idx];
            if (found == null)
              return null;
            if (key.equals(found))
              return table[idx + 1];
          }
        }
      }

      /**
       * Enumerates only this bundle's own keys, in array order rather than alphabetical or
       * insertion order; the parent bundle's keys are not produced here. The empty-string key at
       * slot 0 comes first because that slot is filled.
       */
      public Enumeration getKeys() {
        // Each call builds a new enumeration with its own cursor, so separate callers never share
        // a position, while all of them read the same static table.
        return
          new Enumeration() {
              // Cursor over even key slots. The instance initializer right after it skips leading
              // empty pairs, so hasMoreElements is already correct before the first nextElement
              // call.
              private int idx = 0;
              { while (idx < 1418 && table[idx] == null) idx += 2; }
              // The skipping loops keep idx either on a non-null key slot or at exactly 1418.
              // Comparing against 1418 is therefore the whole end test.
              public boolean hasMoreElements() {
                return (idx < 1418);
              }
              // Returns the key under the cursor and then moves on to the next stored key. Only
              // even slots are visited, so translations at odd slots are never handed out as keys.
              public Object nextElement() {
                Object key = table[idx];
                // The do-while always advances at least one pair before testing, so the key just
                // returned is not returned again. It then keeps stepping by 2 past null keys until
                // it reaches another key or the 1418 end mark.
                do idx += 2; while (idx < 1418 && table[idx] == null);
                return key;
              }
            };
      }

      /**
       * Returns the parent field inherited from ResourceBundle. That field is set through
       * setParent, for example when ResourceBundle.getBundle chains this bundle behind a more
       * general one. It stays null if nothing set it.
       */
      public ResourceBundle getParent() {
        return parent;
      }

      // Keys sit at even slots, their translations at the following odd slot; empty slots stay null.
      private static final String table[];

      static {
        // The local array is filled first and assigned to the static field only at the end, so
        // table is never seen half-built. Length 1418 means 709 pairs. The same 1418 appears in
        // lookup and enumeration, and it must change together with the moduli 709 and 707 and with
        // every stored index.
        String[] t = new String[1418];
        // Pair 0 holds the empty-string key. Its value is catalog metadata, not a user-facing
        // message.
        t[0] = "";
        // The concatenation is a compile-time constant, so one String with newline-terminated
        // "Field: value" lines is stored. Its Plural-Forms line speaks of two forms, but lookups
        // here take no count, so each key maps to one fixed string.
        t[1] = "Project-Id-Version: PACKAGE VERSION\n"
        + "Report-Msgid-Bugs-To: \n"
        + "POT-Creation-Date: 2016-07-29 18:07+0200\n"
        + "MIME-Version: 1.0\n"
        + "Content-Type: text/plain; charset=UTF-8\n"
        + "Content-Transfer-Encoding: 8bit\n"
        + "PO-Revision-Date: 2016-12-21 02:27+0100\n"
        + "Last-Translator: Jane Doe <translator@mail.example>\n"
        + "Language-Team: Translation Team <i18n@team.example>\n"
        + "Language: de\n"
        + "X-Generator: Zanata 3.9.0\n"
        + "X-Poedit-SourceCharset: UTF-8\n"
        + "Plural-Forms: nplurals=2; plural=(n != 1)\n";
        // Slots 2 to 7 stay null, like many later pairs, and those gaps are what end probe chains
        // for absent keys. Each index is the position the probe sequence gives that key. Closing
        // the gaps or sorting the entries would break lookup of every key that moves.
        t[8] = "Invitation to organization ''{0}'' in {1}";
        // Doubled apostrophes around {0} are escapes that a MessageFormat pattern turns into one
        // visible apostrophe. {0} and {1} keep the same meaning in the translation, whatever their
        // position.
        t[9] = "Einladung zu der Organisation ''{0}'' in {1}";
        t[12] = "Yes/No Checkboxes";
        t[13] = "Ja/Nein Checkboxen";
        // Upper-case state words such as OPEN, CANCELED, CLOSED, YES and NO are keys of their own,
        // separate from "Yes" at slot 300 and "No" at slot 804. String.equals is case-sensitive,
        // so the two spellings never resolve to each other.
        t[14] = "OPEN";
        t[15] = "OFFEN";
        t[18] = "Reverted to: {0}";
        t[19] = "Zurückgesetzt auf: {0}";
        t[20] = "Found {0} admin users to synchronise.";
        t[21] = "Es wurden {0} Administratoren für die Synchronisation gefunden.";
        t[36] = "{0} aborted task ''{1}''";
        t[37] = "{0} hat Aufgabe ''{1}'' abgebrochen";
        t[38] = "Unknown user";
        t[39] = "Unbekannter Nutzer";
        // The leading "* " and the [text](url) form are kept verbatim in the value, so each line
        // keeps its list and link markup after translation. Here {0} is the link text, {1} the
        // target and {2} the case name.
        t[42] = "* The task [{0}]({1}) (in case ''{2}'') is waiting for you.";
        t[43] = "* Die Aufgabe [{0}]({1}) (im Fall ''{2}'') wartet auf Sie.";
        t[44] = "You have not configured any administrators to synchronise.";
        t[45] = "Sie haben keine Administratoren konfiguriert, die synchronisiert werden sollen.";
        t[48] = "Document ''{0}'' was added";
        t[49] = "Dokument ''{0}'' wurde hinzugefügt";
        t[50] = "Model ID";
        t[51] = "Modell ID";
        // Short tokens like this one map to themselves. They still need an entry: without it
        // handleGetObject returns null and the request falls through to the parent bundle or
        // fails.
        t[54] = "pd";
        t[55] = "pd";
        t[56] = "Or you can get in touch with us directly by replying to this email.";
        t[57] = "Oder direkt mit uns in Kontakt treten, indem Sie auf diese E-Mail antworten.";
        t[58] = "Set model state";
        t[59] = "Modellzustand setzen";
        t[68] = "{0} created task ''{1}''";
        t[69] = "{0} hat Aufgabe ''{1}'' angelegt";
        t[70] = "Body HTML";
        t[71] = "Nachricht (HTML)";
        t[72] = "General {0} activities and triggers";
        t[73] = "Allgemeine {0} Aktivitäten und Auslöser";
        t[74] = "The configured group of groups is not an Active Directory group.";
        t[75] = "Die konfigurierte Gruppe der Gruppen ist keine Active Directory-Gruppe.";
        t[76] = "Creator";
        t[77] = "Ersteller";
        t[78] = "Open tasks";
        t[79] = "Offene Aufgaben";
        t[80] = "Get up-to-date on {0}";
        t[81] = "Bleiben Sie auf dem Laufenden über {0}.";
        t[84] = "btn";
        t[85] = "btn";
        t[88] = "Links";
        t[89] = "Links";
        // The type name ObjectId stays untranslated in the value, so the message still names the
        // exact type a caller checks for.
        t[94] = "User ID type values must be of type ObjectId.";
        t[95] = "Werte vom Typ Nutzer ID müssen vom Typ ObjectId sein.";
        t[96] = "Email address";
        t[97] = "E-Mail-Adresse";
        t[98] = "Cc";
        t[99] = "CC";
        t[104] = "Event summary";
        t[105] = "Terminbezeichnung";
        t[112] = "Files to upload";
        t[113] = "Hochzuladende Dateien";
        t[116] = "Cannot synchronise LDAP user because of missing mandatory attributes: {0}.";
        t[117] = "Der LDAP Nutzer konnte aufgrund von fehlenden Pflichtattributen nicht synchronisiert werden: {0}.";
        t[124] = "The document was not created.";
        t[125] = "Das Dokument wurde nicht erstellt.";
        t[126] = "Several licenses will expire within the next {0} days, for your {1} organization ''{2}'':";
        t[127] = "Mehrere Lizenzen werden innerhalb der nächsten {0} Tage für Ihre {1}-Organisation ''{2}'' ablaufen:";
        t[128] = "No text input was given.";
        t[129] = "Es gab keinen Dateiinhalt.";
        t[130] = "The owner does not have full access rights.";
        t[131] = "Der Besitzer hat keine vollständigen Zugriffsrechte.";
        t[134] = "Found no users to synchronise.";
        t[135] = "Es wurden keine Nutzer für die Synchronisation gefunden.";
        t[140] = "The organization hasn''t been initialized.";
        t[141] = "Die Organisation wurde noch nicht initialisiert.";
        t[142] = "Add row to sheet";
        t[143] = "Zeile in Tabelle hinzufügen";
        t[146] = "Cannot execute sub-process action because no sub-process was configured.";
        t[147] = "Der Subprozess konnte nicht ausgeführt werden, da kein Subprozess konfiguriert worden ist.";
        // \n is a real newline character inside both key and value. A caller's key must contain
        // that newline at the same spot, or equals fails and the lookup misses.
        t[154] = "Errors in fields:\n{0}";
        t[155] = "Fehler in Feldern:\n{0}";
        t[156] = "Trigger email";
        t[157] = "Auslöser E-Mail";
        t[172] = "BPMN";
        t[173] = "BPMN";
        t[176] = "[unsubscribe]({0})";
        t[177] = "[abbestellen]({0})";
        t[178] = "Files to print";
        t[179] = "Zu druckende Dateien";
        t[192] = "Field {0} has invalid value: {1}";
        t[193] = "Feld {0} hat den ungültigen Wert: {1}";
        t[194] = "JavaScript";
        t[195] = "JavaScript";
        t[196] = "b";
        t[197] = "b";
        t[200] = "Size In Bytes";
        t[201] = "Größe in Bytes";
        t[204] = "DMN Task";
        t[205] = "DMN Entscheidung";
        t[208] = "You have not configured a password for the connection.";
        t[209] = "Sie haben kein Passwort für die Verbindung konfiguriert.";
        t[210] = "Revision ID";
        t[211] = "Revisions ID";
        t[214] = "Field {0} does not exist.";
        t[215] = "Feld {0} existiert nicht.";
        t[218] = "Case ''{0}''";
        t[219] = "Fall ''{0}''";
        t[220] = "Group ID type values must be of type ObjectId.";
        t[221] = "Werte vom Typ Gruppen ID müssen vom Typ ObjectId sein.";
        t[224] = "{0} has invited you to join the organization {1} in {2}. Open this link to join:";
        t[225] = "{0} hat Sie zu der Organisation {1} in {2} eingeladen.  Öffnen Sie den folgenden Link um beizutreten:";
        t[228] = "r";
        t[229] = "r";
        t[230] = "s";
        t[231] = "s";
        t[232] = "t";
        t[233] = "t";
        t[234] = "Reply to";
        t[235] = "Antwort an";
        t[236] = "Delete an existing Salesforce object.";
        t[237] = "Löscht ein existierendes Salesforce Objekt.";
        t[244] = "expression";
        t[245] = "expression";
        t[246] = "Group";
        t[247] = "Gruppe";
        t[248] = "Invalid internal value: was {0} ({1}), expected {2}";
        t[249] = "Ungültiger interner Wert: war {0} ({1}), erwartet {2}";
        // The backslash escapes put literal double quotes around the attribute name inside the
        // key. Callers must pass those quote marks exactly as well, since matching is character
        // for character.
        t[250] = "Cannot access the attribute \"defaultNamingContext\" of the RootDSE.";
        t[251] = "Zugriff auf das Attribut \"defaultNamingContext\" des RootDSE ist nicht möglich.";
        t[252] = "Numbers must be of type Number.";
        t[253] = "Zahlen müssen vom Typ Number sein.";
        t[254] = "Sub-process";
        t[255] = "Subprozess";
        t[256] = "CANCELED";
        t[257] = "ABGEBROCHEN";
        t[258] = "unnamed file";
        t[259] = "unbenannte Datei";
        t[260] = "sn";
        t[261] = "sn";
        t[268] = "Reauthorize {0} account";
        t[269] = "{0} Account erneut autorisieren";
        t[270] = "Trigger a Zap.";
        t[271] = "Zap starten";
        t[274] = "Zenvolor provides certain actions for an integration to the Zenvolor Process Editor.";
        t[275] = "Zenvolor stellt bestimmte Aktionen für eine Integration in den Zenvolor Process Editor bereit.";
        // ''re in the key is an escaped apostrophe. It is part of the stored key text, so the
        // lookup string must contain the doubled apostrophe, not a single one.
        t[278] = "* You''re a candidate for task [{0}]({1}) (in case ''{2}'').";
        t[279] = "* Sie sind ein Kandidat für die Aufgabe [{0}]({1}) (im Fall ''{2}'').";
        t[280] = "Owner";
        t[281] = "Eigentümer";
        t[282] = "Writable form fields can only specify variables, not fields inside variables.";
        t[283] = "Beschreibbare Formularfelder können nur Variablen referenzieren und keine Felder innerhalb von Variablen.";
        t[284] = "Choices";
        t[285] = "Auswahlen";
        t[288] = "Found {0} groups to synchronise.";
        t[289] = "Es wurden {0} Gruppen für die Synchronisation gefunden.";
        t[294] = "Zenvolor";
        t[295] = "Zenvolor";
        t[298] = "Found {0} unknown admin users which aren't part of the synchronised users group.";
        t[299] = "Es wurden {0} unbekannte Administratoren gefunden, die nicht Mitglieder der synchronisierten Nutzergruppe sind.";
        t[300] = "Yes";
        t[301] = "Ja";
        // Several English keys share one translation: "Users" here, "User Id" at slot 596 and
        // "User" at slot 1008 all return the same German word. A reverse lookup from German back
        // to the key would therefore be ambiguous.
        t[302] = "Users";
        t[303] = "Nutzer";
        // {0} takes the date, {1} the author and {2} the quoted text. The German word order moves
        // the date and author around, but each index keeps its role, so callers pass arguments in
        // the same order for both languages.
        t[304] = "On {0}, {1} wrote: {2}";
        t[305] = "Am {0} schrieb {1}: {2}";
        // Key and value need not match sentence for sentence. The lookup only compares the key
        // string and returns whatever value is stored in the following slot.
        t[306] = "Tasks can be assigned to people or groups. The user might have to submit a form.";
        t[307] = "Aufgaben können Nutzern oder Gruppen zugewiesen werden.";
        t[312] = "Unknown Variable";
        t[313] = "Unbekannte Variable";
        t[314] = "processId";
        t[315] = "processId";
        t[316] = "Add a DMN Task.";
        t[317] = "Fügen Sie eine DMN Entscheidung hinzu.";
        t[320] = "Parallel gateway";
        t[321] = "Paralleles Gateway";
        // {2} appears before {1} inside the link markup. The argument position, not the order in
        // the text, decides what fills each placeholder: arguments (name, url, caseTitle) give
        // [caseTitle](url).
        t[322] = "* {0} mentioned you in a comment on case [{2}]({1}).";
        t[323] = "* {0} hat Sie in einem Kommentar zum Fall [{2}]({1}) erwähnt.";
        t[324] = "unknown group";
        t[325] = "unbekannte Gruppe";
        t[330] = "Lists";
        t[331] = "Listen";
        t[332] = "You have an open invitation to join the organization {0} in {1}. Open this link to join:";
        t[333] = "Sie wurden zu der Organisation {0} in {1} eingeladen. Öffnen Sie den folgenden Link um beizutreten:";
        t[338] = "Dates";
        t[339] = "Daten";
        t[340] = "Uploads files to a folder in your Box account.";
        t[341] = "Lädt Dateien in einen Ordner in Ihrem Box-Konto hoch.";
        t[344] = "The access to your {0} account has expired.";
        t[345] = "Der Zugriff zu Ihrem {0}-Account ist abgelaufen.";
        t[346] = "Hi,";
        t[347] = "Hallo,";
        t[348] = "To reset your password, open this link:";
        t[349] = "Um Ihr Passwort zurück zu setzen, öffnen Sie bitte den folgenden Link:";
        t[350] = "Zapier Connector";
        t[351] = "Zapier Connector";
        t[352] = "Model state";
        t[353] = "Modellzustand";
        t[356] = "dctp";
        t[357] = "dctp";
        t[362] = "{0} aborted case ''{1}''";
        t[363] = "{0} hat Fall ''{1}'' abgebrochen";
        t[370] = "Delays the flow by a duration or until a point in time.";
        t[371] = "Verzögert den Sequenzfluss für eine gewisse Dauer oder bis zu einem bestimmten Zeitpunkt.";
        t[374] = "Could not open template file.";
        t[375] = "Die Vorlage konnte nicht geöffnet werden.";
        t[382] = "Upload or download files from your Box account.";
        t[383] = "Verwenden Sie Ihren Box Account um Dateien zu speichern oder herunter zu laden.";
        t[390] = "The activity type {0} is not available.";
        t[391] = "Der Aktivitätstyp {0} ist nicht verfügbar.";
        t[392] = "Access data in form fields or make HTTP requests to external systems using JavaScript.";
        t[393] = "Greifen Sie zum Beispiel auf die Daten aus Ihren Formularen zu oder senden Sie HTTP-Requests zu externen Systemen.";
        t[394] = "Task ''{0}'' (in case ''{1}'') has been escalated to you.";
        t[395] = "Aufgabe ''{0}'' (im Fall ''{1}'') wurde an Sie eskaliert.";
        t[396] = "Found no admin users to synchronise.";
        t[397] = "Es wurden keine Administratoren für die Synchronisation gefunden.";
        t[404] = "Could not execute sub-process because it failed to start. Check the variable mappings and that the correct sub-process version is published. {0}";
        t[405] = "Der Subprozess konnte nicht ausgeführt werden, da der Start nicht erfolgreich war. Bitte überprüfen die Variablenzuweisung and stellen Sie sicher, dass die korrekte Version des Subprozesses veröffentlicht wurde. {0}";
        t[408] = "ID";
        t[409] = "ID";
        t[410] = "Couldn't connect to the directory service.";
        t[411] = "Es konnte keine Verbindung zum Verzeichnisdienst hergestellt werden.";
        t[424] = "No valid license has been selected.";
        t[425] = "Es wurde keine gültige Lizenz ausgewählt.";
        t[426] = "Could not create document.";
        t[427] = "Das Dokument konnte nicht erstellt werden.";
        t[428] = "Salesforce";
        t[429] = "Salesforce";
        t[430] = "k";
        t[431] = "k";
        t[432] = "Numbers";
        t[433] = "Zahlen";
        t[434] = "Process ''{0}''";
        t[435] = "Prozess ''{0}''";
        t[438] = "fromId";
        t[439] = "fromId";
        // The key ends with a space after the colon, so a caller must pass that trailing space for
        // equals to match this entry.
        t[440] = "The workflow contains unavailable elements: ";
        t[441] = "Der Workflow enthält nicht verfügbare Elemente:";
        t[446] = "Cases";
        t[447] = "Fälle";
        t[452] = "Upload a file to a folder in Google Drive.";
        t[453] = "Laden Sie eine Datei in Verzeichnis bei Google Drive hoch.";
        t[462] = "Process not found for source {0}";
        t[463] = "Prozess für {0} nicht gefunden";
        t[466] = "Unnamed case";
        t[467] = "Unbenannter Fall";
        t[474] = "When an email arrives";
        t[475] = "Wenn eine E-Mail eintrifft";
        t[476] = "Case ''{0}'' was created";
        t[477] = "Fall ''{0}'' wurde angelegt";
        t[478] = "Thank you for registering to use {0}.";
        t[479] = "Vielen dank für Ihre Registrierung bei {0}.";
        t[480] = "Executes a separate process.";
        t[481] = "Führt einen separaten Prozess aus.";
        t[482] = "The workflow contains inconsistencies: ";
        t[483] = "Der Workflow enthält Widersprüche:";
        t[484] = "Add an event to a calendar in your Google account.";
        t[485] = "Fügt einen Termin zu einem Kalender in Ihrem Google-Konto hinzu.";
        t[486] = "Creates a new Salesforce object.";
        t[487] = "Erzeugt ein neues Salesforce Objekt.";
        t[488] = "Resource type";
        t[489] = "Ressourcentyp";
        t[490] = "Other tasks";
        t[491] = "Andere Aufgaben";
        t[494] = "Process owner";
        t[495] = "Prozessverantwortlicher";
        t[498] = "Model name";
        t[499] = "Modellname";
        t[518] = "Task ''{0}'' was escalated to several candidates.";
        t[519] = "Aufgabe ''{0}'' wurde zu mehreren Kandidaten eskaliert";
        t[528] = "Happy workflowing!";
        t[529] = "Happy workflowing!";
        t[534] = "Please, open your {0} user profile and click on the highlighted account to start the authorization process:";
        t[535] = "Öffnen Sie bitte Ihr {0}-Nutzerprofil und klicken Sie auf den hervorgehobenen Account, um den Autorisierungprozess zu starten:";
        t[540] = "Upload or download files from your Google Drive account.";
        t[541] = "Verwenden Sie Ihren Google Drive Account um Dateien zu speichern oder herunter zu laden.";
        t[548] = "{0} reopened task ''{1}''";
        t[549] = "{0} hat Aufgabe ''{1}'' wieder geöffnet";
        t[550] = "deprecated";
        t[551] = "veraltet";
        t[552] = "Email ID type values must be of type ObjectId.";
        t[553] = "Werte vom Typ Email ID müssen vom Typ ObjectId sein.";
        t[554] = "Read Record";
        t[555] = "Datensatz lesen";
        t[564] = "Create object";
        t[565] = "Objekt erzeugen";
        t[566] = "Number of copies";
        t[567] = "Anzahl der Kopien";
        t[570] = "Invalid value {0}. Expected one of {1} (or none).";
        t[571] = "Ungültiger Wert {0}. Erwartet einen Wert von {1} (oder keinen).";
        t[574] = "{0} completed task ''{1}'' with decision {2}";
        t[575] = "{0} hat Aufgabe ''{1}'' mit der Entscheidung {2} erledigt";
        t[578] = "Dates must be of type LocalDateTime.";
        t[579] = "Daten müssen vom Typ LocalDateTime sein.";
        t[592] = "Number";
        t[593] = "Nummer";
        t[596] = "User Id";
        t[597] = "Nutzer";
        t[598] = "Zenvolor approval";
        t[599] = "Zenvolor Freigabe";
        t[602] = "Cannot access the attribute \"rootDomainNamingContext\" of the RootDSE.";
        t[603] = "Zugriff auf das Attribut \"rootDomainNamingContext\" des RootDSE ist nicht möglich.";
        t[608] = "Open in Editor";
        t[609] = "In Editor öffnen";
        t[622] = "Email";
        t[623] = "E-Mail";
        t[624] = "First name";
        t[625] = "Vorname";
        t[628] = "BPMN control flow elements";
        t[629] = "BPMN Kontrollflusselemente";
        t[630] = "* You''re a candidate for new task [{0}]({1}) (in case ''{2}'').";
        t[631] = "* Sie sind ein Kandidat für die neue Aufgabe [{0}]({1}) (im Fall ''{2}'').";
        t[634] = "Print file";
        t[635] = "Datei drucken";
        t[636] = "File size";
        t[637] = "Dateigröße";
        t[642] = "IDs";
        t[643] = "IDs";
        t[644] = "A trigger instance is required to start the case.";
        t[645] = "Eine Trigger-Instanz ist notwendig um den Fall zu starten.";
        t[648] = "Read an object from Salesforce.";
        t[649] = "Liest ein Objekt von Salesforce.";
        t[652] = "You have not configured a URL for the connection.";
        t[653] = "Sie haben keine URL für die Verbindung konfiguriert.";
        t[654] = "Hi {0},";
        t[655] = "Hallo {0},";
        t[656] = "className";
        t[657] = "className";
        t[658] = "But you can still join {0} to check it out. Open this link to join:";
        t[659] = "Aber Sie können sich trotzdem anmelden und {0} kennen lernen. Öffnen Sie den folgenden Link um sich anzumelden:";
        t[660] = "Zapier";
        t[661] = "Zapier";
        // The value quotes {0} with escaped double quotes where the key uses doubled apostrophes.
        // After formatting, the two languages show different quote characters around the element
        // name.
        t[662] = "Zenvolor Workflow does not support ''{0}'' BPMN elements.";
        t[663] = "Zenvolor Workflow unterstützt das \"{0}\" BPMN-Element nicht.";
        t[664] = "File";
        t[665] = "Datei";
        t[666] = "{0} invited you to organization ''{1}'' in {2}";
        t[667] = "{0} hat Sie zu der Organisation ''{1}'' in {2} eingeladen";
        t[674] = "End";
        t[675] = "Ende";
        t[676] = "id";
        t[677] = "id";
        t[678] = "The workflow is null.";
        t[679] = "Der Workflow ist leer.";
        t[680] = "Element {0} in list is invalid: {1}";
        t[681] = "Element {0} in der List ist ungültig: {1}";
        t[682] = "Box";
        t[683] = "Box";
        t[688] = "Document: {0} has been created.";
        t[689] = "Dokument: {0} wurde erstellt.";
        t[690] = "Money";
        t[691] = "Geldbetrag";
        t[696] = "The trigger is not available.";
        t[697] = "Der Auslöser ist nicht verfügbar.";
        t[698] = "Web view link";
        t[699] = "Webansicht-Link";
        t[700] = "type";
        t[701] = "type";
        t[702] = "Start date";
        t[703] = "Startdatum";
        t[706] = "_id";
        t[707] = "_id";
        t[708] = "Cannot access the attribute \"schemaNamingContext\" of the RootDSE.";
        t[709] = "Zugriff auf das Attribut \"schemaNamingContext\" des RootDSE ist nicht möglich.";
        t[712] = "v";
        t[713] = "v";
        t[714] = "Task ''{0}'' (in case ''{1}'') has been escalated and you are a candidate.";
        t[715] = "Aufgabe ''{0}'' (im Fall ''{1}'') wurde eskaliert und Sie sind ein Kandidat für die Aufgabe.";
        t[716] = "Case ''{0}'' / Process ''{1}''";
        t[717] = "Fall ''{0}'' / Prozess ''{1}''";
        t[720] = "Users can start this process by completing a form.";
        t[721] = "Benutzer können diesen Prozess starten, indem sie ein Formular ausfüllen.";
        // This key is matched separately from "Content Type" at slot 1308, which has the same
        // translation; only the case of one letter tells them apart.
        t[722] = "Content type";
        t[723] = "Dateityp";
        t[726] = "Your invitation to {0}";
        t[727] = "Ihre Einladung zu {0}";
        t[728] = "{0} created case ''{1}''";
        t[729] = "{0} hat Fall ''{1}'' angelegt";
        t[738] = "Choice";
        t[739] = "Auswahl";
        t[740] = "NO";
        t[741] = "NEIN";
        t[746] = "Create a document from workflow variables and static text. Supports plain text and Microsoft Word documents.";
        t[747] = "Erstellen Sie ein Dokument aus Inhalten von Workflow-Feldern und statischem Text. Es werden Klartext- und Microsoft Word-Dokumente unterstützt.";
        t[748] = "Resource ID";
        t[749] = "Ressourcen ID";
        t[750] = "Upload file";
        t[751] = "Datei hochladen";
        t[766] = "Groups";
        t[767] = "Gruppen";
        t[770] = "You have not configured any users to synchronise.";
        t[771] = "Sie haben keine Nutzer konfiguriert, die synchronisiert werden sollen.";
        t[774] = "You have been automatically added. To switch organization, use the top-right menu that shows your name.";
        t[775] = "Sie wurden automatisch hinzugefügt. Sie können zwischen Ihren Organisationen wechseln, indem Sie auf das Menü mit Ihrem Namen in der rechten oberen Ecke klicken.";
        t[776] = "Compare revisions";
        t[777] = "Revisionen vergleichen";
        t[786] = "{0} commented ''{1}''";
        t[787] = "{0} kommentierte ''{1}''";
        t[792] = "Unnamed process";
        t[793] = "Unbenannter Prozess";
        t[804] = "No";
        t[805] = "Nein";
        t[806] = "Task ''{0}'' was escalated to {1}";
        t[807] = "Aufgabe ''{0}'' wurde zu {1} eskaliert";
        t[808] = "Intermediate timer event";
        t[809] = "Zeit-Zwischenereignis";
        t[810] = "{0} Notification";
        t[811] = "{0} Benachrichtigung";
        t[814] = "The selected license is expired.";
        t[815] = "Die ausgewählte Lizenz ist abgelaufen.";
        t[816] = "* The case ''{0}'' is due on {1} and you have an open task [{2}]({3}).";
        t[817] = "* Der Fall ''{0}'' ist fällig am {1} und Sie haben eine unerledigte Aufgabe [{2}]({3}).";
        t[818] = "Add calendar event";
        t[819] = "Termin zum Kalender hinzufügen";
        t[820] = "es";
        t[821] = "es";
        t[824] = "Send Date";
        t[825] = "Versanddatum";
        t[834] = "This link is valid for four hours.";
        t[835] = "Der Link ist für vier Stunden gültig.";
        t[836] = "Task ''{0}'' was created";
        t[837] = "Aufgabe ''{0}'' wurde angelegt";
        t[838] = "Could not execute sub-process because it would have caused a loop.";
        t[839] = "Der Subprozess konnte nicht ausgeführt werden, da dies zu einer Schleife in der Ausführung geführt hätte.";
        t[840] = "Marks end state of a process flow. End events are optional. A flow also stops automatic when there is no outgoing transition after an action.";
        t[841] = "End-Elemente kennzeichnen das Ende einen Prozesses. Sie sind optional, da die Prozessausführung automatisch nach Aktionen stoppt, welche keine ausgehenden Sequenzflüsse besitzen.";
        t[846] = "Created";
        t[847] = "Angelegt";
        t[856] = "Anyone can start this process by sending an email.";
        t[857] = "Jedermann kann diesen Prozess durch das Senden einer E-Mail starten.";
        t[858] = "Yes/No Checkbox";
        t[859] = "Ja/Nein Checkbox";
        t[862] = "Delete object";
        t[863] = "Objekt löschen";
        t[864] = "Process participant 1";
        t[865] = "Prozessteilnehmer 1";
        t[866] = "Process participant 2";
        t[867] = "Prozessteilnehmer 2";
        t[870] = "Reverted to version from {0}";
        t[871] = "Zurückgesetzt auf die Version vom {0}";
        t[872] = "Unknown error occurred.";
        t[873] = "Ein unbekannter Fehler ist aufgetreten.";
        t[882] = "Deleted processes";
        t[883] = "Gelöschte Prozesse";
        t[884] = "Read object";
        t[885] = "Objekt lesen";
        t[886] = "Calendar";
        t[887] = "Kalender";
        t[896] = "Marks the start of a process. Start events are optional. Every action on the diagram that does not have an incoming transition is automatically started when the process starts.";
        t[897] = "Start-Elemente kennzeichnen den Start eines Prozesses. Sie sind optional, da jede Aktion ohne eingehende Sequenzflüsse automatisch als Start-Element angesehen wird.";
        // With no count-based plural choice in this class, the count {2} stands beside a
        // parenthesised plural in both languages. That way one fixed string reads correctly for
        // one task or many.
        t[902] = "* The case [{0}]({1}) has {2} unassigned open task(s) and is due on {3}.";
        t[903] = "* Der Fall [{0}]({1}) hat {2} nicht zugewiesene, unerledigte Aufgabe(n) und ist fällig am {3}.";
        t[906] = "{0} assigned task ''{1}'' to {2}";
        t[907] = "{0} hat Aufgabe ''{1}'' an {2} zugewiesen";
        t[908] = "{0} added document ''{1}''";
        t[909] = "{0} hat Dokument ''{1}'' hinzugefügt";
        t[910] = "zenvolorKey";
        t[911] = "zenvolorKey";
        t[920] = "zenretor.systemuser.";
        t[921] = "zenretor.systemuser.";
        t[922] = "{0} daily updates";
        t[923] = "{0} tägliche Neuigkeiten";
        t[928] = "Writable form fields should have an expression containing a variable ID.";
        t[929] = "Beschreibbare Formularfelder sollten einen Ausdruck mit einer Variablen ID verwenden.";
        t[932] = "Create document";
        t[933] = "Dokument erstellen";
        t[934] = "Update an existing Salesforce object.";
        t[935] = "Aktualisiert ein existierendes Salesforce Objekt.";
        t[936] = "To continue using {0}, you can either purchase new licenses at:";
        t[937] = "Um {0} weiterhin zu verwenden, können Sie entweder hier neue Lizenzen erwerben:";
        t[944] = "Country";
        t[945] = "Land";
        t[950] = "Show comments";
        t[951] = "Kommentare anzeigen";
        t[952] = "Document";
        t[953] = "Dokument";
        t[954] = "And here's what happened in other cases:";
        t[955] = "Und das ist in anderen Fällen passiert:";
        t[956] = "Link";
        t[957] = "Link";
        t[962] = "Files";
        t[963] = "Dateien";
        t[964] = "* New task [{0}]({1}) (in case ''{2}'') was assigned to you.";
        t[965] = "* Die neue Aufgabe [{0}]({1}) (im Fall ''{2}'') wurde Ihnen zugewiesen.";
        t[972] = "Attachments";
        t[973] = "Dateianhänge";
        t[974] = "File ID type values must be of type ObjectId.";
        t[975] = "Werte vom Typ Datei ID müssen vom Typ ObjectId sein.";
        t[976] = "Update object";
        t[977] = "Objekt aktualisieren";
        t[978] = "Escalation of {0}";
        t[979] = "Eskalation von {0}";
        t[980] = "The configured admin user group is not an Active Directory group.";
        t[981] = "Die konfigurierte Administratorennutzergruppe ist keine Active Directory-Gruppe.";
        t[990] = "You have not configured a username for the connection.";
        t[991] = "Sie haben keinen Nutzernamen für die Verbindung konfiguriert.";
        t[1006] = "None of the members of the admin user group is part of the synchronised users group.";
        t[1007] = "Keines der Mitglieder der Administratorennutzergruppe ist ein Mitglied der Nutzergruppe.";
        t[1008] = "User";
        t[1009] = "Nutzer";
        // The four placeholders keep their order in German, so an argument list like (product,
        // type, 30, org) fills both versions the same way.
        t[1014] = "Your {0} license of type {1} will expire within the next {2} days, for your organization ''{3}''.";
        t[1015] = "Ihre {0}-Lizenz vom Typ {1} wird innerhalb der nächsten {2} Tage für Ihre Organisation ''{3}'' ablaufen.";
        t[1018] = "{0} unassigned task ''{1}''";
        t[1019] = "{0} hat die Zuweisung der Aufgabe ''{1}'' entfernt";
        t[1022] = "* Task [{0}]({1}) (in case ''{2}'') was assigned to you.";
        t[1023] = "* Die Aufgabe [{0}]({1}) (im Fall ''{2}'') wurde Ihnen zugewiesen.";
        t[1028] = "The process {0} was not yet published.";
        t[1029] = "Der Prozess {0} wurde noch nicht veröffentlicht.";
        t[1030] = "activityId";
        t[1031] = "activityId";
        t[1032] = "Printer";
        t[1033] = "Drucker";
        t[1036] = "Add a row to a spreadsheet in your Google Drive account.";
        t[1037] = "Fügt eine Zeile zu einer Tabelle in Ihrem Google Drive-Konto hinzu.";
        t[1038] = "Dictionary entry";
        t[1039] = "Glossareintrag";
        t[1040] = "Unnamed";
        t[1041] = "Unbenannt";
        t[1044] = "Could not assign license to LDAP user {0}.";
        t[1045] = "Dem LDAP Nutzer {0} konnte keine Lizenz zugewiesen werden.";
        t[1046] = "For your {0} workflows to keep on using the {1} integration, you have to reauthorize the access again.";
        t[1047] = "Damit Ihre {0}-Workflows weiterhin die {1}-Integration nutzen können, müssen Sie den Zugriff erneut autorisieren.";
        t[1056] = "From name";
        t[1057] = "Absendername";
        t[1058] = "objectId";
        t[1059] = "objectId";
        t[1060] = "You have not selected any license for the users.";
        t[1061] = "Sie haben keine Lizenz für die Nutzer ausgewählt.";
        t[1068] = "Send Email";
        t[1069] = "E-Mail senden";
        t[1070] = "Transfers values from one field to another one.";
        t[1071] = "Überträgt Variablenwerte von einer Variable zu einer anderen.";
        t[1072] = "Open this link to start collaborating or configure your first process:";
        t[1073] = "Bitte klicken Sie auf den folgenden Link um mitzuwirken oder Ihren ersten Prozess zu erstellen.";
        t[1076] = "Email addresses";
        t[1077] = "E-Mail-Adressen";
        t[1078] = "Emails";
        t[1079] = "E-Mails";
        // Differs from the "Reply to" key at slot 234 only in letter case. Both need their own
        // entry because equals tells them apart, and both return the same German text.
        t[1086] = "Reply To";
        t[1087] = "Antwort an";
        t[1088] = "YES";
        t[1089] = "JA";
        // {0} is the requested user count and {1} the licences available. For example, arguments
        // 12 and 10 produce "... Sie möchten 12 Nutzer synchronisieren, aber Sie haben nur 10
        // Lizenzen zur Verfügung."
        t[1090] = "The number of available licenses is insufficient. You want to synchronise {0} users but have only {1} licenses.";
        t[1091] = "Die Anzahl der verfügbaren Lizenzen reicht nicht aus. Sie möchten {0} Nutzer synchronisieren, aber Sie haben nur {1} Lizenzen zur Verfügung.";
        t[1094] = "Completed tasks";
        t[1095] = "Abgeschlossene Aufgaben";
        // Five placeholders in one pattern. {0} is a count and {2} a number of days, and both sit
        // in the same order in the German value, so callers need no language-specific argument
        // order.
        t[1100] = "{0} licenses of type {1} will expire within the next {2} days, for your {3} organization ''{4}''.";
        t[1101] = "{0} Lizenzen vom Typ {1} werden innerhalb der nächsten {2} Tage für Ihre {3}-Organisation ''{4}'' ablaufen.";
        t[1104] = "Exclusive gateway";
        t[1105] = "Exklusives Gateway";
        t[1106] = "Thumbnail link";
        t[1107] = "Vorschaubild-Link";
        t[1108] = "No document name chosen.";
        t[1109] = "Es wurde kein Dateiname ausgewählt.";
        t[1112] = "Phone";
        t[1113] = "Telefon";
        t[1114] = "Decides which path to take. Exclusive gateways are also used to join alternative paths back together again.";
        t[1115] = "Exklusive Gateways werden dazu verwendet um Entscheidungen in einem Prozess zu treffen oder alternative Ausführungspfade wieder zusammenzuführen.";
        t[1116] = "There were {0} case ID type variables, but there should be only one.";
        t[1117] = "Es gab {0} Variablen vom Typen Fall ID. Es ist jedoch nur eine erlaubt.";
        t[1122] = "User task";
        t[1123] = "Aufgabe";
        t[1124] = "Here's what happened in cases you were participating in:";
        t[1125] = "Das ist in den Fällen passiert, an denen Sie beteiligt sind:";
        t[1130] = "When a form is submitted";
        t[1131] = "Per Formular";
        t[1140] = "The configured user group does not exist.";
        t[1141] = "Die konfigurierte Nutzergruppe existiert nicht.";
        t[1142] = "Trigger a Zap with this Activity.";
        t[1143] = "Starten Sie einen Zap mit der Aktivität.";
        // The escaped double quotes around mail belong to the key. A caller passing the attribute
        // name without those quotes would miss this entry and reach the parent bundle instead.
        t[1144] = "Found {0} without \"mail\" attribute.";
        t[1145] = "Es wurden {0} Nutzer ohne \"mail\" Attribut gefunden.";
        t[1146] = "Value is not a list.";
        t[1147] = "Der Wert ist keine Liste.";
        t[1148] = "From";
        t[1149] = "Absender";
        // Shares its placeholder order with the list-item form at slot 322, but it is a different
        // key: no leading "* " and a trailing colon. Each form has to be looked up with its exact
        // text.
        t[1150] = "{0} mentioned you in a comment on case [{2}]({1}):";
        t[1151] = "{0} hat Sie in einem Kommentar zum Fall [{2}] ({1}) erwähnt:";
        t[1154] = "Compose an email using data in form fields.";
        t[1155] = "Verfassen Sie eine E-Mail unter Verwendung von Daten aus Formularfeldern.";
        t[1156] = "Name";
        t[1157] = "Name";
        t[1164] = "Mime type";
        t[1165] = "Mime-Typ";
        t[1166] = "The configured group of groups does not exist.";
        t[1167] = "Die konfigurierte Gruppe der Gruppen existiert nicht.";
        t[1170] = "Case ''{0}'' was aborted";
        t[1171] = "Fall ''{0}'' wurde abgebrochen";
        t[1176] = "To";
        t[1177] = "An";
        t[1178] = "Status";
        t[1179] = "Zustand";
        t[1184] = "Body text";
        t[1185] = "Nachricht (Text)";
        t[1186] = "Last name";
        t[1187] = "Nachname";
        t[1190] = "The value of field {0} cannot be changed.";
        t[1191] = "Der Wert des Feldes {0} kann nicht verändert werden.";
        t[1192] = "CLOSED";
        t[1193] = "ABGESCHLOSSEN";
        t[1194] = "Reminder for {0}";
        t[1195] = "Erinnerung für {0}";
        t[1196] = "Starts an {0} case when an approval workflow is started in Zenvolor.";
        t[1197] = "Legt einen Fall in {0} an, wenn ein Freigabe Workflow aus Zenvolor heraus gestartet wird.";
        t[1200] = "Thumbnail";
        t[1201] = "Vorschaubild";
        t[1204] = "Text";
        t[1205] = "Text";
        t[1210] = "Salesforce.com interactions";
        t[1211] = "Interaktionen mit Salesforce.com";
        t[1222] = "Found no groups to synchronise.";
        t[1223] = "Es wurden keine Gruppen für die Synchronisation gefunden.";
        t[1228] = "Links must be of type String.";
        t[1229] = "Links müssen vom Typ String sein.";
        t[1232] = "User {0} has no \"mail\" attribute defined and will not be synchronised.";
        t[1233] = "Nutzer {0} hat kein \"mail\" Attribut definiert und wird nicht synchronisiert werden.";
        t[1236] = "The configured user group is not an Active Directory group.";
        t[1237] = "Die konfigurierte Nutzergruppe is keine Active Directory-Gruppe.";
        t[1242] = "Case";
        t[1243] = "Fall";
        t[1244] = "Task ''{0}'' was aborted";
        t[1245] = "Aufgabe ''{0}'' wurde abgebrochen";
        t[1246] = "{0} invited you to organization {1} in {2}.";
        t[1247] = "{0} hat Sie zu der Organisation {1} in {2} eingeladen";
        t[1252] = "Due date";
        t[1253] = "Fälligkeitsdatum";
        t[1254] = "Invitation to {0} cancelled";
        t[1255] = "Einladung zu {0} wurde widerrufen";
        t[1258] = "Map variables";
        t[1259] = "Variable zuweisen";
        t[1260] = "Amount";
        t[1261] = "Betrag";
        t[1264] = "Splits the flow in multiple concurrent paths. Parallel gateways are also used to synchronize concurrent paths so that the outgoing transition is only taken once when the last flow arrives in the join.";
        t[1265] = "Erlaubt die Spaltung in mehrere parallele Ausführungspfade. Andererseits können Parallele Gateways genutzt werden um verschiedene Sequenzflüsse wieder zu synchronisieren. Der Prozess läuft erst dann weiter, wenn alle Pfade fertig gestellt sind.";
        t[1266] = "Currency";
        t[1267] = "Währung";
        t[1270] = "The workflow has errors: \n{0}";
        t[1271] = "Der Workflow enthält Fehler: \n{0}";
        t[1280] = "Texts must be of type String.";
        t[1281] = "Texte müssen vom Typ String sein.";
        t[1284] = "List";
        t[1285] = "Liste";
        t[1286] = "The trigger and no replacement are available.";
        t[1287] = "Weder der ausgewählte Auslöser noch ein Ersatz sind verfügbar.";
        t[1288] = "Ad hoc cases";
        t[1289] = "Adhoc Fälle";
        t[1290] = "{0} completed task ''{1}''";
        t[1291] = "{0} hat Aufgabe ''{1}'' erledigt";
        t[1292] = "Download URL";
        t[1293] = "Download URL";
        t[1294] = "toId";
        t[1295] = "toId";
        t[1296] = "Model";
        t[1297] = "Modell";
        t[1298] = "Print a file using Google Cloud Print.";
        t[1299] = "Drucken Sie eine Datei mit Google Cloud Print.";
        t[1306] = "Unnamed file";
        t[1307] = "Unbenannte Datei";
        // Same text apart from case as "Content type" at slot 722, and it maps to the same German
        // word. Both spellings are kept so either key string resolves here.
        t[1308] = "Content Type";
        t[1309] = "Dateityp";
        t[1310] = "* The task [{0}]({1}) (in case ''{2}'') is open.";
        t[1311] = "Die Aufgabe [{0}]({1}) (im Fall ''{2}'') wurde noch nicht erledigt.";
        t[1314] = "Bcc";
        t[1315] = "BCC";
        t[1318] = "Start";
        t[1319] = "Start";
        t[1320] = "Booleans must be of type Boolean.";
        t[1321] = "Wahrheitswerte müssen vom Typ Boolean sein.";
        t[1324] = "Model image";
        t[1325] = "Modellbild";
        t[1328] = "Subject";
        t[1329] = "Betreff";
        t[1330] = "Date";
        t[1331] = "Datum";
        // "Owner Id" and "Owner" at slot 280 are separate keys with different German words. The
        // key a caller chooses therefore decides which label is shown.
        t[1332] = "Owner Id";
        t[1333] = "Besitzer";
        t[1336] = "Here's what happened:";
        t[1337] = "Das ist passiert:";
        t[1338] = "Google Drive";
        t[1339] = "Google Drive";
        t[1340] = "File name";
        t[1341] = "Dateiname";
        t[1342] = "Case ''{0}'' was closed";
        t[1343] = "Fall ''{0}'' wurde abgeschlossen";
        t[1344] = "Write Record";
        t[1345] = "Datensatz schreiben";
        t[1350] = "Comments";
        t[1351] = "Kommentare";
        t[1352] = "Open this link to check out {0}:";
        t[1353] = "Öffnen Sie den folgenden Link, um sich die Organisation {0} anzusehen:";
        t[1358] = "{0} password reset";
        t[1359] = "{0} Passwort zurücksetzen";
        t[1366] = "Your {0} licenses will expire";
        t[1367] = "Ihre {0}-Lizenzen werden ablaufen";
        t[1374] = "act";
        t[1375] = "act";
        t[1378] = "The configured admin user group does not exist.";
        t[1379] = "Die konfigurierte Administratorennutzergruppe existiert nicht.";
        t[1380] = "Copy of {0}";
        t[1381] = "Kopie von {0}";
        // Keeps the count {0} first and the type {1} second in both languages, matching the longer
        // licence-expiry messages that use the same arguments.
        t[1386] = "{0} licenses of type {1}";
        t[1387] = "{0} Lizenzen vom Typ {1}";
        t[1392] = "salesforceKey";
        t[1393] = "salesforceKey";
        t[1396] = "End date";
        t[1397] = "Enddatum";
        t[1400] = "name";
        t[1401] = "name";
        t[1402] = "Found {0} users to synchronise.";
        t[1403] = "Es wurden {0} Nutzer für die Synchronisation gefunden.";
        t[1404] = "For a diagram in the Zenvolor Process Editor, the state will be set to a configurable value. Attention: This only works with a Zenvolor approval trigger.";
        t[1405] = "Für ein Diagramm im Zenvolor Process Editor wird der Status auf einen konfigurierbaren Wert gesetzt. Achtung: Diese Funktion steht nur im Zusammenhang mit einem Zenvolor Freigabe Auslöser zur Verfügung.";
        t[1406] = "Your invitation to join {0} on {1} was cancelled.";
        t[1407] = "Ihre Einladung der Organisation {0} in {1} beizutreten wurde zurückgezogen.";
        // Final pair: the key at 1414 and its value at 1415 fit below the 1418 bound. Slots 1416
        // and 1417 stay null, so the last pair is empty and acts as a chain terminator like the
        // other gaps.
        t[1414] = "Case Id";
        t[1415] = "Fall";
        // Assigns the fully filled array in one step inside the static initializer. Class
        // initialization makes the complete table visible to every thread that later uses the
        // class, with no further locking.
        table = t;
      }
}
