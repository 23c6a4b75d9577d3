// Stand-in for the sign-in and cloud APIs the program calls (Salesforce, Google, Box, the companion editor's sign-in): one plain HTTP server.
package com.zenretor.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves on 127.0.0.1, port 8095 unless the system property {@code cloud.port} (or the first
 * argument) names another; port 0 takes a free one. Everything lives as long as the process.
 * <ul>
 * <li>Sign-in, shared by all: the authorize pages {@code /services/oauth2/authorize} (Salesforce),
 * {@code /o/oauth2/auth} (Google), {@code /api/oauth2/authorize} (Box), {@code /p/oauth-authorize}
 * (companion editor) take the user's address from {@code email}, {@code login_hint} or
 * {@code box_login} (or ask for it) and redirect to {@code redirect_uri} with a code and the state.
 * The token endpoints {@code /services/oauth2/token}, {@code /token}, {@code /oauth2/token},
 * {@code /p/oauth-token} swap codes and refresh tokens issued here for access tokens; the companion
 * editor also gets an id token signed with HMAC-SHA256 under its client secret (Base64-decoded),
 * issued by the system property {@code cloud.issuer}.</li>
 * <li>Salesforce REST under {@code /services/data/v34.0}: object types come into being with their
 * first record; sobjects list and describe, query (SELECT ... FROM ... [WHERE f = | LIKE '...']),
 * record create, read, update, delete; the identity URL {@code /id/{org}/{user}}.</li>
 * <li>Google: Drive v2 files (resumable upload, insert, get, list with q, delete), userinfo and
 * tokeninfo, Calendar v3 (calendar list with the primary calendar, events list, insert, delete),
 * Cloud Print (register, search, printer, submit, jobs), Sheets feeds under {@code /feeds} (the Drive files of the
 * spreadsheet type; worksheets, cells, list rows).</li>
 * <li>Box 2.0: current user, folders (info, items, create, delete), upload with its pre-check,
 * shared links.</li>
 * <li>Companion editor: {@code POST /p/zenretor-action} takes the program's action notices (a form);
 * {@code GET} of the same path lists those received.</li>
 * </ul>
 * Each account (the signed-in address) has its own data; uploads can be read back at
 * {@code /download/{id}}.
 */
public class CloudStandIn {

  private static final Logger log = LoggerFactory.getLogger(CloudStandIn.class);
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String FOLDER = "application/vnd.google-apps.folder";
  private static final String ISSUER = System.getProperty("cloud.issuer", "https://editor.zenvolor.com");

  /** What one signed-in address holds. */
  static class Account {
    final String email;
    final String id;
    final Map<String, Map<String, String>> sfFields = new LinkedHashMap<>(); // type -> field (lower) -> name
    final Map<String, String> sfTypes = new LinkedHashMap<>(); // type (lower) -> name
    final Map<String, ObjectNode> sfRecords = new LinkedHashMap<>();
    final Map<String, ObjectNode> driveFiles = new LinkedHashMap<>();
    final List<ObjectNode> events = new ArrayList<>();
    final Map<String, ObjectNode> printers = new LinkedHashMap<>();
    final List<ObjectNode> printJobs = new ArrayList<>();
    final Map<String, ObjectNode> boxItems = new LinkedHashMap<>();
    final Map<String, List<Worksheet>> worksheets = new HashMap<>(); // spreadsheet id -> its worksheets

    Account(String email, String id) {
      this.email = email;
      this.id = id;
    }
  }

  /** A worksheet of a spreadsheet: its cells by row and column (both from 1). */
  static class Worksheet {
    final String id;
    final int gid;
    String title;
    int rows;
    int cols;
    final TreeMap<Integer, TreeMap<Integer, String>> cells = new TreeMap<>();

    Worksheet(String id, int gid, String title, int rows, int cols) {
      this.id = id;
      this.gid = gid;
      this.title = title;
      this.rows = rows;
      this.cols = cols;
    }
  }

  /** A code issued by an authorize page. */
  record Grant(String email, String nonce, String clientId) {
  }

  private final AtomicLong ids = new AtomicLong(1000);
  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, Grant> codes = new HashMap<>();
  private final Map<String, Account> accessTokens = new HashMap<>();
  private final Map<String, Account> refreshTokens = new HashMap<>();
  private final Map<String, ObjectNode> uploads = new HashMap<>();
  private final Map<String, byte[]> contents = new HashMap<>();
  private final ArrayNode actions = JSON.createArrayNode(); // the program's action notices to the companion editor
  private HttpServer server;

  /** Starts the server and returns the port it listens on. */
  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try {
        synchronized (this) {
          handle(exchange);
        }
      } catch (Exception e) {
        log.error("{} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
        send(exchange, 500, error("internal", e.toString()));
      } finally {
        exchange.close();
      }
    });
    server.start();
    log.info("Cloud stand-in listening on 127.0.0.1:{}", server.getAddress().getPort());
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The access tokens issued so far run out, as they do after their hour; refresh tokens stay good. */
  public synchronized void expireAccessTokens() {
    accessTokens.clear();
  }

  /** The address withdraws the access it granted: its access and refresh tokens are no longer accepted. */
  public synchronized void revoke(String email) {
    accessTokens.values().removeIf(account -> account.email.equals(email));
    refreshTokens.values().removeIf(account -> account.email.equals(email));
  }

  private void handle(HttpExchange ex) throws Exception {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = form(ex.getRequestURI().getRawQuery());
    InputStream in = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
        ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
    byte[] body = in.readAllBytes();
    log.debug("{} {}", method, ex.getRequestURI());
    if (path.matches("/services/oauth2/authorize|/o/oauth2/auth|/api/oauth2/authorize|/p/oauth-authorize")) {
      authorize(ex, path, query);
    } else if (path.matches("/services/oauth2/token|/token|/oauth2/token|/p/oauth-token")) {
      token(ex, path, form(new String(body, StandardCharsets.UTF_8)));
    } else if (path.equals("/p/zenretor-action")) {
      if (method.equals("POST")) {
        ObjectNode action = actions.addObject();
        form(new String(body, StandardCharsets.UTF_8)).forEach(action::put);
      }
      send(ex, 200, method.equals("POST") ? JSON.createObjectNode() : actions);
    } else if (path.startsWith("/download/")) {
      byte[] content = contents.get(path.substring("/download/".length()));
      sendBytes(ex, content == null ? 404 : 200, "application/octet-stream", content == null ? new byte[0] : content);
    } else if (path.equals("/oauth2/v1/tokeninfo")) {
      Account account = accessTokens.get(query.get("access_token"));
      // expires_in is always 3600 in this stub. Google's tokeninfo reports the seconds the token
      // has left.
      send(ex, account == null ? 400 : 200, account == null ? JSON.createObjectNode().put("error", "invalid_token")
          : JSON.createObjectNode().put("email", account.email).put("user_id", account.id).put("expires_in", 3600));
    } else {
      Account account = accessTokens.get(bearer(ex));
      if (account == null) {
        send(ex, 401, error("invalid_token", "The access token is unknown."));
      } else if (path.startsWith("/services/data/v34.0/") || path.startsWith("/id/")) {
        salesforce(ex, account, method, path, query, body);
      } else if (path.startsWith("/drive/v2/") || path.startsWith("/upload/drive/v2/") || path.equals("/oauth2/v2/userinfo")) {
        drive(ex, account, method, path, query, body);
      } else if (path.startsWith("/calendar/v3/")) {
        calendar(ex, account, method, path, body);
      } else if (path.startsWith("/feeds/")) {
        sheets(ex, account, method, path, query, body);
      } else if (path.startsWith("/cloudprint/")) {
        cloudPrint(ex, account, path, query, body);
      } else if (path.startsWith("/2.0/")) {
        box(ex, account, method, path, query, body);
      } else {
        send(ex, 404, error("not_found", "No such path: " + path));
      }
    }
  }

  // ---- sign-in

  private void authorize(HttpExchange ex, String path, Map<String, String> query) throws IOException {
    String email = first(query.get("email"), query.get("login_hint"), query.get("box_login"));
    String redirectUri = query.get("redirect_uri");
    if (redirectUri == null) {
      send(ex, 400, error("invalid_request", "redirect_uri is missing."));
      return;
    }
    // Any address in email, login_hint or box_login signs in at once, with no password and no
    // consent screen; the real Salesforce, Google and Box authorize pages always make the user
    // sign in and approve the access.
    if (email == null || email.isBlank()) {
      StringBuilder page = new StringBuilder("<!DOCTYPE html><title>Sign in</title><form method=\"get\" action=\"")
          .append(path).append("\">");
      query.forEach((k, v) -> page.append("<input type=\"hidden\" name=\"").append(html(k)).append("\" value=\"")
          .append(html(v)).append("\">"));
      page.append("<label>Email <input name=\"email\" type=\"email\" required></label> <button>Sign in</button></form>");
      sendBytes(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
      return;
    }
    String code = UUID.randomUUID().toString();
    codes.put(code, new Grant(email, query.get("nonce"), query.get("client_id")));
    String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(code)
        + (query.get("state") != null ? "&state=" + enc(query.get("state")) : "");
    ex.getResponseHeaders().set("Location", location);
    sendBytes(ex, 302, "text/plain", new byte[0]);
  }

  private void token(HttpExchange ex, String path, Map<String, String> params) throws Exception {
    Account account;
    Grant grant = null;
    boolean refresh = "refresh_token".equals(params.get("grant_type"));
    if (refresh) {
      account = refreshTokens.get(params.get("refresh_token"));
    } else {
      // The code is accepted without checking the client_id, the redirect_uri or a client secret
      // against the ones used at authorize time. The real OAuth token endpoints of these services
      // reject a code when any of these do not match.
      grant = codes.remove(params.get("code"));
      account = grant == null ? null : accounts.computeIfAbsent(grant.email(),
          email -> new Account(email, "005" + String.format("%015d", ids.incrementAndGet())));
    }
    if (account == null) {
      send(ex, 400, JSON.createObjectNode().put("error", "invalid_grant").put("error_description", "Unknown or used code or refresh token."));
      return;
    }
    // Access tokens here never run out with time, even though expires_in says 3600; only
    // expireAccessTokens or revoke ends them. Real access tokens lapse on their own after their
    // lifetime.
    String accessToken = UUID.randomUUID().toString();
    accessTokens.put(accessToken, account);
    String refreshToken = refresh ? params.get("refresh_token") : UUID.randomUUID().toString();
    refreshTokens.put(refreshToken, account);
    ObjectNode answer = JSON.createObjectNode();
    if (path.equals("/p/oauth-token")) {
      String[] client = basicAuth(ex);
      String clientId = client != null ? client[0] : params.get("client_id");
      answer.put("accessToken", accessToken).put("tokenType", "Bearer").put("refreshToken", refreshToken).put("expiresIn", 3600);
      if (grant != null && client != null) {
        answer.put("idToken", idToken(account, clientId, grant.nonce(), client[1]));
      }
    } else {
      answer.put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600).put("refresh_token", refreshToken);
      if (path.startsWith("/services/")) {
        // Every account gets the same organization id in its identity URL, while Salesforce gives
        // each org its own id.
        answer.put("instance_url", base(ex)).put("id", base(ex) + "/id/00D000000000001/" + account.id)
            .put("issued_at", String.valueOf(System.currentTimeMillis()));
      }
    }
    send(ex, 200, answer);
  }

  private static String idToken(Account account, String clientId, String nonce, String secret) throws Exception {
    long now = Instant.now().getEpochSecond();
    ObjectNode payload = JSON.createObjectNode().put("iss", ISSUER).put("sub", account.id).put("aud", clientId)
        .put("email", account.email).put("iat", now).put("exp", now + 3600).put("nonce", nonce);
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    String content = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + b64.encodeToString(JSON.writeValueAsBytes(payload));
    byte[] key = Base64.getDecoder().decode(secret.replace('-', '+').replace('_', '/').replaceAll("[^A-Za-z0-9+/]", ""));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return content + "." + b64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.US_ASCII)));
  }

  // ---- Salesforce

  private void salesforce(HttpExchange ex, Account account, String method, String path, Map<String, String> query, byte[] body) throws IOException {
    if (path.startsWith("/id/")) {
      send(ex, 200, JSON.createObjectNode().put("user_id", account.id).put("organization_id", "00D000000000001")
          .put("email", account.email).put("username", account.email));
      return;
    }
    String[] parts = path.substring("/services/data/v34.0/".length()).split("/");
    if (parts[0].equals("query")) {
      sfQuery(ex, account, query.getOrDefault("q", ""));
      return;
    }
    String type = parts.length > 1 ? account.sfTypes.get(parts[1].toLowerCase()) : null;
    if (parts.length == 1 && method.equals("GET")) {
      ArrayNode sobjects = JSON.createArrayNode();
      account.sfTypes.values().forEach(name -> sobjects.add(sfType(name)));
      ObjectNode answer = JSON.createObjectNode().put("encoding", "UTF-8").put("maxBatchSize", 200);
      answer.set("sobjects", sobjects);
      send(ex, 200, answer);
    } else if (parts.length == 2 && method.equals("POST")) {
      if (type == null) {
        // A POST to an unknown sObject type creates that type here. Salesforce answers NOT_FOUND
        // for a type the org does not have.
        type = parts[1];
        account.sfTypes.put(type.toLowerCase(), type);
        account.sfFields.put(type.toLowerCase(), new LinkedHashMap<>(Map.of("id", "Id")));
      }
      String id = "a00" + String.format("%015d", ids.incrementAndGet());
      ObjectNode record = JSON.createObjectNode().put("Id", id);
      record.putObject("attributes").put("type", type).put("url", "/services/data/v34.0/sobjects/" + type + "/" + id);
      sfSet(account, type, record, body);
      account.sfRecords.put(id, record);
      ObjectNode answer = JSON.createObjectNode().put("id", id).put("success", true);
      answer.putArray("errors");
      send(ex, 201, answer);
    } else if (type == null) {
      send(ex, 404, sfError("NOT_FOUND", "The requested resource does not exist"));
    } else if (parts.length == 3 && parts[2].equals("describe")) {
      ObjectNode answer = sfType(type);
      ArrayNode fields = answer.putArray("fields");
      for (String name : account.sfFields.get(type.toLowerCase()).values()) {
        fields.add(sfField(account, type, name));
      }
      send(ex, 200, answer);
    } else if (parts.length == 3) {
      ObjectNode record = account.sfRecords.get(parts[2]);
      if (record == null || !record.get("attributes").get("type").asText().equals(type)) {
        send(ex, 404, sfError("NOT_FOUND", "The requested resource does not exist"));
      } else if (method.equals("GET")) {
        send(ex, 200, record);
      } else if (method.equals("PATCH")) {
        sfSet(account, type, record, body);
        sendBytes(ex, 204, "application/json", new byte[0]);
      } else if (method.equals("DELETE")) {
        account.sfRecords.remove(parts[2]);
        sendBytes(ex, 204, "application/json", new byte[0]);
      } else {
        send(ex, 405, sfError("METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed."));
      }
    } else {
      send(ex, 404, sfError("NOT_FOUND", "The requested resource does not exist"));
    }
  }

  private static ObjectNode sfType(String name) {
    return JSON.createObjectNode().put("name", name).put("label", label(name)).put("createable", true).put("updateable", true)
        .put("deletable", true).put("queryable", true);
  }

  /** As Salesforce labels custom types and fields: the name without its "__c" (Amount__c is "Amount"). */
  private static String label(String name) {
    return name.replaceAll("__c$", "").replace('_', ' ');
  }

  /** A field's type is that of the last value given for it; Id is set by the stand-in. */
  private static ObjectNode sfField(Account account, String type, String name) {
    boolean id = name.equals("Id");
    String fieldType = "string";
    for (ObjectNode record : account.sfRecords.values()) {
      JsonNode value = record.get(name);
      if (value != null && record.get("attributes").get("type").asText().equals(type) && !value.isNull()) {
        fieldType = value.isNumber() ? "double" : value.isBoolean() ? "boolean" : "string";
      }
    }
    return JSON.createObjectNode().put("name", name).put("label", label(name)).put("type", id ? "id" : fieldType)
        .put("nillable", !id).put("createable", !id).put("updateable", !id).put("defaultedOnCreate", id);
  }

  private static void sfSet(Account account, String type, ObjectNode record, byte[] body) throws IOException {
    Map<String, String> fields = account.sfFields.get(type.toLowerCase());
    JSON.readTree(body).fields().forEachRemaining(field -> {
      // Every field name in the body is accepted and added to the type. Salesforce rejects a field
      // the object does not define with INVALID_FIELD.
      String name = fields.computeIfAbsent(field.getKey().toLowerCase(), key -> field.getKey());
      record.set(name, field.getValue());
    });
  }

  /**
   * Only SELECT with a field list and FROM is read, plus at most one WHERE condition using = or
   * LIKE on a quoted string. Anything else, such as AND, ORDER BY, LIMIT, numbers or relationship
   * fields, gives MALFORMED_QUERY, although real SOQL accepts all of these.
   */
  private static final Pattern SOQL = Pattern.compile(
      "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*(=|LIKE)\\s*'((?:[^'\\\\]|\\\\.)*)')?\\s*",
      Pattern.CASE_INSENSITIVE);

  private void sfQuery(HttpExchange ex, Account account, String soql) throws IOException {
    Matcher m = SOQL.matcher(soql);
    if (!m.matches()) {
      send(ex, 400, sfError("MALFORMED_QUERY", "Cannot read the query: " + soql));
      return;
    }
    String type = account.sfTypes.get(m.group(2).toLowerCase());
    if (type == null) {
      send(ex, 400, sfError("INVALID_TYPE", "sObject type '" + m.group(2) + "' is not supported."));
      return;
    }
    Map<String, String> fields = account.sfFields.get(type.toLowerCase());
    List<String> selected = new ArrayList<>();
    for (String field : m.group(1).split("\\s*,\\s*")) {
      String name = fields.get(field.trim().toLowerCase());
      if (name == null) {
        send(ex, 400, sfError("INVALID_FIELD", "No such column '" + field.trim() + "' on entity '" + type + "'."));
        return;
      }
      selected.add(name);
    }
    String whereField = m.group(3) != null ? fields.get(m.group(3).toLowerCase()) : null;
    if (m.group(3) != null && whereField == null) {
      send(ex, 400, sfError("INVALID_FIELD", "No such column '" + m.group(3) + "' on entity '" + type + "'."));
      return;
    }
    String value = m.group(5) != null ? m.group(5).replaceAll("\\\\(.)", "$1") : null;
    Pattern like = value != null && m.group(4).equalsIgnoreCase("LIKE")
        ? Pattern.compile(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
        : null;
    ArrayNode records = JSON.createArrayNode();
    for (ObjectNode record : account.sfRecords.values()) {
      if (!record.get("attributes").get("type").asText().equals(type)) {
        continue;
      }
      if (whereField != null) {
        String actual = record.hasNonNull(whereField) ? record.get(whereField).asText() : null;
        if (actual == null || (like != null ? !like.matcher(actual).matches() : !actual.equals(value))) {
          continue;
        }
      }
      ObjectNode row = records.addObject();
      row.set("attributes", record.get("attributes"));
      selected.forEach(name -> row.set(name, record.has(name) ? record.get(name) : JSON.nullNode()));
    }
    // All matching records come back at once and done is always true. Salesforce splits large
    // results into batches and gives a nextRecordsUrl for the rest.
    ObjectNode answer = JSON.createObjectNode().put("totalSize", records.size()).put("done", true);
    answer.set("records", records);
    send(ex, 200, answer);
  }

  private static ArrayNode sfError(String code, String message) {
    ArrayNode errors = JSON.createArrayNode();
    errors.addObject().put("errorCode", code).put("message", message);
    return errors;
  }

  // ---- Google Drive v2 and user info

  private void drive(HttpExchange ex, Account account, String method, String path, Map<String, String> query, byte[] body) throws IOException {
    if (path.equals("/oauth2/v2/userinfo")) {
      send(ex, 200, JSON.createObjectNode().put("id", account.id).put("email", account.email).put("verified_email", true)
          .put("name", account.email));
      return;
    }
    ObjectNode root = account.driveFiles.computeIfAbsent("root" + account.id, key -> driveFile(ex, key, "My Drive", FOLDER, null));
    if (path.startsWith("/upload/")) {
      String uploadId = query.get("upload_id");
      if (uploadId == null) {
        uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, body.length > 0 ? (ObjectNode) JSON.readTree(body) : JSON.createObjectNode());
        contents.put(uploadId, new byte[0]);
        ex.getResponseHeaders().set("Location", base(ex) + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
        sendBytes(ex, 200, "application/json", new byte[0]);
        return;
      }
      ObjectNode metadata = uploads.get(uploadId);
      if (metadata == null) {
        send(ex, 404, googleError(404, "notFound", "Unknown upload."));
        return;
      }
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      received.write(contents.get(uploadId));
      received.write(body);
      contents.put(uploadId, received.toByteArray());
      String range = ex.getRequestHeaders().getFirst("Content-Range");
      String total = range != null ? range.substring(range.indexOf('/') + 1) : String.valueOf(received.size());
      if (total.equals("*") || Long.parseLong(total) > received.size()) {
        ex.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
        sendBytes(ex, 308, "text/plain", new byte[0]);
        return;
      }
      uploads.remove(uploadId);
      String id = "f" + ids.incrementAndGet();
      contents.put(id, contents.remove(uploadId));
      send(ex, 200, driveInsert(ex, account, root, id, metadata));
      return;
    }
    String rest = path.substring("/drive/v2/files".length());
    String id = rest.startsWith("/") ? rest.substring(1) : null;
    ObjectNode file = id == null ? null : id.equals("root") ? root : account.driveFiles.get(id);
    if (id == null && method.equals("POST")) {
      send(ex, 200, driveInsert(ex, account, root, "f" + ids.incrementAndGet(), (ObjectNode) JSON.readTree(body)));
    } else if (id == null && method.equals("GET")) {
      ArrayNode items = JSON.createArrayNode();
      for (ObjectNode candidate : account.driveFiles.values()) {
        Boolean matches = driveMatches(candidate, root, query.get("q"));
        if (matches == null) {
          send(ex, 400, googleError(400, "invalid", "Invalid Value: q"));
          return;
        }
        if (candidate != root && matches) {
          items.add(candidate);
        }
      }
      // Every match is returned in one answer with no nextPageToken, and maxResults and pageToken
      // are ignored. Drive pages long file lists.
      ObjectNode answer = JSON.createObjectNode().put("kind", "drive#fileList");
      answer.set("items", items);
      send(ex, 200, answer);
    } else if (file == null) {
      send(ex, 404, googleError(404, "notFound", "File not found: " + id));
    } else if (method.equals("GET")) {
      send(ex, 200, file);
    } else if (method.equals("DELETE") && file != root) {
      account.driveFiles.remove(id);
      contents.remove(id);
      sendBytes(ex, 204, "application/json", new byte[0]);
    } else {
      send(ex, 405, googleError(405, "methodNotAllowed", method));
    }
  }

  private ObjectNode driveInsert(HttpExchange ex, Account account, ObjectNode root, String id, ObjectNode metadata) {
    String title = metadata.path("title").asText("Untitled");
    String parentId = metadata.path("parents").path(0).path("id").asText("root");
    ObjectNode file = driveFile(ex, id, title, metadata.path("mimeType").asText("application/octet-stream"),
        parentId.equals("root") ? root.get("id").asText() : parentId);
    if (metadata.has("originalFilename")) {
      file.set("originalFilename", metadata.get("originalFilename"));
    }
    byte[] content = contents.get(id);
    if (content != null) {
      file.put("fileSize", String.valueOf(content.length));
    }
    account.driveFiles.put(id, file);
    return file;
  }

  private static ObjectNode driveFile(HttpExchange ex, String id, String title, String mimeType, String parentId) {
    ObjectNode file = JSON.createObjectNode().put("kind", "drive#file").put("id", id).put("title", title).put("mimeType", mimeType)
        .put("createdDate", Instant.now().toString()).put("modifiedDate", Instant.now().toString())
        .put("alternateLink", base(ex) + "/download/" + id).put("downloadUrl", base(ex) + "/download/" + id)
        .put("webContentLink", base(ex) + "/download/" + id);
    file.putObject("labels").put("trashed", false);
    ArrayNode parents = file.putArray("parents");
    if (parentId != null) {
      parents.addObject().put("id", parentId).put("isRoot", parentId.startsWith("root"));
    }
    return file;
  }

  private static final Pattern DRIVE_CLAUSE = Pattern.compile(
      "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(title|mimeType)\\s*(=|!=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'|trashed\\s*=\\s*(true|false))\\s*");

  /** Drive's q: clauses joined by "and" and "or" ("and" binds closer); null when q cannot be read. */
  private static Boolean driveMatches(ObjectNode file, ObjectNode root, String q) {
    if (q == null || q.isBlank()) {
      return true;
    }
    boolean any = false;
    for (String conjunction : q.split("\\s+or\\s+")) {
      boolean all = true;
      for (String clause : conjunction.split("\\s+and\\s+")) {
        Matcher m = DRIVE_CLAUSE.matcher(clause);
        if (!m.matches()) {
          // Only the clause forms in DRIVE_CLAUSE are understood, with "and" and "or" and no
          // parentheses or "not". A q that Drive itself accepts can still get a 400 here.
          return null;
        }
        if (m.group(1) != null) {
          String parent = m.group(1).replaceAll("\\\\(.)", "$1");
          String parentId = parent.equals("root") ? root.get("id").asText() : parent;
          all &= file.path("parents").path(0).path("id").asText().equals(parentId);
        } else if (m.group(2) != null) {
          String actual = file.path(m.group(2)).asText();
          String value = m.group(4).replaceAll("\\\\(.)", "$1");
          all &= m.group(3).equals("=") ? actual.equals(value) : m.group(3).equals("!=") ? !actual.equals(value)
              : actual.toLowerCase().contains(value.toLowerCase());
        } else {
          all &= m.group(5).equals("false");
        }
      }
      any |= all;
    }
    return any;
  }

  // ---- Google Calendar v3

  private void calendar(HttpExchange ex, Account account, String method, String path, byte[] body) throws IOException {
    if (path.equals("/calendar/v3/users/me/calendarList")) {
      ObjectNode answer = JSON.createObjectNode().put("kind", "calendar#calendarList");
      answer.putArray("items").addObject().put("kind", "calendar#calendarListEntry").put("id", account.email)
          .put("summary", account.email).put("primary", true).put("accessRole", "owner");
      send(ex, 200, answer);
      return;
    }
    Matcher m = Pattern.compile("/calendar/v3/calendars/([^/]+)/events(?:/([^/]+))?").matcher(path);
    String calendarId = m.matches() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
    if (calendarId == null || !(calendarId.equals(account.email) || calendarId.equals("primary"))) {
      send(ex, 404, googleError(404, "notFound", "Not Found"));
    } else if (m.group(2) == null && method.equals("GET")) {
      ObjectNode answer = JSON.createObjectNode().put("kind", "calendar#events");
      answer.putArray("items").addAll(account.events);
      send(ex, 200, answer);
    } else if (m.group(2) == null && method.equals("POST")) {
      String id = "e" + ids.incrementAndGet();
      ObjectNode event = ((ObjectNode) JSON.readTree(body)).put("kind", "calendar#event").put("id", id).put("status", "confirmed")
          .put("htmlLink", base(ex) + "/calendar/event/" + id).put("created", Instant.now().toString());
      account.events.add(event);
      send(ex, 200, event);
    } else if (m.group(2) != null && method.equals("DELETE") && account.events.removeIf(e -> e.get("id").asText().equals(m.group(2)))) {
      sendBytes(ex, 204, "application/json", new byte[0]);
    } else {
      send(ex, 404, googleError(404, "notFound", "Not Found"));
    }
  }

  // ---- Google Sheets (GData feeds, version 3); spreadsheets are the Drive files of that type

  private static final String SHEETS_NS = "http://schemas.google.com/spreadsheets/2006";

  private void sheets(HttpExchange ex, Account account, String method, String path, Map<String, String> query, byte[] body) throws Exception {
    String feeds = base(ex) + "/feeds";
    String[] p = path.substring("/feeds/".length()).split("/");
    if (path.equals("/feeds/spreadsheets/private/full")) {
      StringBuilder entries = new StringBuilder();
      for (ObjectNode file : account.driveFiles.values()) {
        if (file.get("mimeType").asText().equals("application/vnd.google-apps.spreadsheet")) {
          entries.append(spreadsheetEntry(feeds, file));
        }
      }
      atom(ex, 200, feed(feeds + "/spreadsheets/private/full", "Available Spreadsheets", entries));
      return;
    }
    String key = p[0].equals("spreadsheets") ? p[p.length - 1] : p.length > 1 ? p[1] : null;
    ObjectNode spreadsheet = key == null ? null : account.driveFiles.get(key);
    if (spreadsheet == null || !spreadsheet.get("mimeType").asText().equals("application/vnd.google-apps.spreadsheet")) {
      sendBytes(ex, 404, "text/plain", "Spreadsheet not found.".getBytes(StandardCharsets.UTF_8));
      return;
    }
    List<Worksheet> sheets = account.worksheets.computeIfAbsent(key, k -> new ArrayList<>(List.of(new Worksheet("od6", 0, "Sheet1", 1000, 26))));
    if (p[0].equals("spreadsheets")) {
      atom(ex, 200, spreadsheetEntry(feeds, spreadsheet).replaceFirst("<entry>", "<entry " + NAMESPACES + ">"));
    } else if (p[0].equals("worksheets") && p.length == 4 && method.equals("POST")) {
      Element entry = xml(body);
      Worksheet sheet = new Worksheet("w" + ids.incrementAndGet(), sheets.size(), text(entry, "title", "Sheet" + (sheets.size() + 1)),
          Integer.parseInt(text(entry, "rowCount", "1000")), Integer.parseInt(text(entry, "colCount", "26")));
      sheets.add(sheet);
      atom(ex, 201, worksheetEntry(feeds, key, sheet).replaceFirst("<entry>", "<entry " + NAMESPACES + ">"));
    } else if (p[0].equals("worksheets") && p.length == 4) {
      StringBuilder entries = new StringBuilder();
      sheets.forEach(sheet -> entries.append(worksheetEntry(feeds, key, sheet)));
      atom(ex, 200, feed(feeds + "/worksheets/" + key + "/private/full", spreadsheet.get("title").asText(), entries));
    } else {
      Worksheet sheet = p.length > 2 ? sheets.stream().filter(w -> w.id.equals(p[p[0].equals("worksheets") ? 4 : 2])
          || p[0].equals("worksheets") && p[4].equals("default") && w == sheets.get(0)).findFirst().orElse(null) : null;
      if (p.length < 5 || sheet == null) {
        sendBytes(ex, 404, "text/plain", "Worksheet not found.".getBytes(StandardCharsets.UTF_8));
      } else if (p[0].equals("worksheets")) {
        atom(ex, 200, worksheetEntry(feeds, key, sheet).replaceFirst("<entry>", "<entry " + NAMESPACES + ">"));
      } else if (p[0].equals("cells") && method.equals("POST")) {
        Element cell = (Element) xml(body).getElementsByTagNameNS(SHEETS_NS, "cell").item(0);
        int row = Integer.parseInt(cell.getAttribute("row"));
        int col = Integer.parseInt(cell.getAttribute("col"));
        sheet.cells.computeIfAbsent(row, k -> new TreeMap<>()).put(col, cell.getAttribute("inputValue"));
        atom(ex, 201, cellEntry(feeds, key, sheet, row, col).replaceFirst("<entry>", "<entry " + NAMESPACES + ">"));
      } else if (p[0].equals("cells")) {
        int minRow = Integer.parseInt(query.getOrDefault("min-row", "1"));
        int maxRow = Integer.parseInt(query.getOrDefault("max-row", String.valueOf(Integer.MAX_VALUE)));
        StringBuilder entries = new StringBuilder();
        sheet.cells.subMap(minRow, true, maxRow, true).forEach((row, cols) ->
            cols.keySet().forEach(col -> entries.append(cellEntry(feeds, key, sheet, row, col))));
        atom(ex, 200, feed(feeds + "/cells/" + key + "/" + sheet.id + "/private/full", sheet.title, entries));
      } else if (p[0].equals("list") && method.equals("POST")) {
        Element entry = xml(body);
        int row = Math.max(1, sheet.cells.isEmpty() ? 1 : sheet.cells.lastKey()) + 1;
        TreeMap<Integer, String> header = sheet.cells.getOrDefault(1, new TreeMap<>());
        TreeMap<Integer, String> values = new TreeMap<>();
        org.w3c.dom.NodeList fields = entry.getElementsByTagNameNS(SHEETS_NS + "/extended", "*");
        for (int i = 0; i < fields.getLength(); i++) {
          String name = fields.item(i).getLocalName().toLowerCase();
          String value = fields.item(i).getTextContent();
          header.forEach((col, title) -> {
            if (listKey(title).equals(name)) {
              values.put(col, value);
            }
          });
        }
        if (values.isEmpty()) {
          sendBytes(ex, 400, "text/plain", "Blank rows cannot be written; use delete instead.".getBytes(StandardCharsets.UTF_8));
          return;
        }
        sheet.cells.put(row, values);
        atom(ex, 201, listEntry(feeds, key, sheet, row).replaceFirst("<entry>", "<entry " + NAMESPACES + ">"));
      } else if (p[0].equals("list") && p.length == 5) {
        StringBuilder entries = new StringBuilder();
        sheet.cells.tailMap(2).keySet().forEach(row -> entries.append(listEntry(feeds, key, sheet, row)));
        atom(ex, 200, feed(feeds + "/list/" + key + "/" + sheet.id + "/private/full", sheet.title, entries));
      } else if (p[0].equals("list") && method.equals("DELETE") && p[5].matches("r\\d+") && sheet.cells.containsKey(Integer.parseInt(p[5].substring(1)))) {
        int row = Integer.parseInt(p[5].substring(1));
        TreeMap<Integer, TreeMap<Integer, String>> shifted = new TreeMap<>(sheet.cells.headMap(row));
        sheet.cells.tailMap(row, false).forEach((r, cols) -> shifted.put(r - 1, cols));
        sheet.cells.clear();
        sheet.cells.putAll(shifted);
        sendBytes(ex, 200, "text/plain", new byte[0]);
      } else {
        sendBytes(ex, 404, "text/plain", "Not found.".getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private static final String NAMESPACES = "xmlns=\"http://www.w3.org/2005/Atom\" xmlns:openSearch=\"http://a9.com/-/spec/opensearch/1.1/\""
      + " xmlns:gs=\"" + SHEETS_NS + "\" xmlns:gsx=\"" + SHEETS_NS + "/extended\"";

  /** A header as the list feed names it: lower case, letters, digits, dots and dashes only. */
  private static String listKey(String title) {
    return title.toLowerCase().replaceAll("[^a-z0-9.\\-]", "");
  }

  private static String feed(String id, String title, CharSequence entries) {
    return "<feed " + NAMESPACES + "><id>" + id + "</id><updated>" + Instant.now() + "</updated><title type=\"text\">" + xmlText(title)
        + "</title><link rel=\"self\" type=\"application/atom+xml\" href=\"" + id + "\"/>"
        + "<link rel=\"http://schemas.google.com/g/2005#post\" type=\"application/atom+xml\" href=\"" + id + "\"/>" + entries + "</feed>";
  }

  private static String entry(String id, String title, String content, String links, String extra) {
    return "<entry><id>" + id + "</id><updated>" + Instant.now() + "</updated><title type=\"text\">" + xmlText(title) + "</title>"
        + (content.startsWith("<") ? content : "<content type=\"text\">" + xmlText(content) + "</content>") + links
        + "<link rel=\"self\" type=\"application/atom+xml\" href=\"" + id + "\"/>"
        + "<link rel=\"edit\" type=\"application/atom+xml\" href=\"" + id + "\"/>" + extra + "</entry>";
  }

  private static String link(String rel, String href) {
    return "<link rel=\"" + rel + "\" type=\"application/atom+xml\" href=\"" + xmlText(href) + "\"/>";
  }

  private static String spreadsheetEntry(String feeds, ObjectNode file) {
    String key = file.get("id").asText();
    String worksheets = feeds + "/worksheets/" + key + "/private/full";
    return entry(feeds + "/spreadsheets/private/full/" + key, file.get("title").asText(),
        "<content type=\"application/atom+xml;type=feed\" src=\"" + worksheets + "\"/>", link(SHEETS_NS + "#worksheetsfeed", worksheets), "");
  }

  private static String worksheetEntry(String feeds, String key, Worksheet sheet) {
    String list = feeds + "/list/" + key + "/" + sheet.id + "/private/full";
    return entry(feeds + "/worksheets/" + key + "/private/full/" + sheet.id, sheet.title,
        "<content type=\"application/atom+xml;type=feed\" src=\"" + list + "\"/>", link(SHEETS_NS + "#listfeed", list)
            + link("http://schemas.google.com/visualization/2008#visualizationApi", feeds + "/tq?key=" + key + "&gid=" + sheet.gid)
            + link(SHEETS_NS + "#cellsfeed", feeds + "/cells/" + key + "/" + sheet.id + "/private/full"),
        "<gs:rowCount>" + sheet.rows + "</gs:rowCount><gs:colCount>" + sheet.cols + "</gs:colCount>");
  }

  private static String cellEntry(String feeds, String key, Worksheet sheet, int row, int col) {
    String value = sheet.cells.get(row).get(col);
    String title = (col <= 26 ? "" + (char) ('A' + col - 1) : "C" + col) + row;
    return entry(feeds + "/cells/" + key + "/" + sheet.id + "/private/full/R" + row + "C" + col, title, value, "",
        "<gs:cell row=\"" + row + "\" col=\"" + col + "\" inputValue=\"" + xmlText(value) + "\">" + xmlText(value) + "</gs:cell>");
  }

  private static String listEntry(String feeds, String key, Worksheet sheet, int row) {
    StringBuilder fields = new StringBuilder();
    TreeMap<Integer, String> header = sheet.cells.getOrDefault(1, new TreeMap<>());
    sheet.cells.get(row).forEach((col, value) -> {
      String name = header.containsKey(col) ? listKey(header.get(col)) : "";
      if (!name.isEmpty()) {
        fields.append("<gsx:").append(name).append(">").append(xmlText(value)).append("</gsx:").append(name).append(">");
      }
    });
    return entry(feeds + "/list/" + key + "/" + sheet.id + "/private/full/r" + row, "Row " + row, "", "", fields.toString());
  }

  private static Element xml(byte[] body) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
  }

  private static String text(Element element, String localName, String otherwise) {
    org.w3c.dom.NodeList nodes = element.getElementsByTagNameNS("*", localName);
    return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : otherwise;
  }

  private static String xmlText(String value) {
    return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  private static void atom(HttpExchange ex, int status, String xml) throws IOException {
    sendBytes(ex, status, "application/atom+xml; charset=UTF-8",
        ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
  }

  // ---- Google Cloud Print

  private void cloudPrint(HttpExchange ex, Account account, String path, Map<String, String> query, byte[] body) throws IOException {
    Map<String, String> params = new HashMap<>(query);
    String contentType = ex.getRequestHeaders().getFirst("Content-Type");
    if (contentType != null && contentType.startsWith("multipart/")) {
      multipart(contentType, body).forEach((name, part) -> params.put(name, new String(part, StandardCharsets.UTF_8)));
    } else {
      params.putAll(form(new String(body, StandardCharsets.UTF_8)));
    }
    ObjectNode answer = JSON.createObjectNode().put("success", true);
    ObjectNode printer = params.get("printerid") != null ? account.printers.get(params.get("printerid")) : null;
    switch (path) {
      case "/cloudprint/register" -> {
        printer = JSON.createObjectNode().put("id", "p" + ids.incrementAndGet())
            .put("name", params.getOrDefault("name", "Printer")).put("displayName", params.getOrDefault("name", "Printer"));
        account.printers.put(printer.get("id").asText(), printer);
        answer.putArray("printers").add(printer);
      }
      case "/cloudprint/search" -> answer.putArray("printers").addAll(account.printers.values());
      case "/cloudprint/jobs" -> answer.putArray("jobs").addAll(account.printJobs);
      case "/cloudprint/printer", "/cloudprint/submit" -> {
        if (printer == null) {
          answer.put("success", false).put("errorCode", "8").put("message", "The printer " + params.get("printerid") + " is unknown.");
        } else if (path.endsWith("printer")) {
          answer.putArray("printers").add(printer);
        } else {
          // The job keeps only its title, ticket and content type; the submitted document is not
          // stored. The job stays QUEUED for good, while real Cloud Print jobs moved on as a
          // printer took them.
          account.printJobs.add(answer.putObject("job").put("id", "j" + ids.incrementAndGet()).put("title", params.get("title"))
              .put("printerid", printer.get("id").asText()).put("status", "QUEUED").put("contentType", params.get("contentType"))
              .put("ticket", params.get("ticket")));
        }
      }
      default -> answer.put("success", false).put("errorCode", "404").put("message", "No such call: " + path);
    }
    send(ex, 200, answer);
  }

  // ---- Box 2.0

  private void box(HttpExchange ex, Account account, String method, String path, Map<String, String> query, byte[] body) throws IOException {
    account.boxItems.computeIfAbsent("0", id -> boxItem("folder", "0", "All Files", null));
    String[] parts = path.substring("/2.0/".length()).split("/");
    if (path.equals("/2.0/users/me") || path.equals("/2.0/users/" + account.id)) {
      send(ex, 200, JSON.createObjectNode().put("type", "user").put("id", account.id).put("name", account.email).put("login", account.email));
    } else if (path.equals("/2.0/files/content") || path.equals("/2.0/folders")) {
      JsonNode attributes;
      byte[] content = null;
      if (method.equals("POST") && path.endsWith("content")) {
        Map<String, byte[]> parts2 = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        attributes = JSON.readTree(parts2.getOrDefault("attributes", "{}".getBytes(StandardCharsets.UTF_8)));
        content = parts2.getOrDefault("file", new byte[0]);
      } else {
        attributes = body.length > 0 ? JSON.readTree(body) : JSON.createObjectNode();
      }
      String name = attributes.path("name").asText();
      String parentId = attributes.path("parent").path("id").asText("0");
      ObjectNode parent = account.boxItems.get(parentId);
      ObjectNode existing = account.boxItems.values().stream()
          .filter(item -> item.path("parent").path("id").asText().equals(parentId) && item.get("name").asText().equals(name))
          .findFirst().orElse(null);
      if (parent == null || !parent.get("type").asText().equals("folder")) {
        send(ex, 404, boxError(404, "not_found", "Not Found"));
      } else if (name.isEmpty()) {
        send(ex, 400, boxError(400, "bad_request", "A name is required."));
      } else if (existing != null) {
        send(ex, 409, boxError(409, "item_name_in_use", "Item with the same name already exists"));
      } else if (method.equals("OPTIONS")) {
        send(ex, 200, JSON.createObjectNode().put("upload_url", base(ex) + "/2.0/files/content"));
      } else if (path.endsWith("folders")) {
        ObjectNode folder = boxItem("folder", "" + ids.incrementAndGet(), name, parent);
        account.boxItems.put(folder.get("id").asText(), folder);
        send(ex, 201, folder);
      } else {
        ObjectNode file = boxItem("file", "" + ids.incrementAndGet(), name, parent).put("size", content.length);
        account.boxItems.put(file.get("id").asText(), file);
        contents.put(file.get("id").asText(), content);
        ObjectNode answer = JSON.createObjectNode().put("total_count", 1);
        answer.putArray("entries").add(file);
        send(ex, 201, answer);
      }
    } else {
      ObjectNode item = parts.length > 1 ? account.boxItems.get(parts[1]) : null;
      if (item == null || !item.get("type").asText().equals(parts[0].replaceAll("s$", ""))) {
        send(ex, 404, boxError(404, "not_found", "Not Found: " + path));
      } else if (parts.length == 3 && parts[2].equals("items") && method.equals("GET")) {
        List<ObjectNode> children = account.boxItems.values().stream()
            .filter(child -> child.path("parent").path("id").asText().equals(item.get("id").asText())).toList();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        ObjectNode answer = JSON.createObjectNode().put("total_count", children.size()).put("offset", offset).put("limit", limit);
        answer.putArray("entries").addAll(children.subList(Math.min(offset, children.size()), Math.min(offset + limit, children.size())));
        send(ex, 200, answer);
      } else if (parts.length == 2 && method.equals("GET")) {
        send(ex, 200, item);
      } else if (parts.length == 2 && method.equals("PUT")) {
        JsonNode update = JSON.readTree(body);
        if (update.has("shared_link")) {
          item.putObject("shared_link").put("url", base(ex) + "/download/" + item.get("id").asText())
              .put("download_url", base(ex) + "/download/" + item.get("id").asText())
              .put("access", update.path("shared_link").path("access").asText("open"));
        }
        if (update.has("name")) {
          item.set("name", update.get("name"));
        }
        send(ex, 200, item);
      } else if (parts.length == 2 && method.equals("DELETE") && !item.get("id").asText().equals("0")) {
        boolean hasChildren = account.boxItems.values().stream().anyMatch(child -> child.path("parent").path("id").asText().equals(parts[1]));
        if (hasChildren && !"true".equals(query.get("recursive"))) {
          send(ex, 400, boxError(400, "folder_not_empty", "Cannot delete - folder not empty"));
        } else {
          boxDelete(account, parts[1]);
          sendBytes(ex, 204, "application/json", new byte[0]);
        }
      } else {
        send(ex, 405, boxError(405, "method_not_allowed", "Method Not Allowed"));
      }
    }
  }

  private void boxDelete(Account account, String id) {
    account.boxItems.remove(id);
    contents.remove(id);
    new ArrayList<>(account.boxItems.values()).stream().filter(child -> child.path("parent").path("id").asText().equals(id))
        .forEach(child -> boxDelete(account, child.get("id").asText()));
  }

  private static ObjectNode boxItem(String type, String id, String name, ObjectNode parent) {
    ObjectNode item = JSON.createObjectNode().put("type", type).put("id", id).put("name", name)
        .put("created_at", Instant.now().toString()).put("modified_at", Instant.now().toString());
    ArrayNode path = JSON.createArrayNode();
    if (parent != null) {
      path.addAll((ArrayNode) parent.get("path_collection").get("entries"));
      path.addObject().put("type", "folder").put("id", parent.get("id").asText()).put("name", parent.get("name").asText());
      item.putObject("parent").put("type", "folder").put("id", parent.get("id").asText()).put("name", parent.get("name").asText());
    }
    item.putObject("path_collection").put("total_count", path.size()).set("entries", path);
    return item;
  }

  private static ObjectNode boxError(int status, String code, String message) {
    return JSON.createObjectNode().put("type", "error").put("status", status).put("code", code).put("message", message);
  }

  // ---- HTTP helpers

  private static String base(HttpExchange ex) {
    return "http://" + ex.getRequestHeaders().getFirst("Host");
  }

  private static String bearer(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    return header != null && header.contains(" ") ? header.substring(header.indexOf(' ') + 1).trim() : null;
  }

  private static String[] basicAuth(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.startsWith("Basic ")) {
      return null;
    }
    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    return pair.contains(":") ? pair.split(":", 2) : null;
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> params = new LinkedHashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        String[] kv = pair.split("=", 2);
        params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }

  /** The parts of a multipart body by their names. */
  private static Map<String, byte[]> multipart(String contentType, byte[] body) {
    Map<String, byte[]> parts = new LinkedHashMap<>();
    Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
    if (!boundaryMatcher.find()) {
      return parts;
    }
    String text = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : text.split("--" + Pattern.quote(boundaryMatcher.group(1)))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
      if (name.find()) {
        String content = part.substring(headersEnd + 4);
        content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
        parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return parts;
  }

  private static ObjectNode googleError(int status, String reason, String message) {
    ObjectNode error = JSON.createObjectNode();
    error.putObject("error").put("code", status).put("message", message).putArray("errors").addObject()
        .put("reason", reason).put("message", message);
    return error;
  }

  private static ObjectNode error(String code, String message) {
    return JSON.createObjectNode().put("error", code).put("error_description", message);
  }

  private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
    sendBytes(ex, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
  }

  private static void sendBytes(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    boolean empty = status == 204 || status == 304 || body.length == 0;
    ex.sendResponseHeaders(status, empty ? -1 : body.length);
    if (!empty) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private static String first(String... values) {
    for (String value : values) {
      if (value != null && !value.isBlank()) {
        return value;
      }
    }
    return null;
  }

  private static String enc(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String html(String value) {
    return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    String port = args.length > 0 ? args[0] : System.getProperty("cloud.port", "8095");
    CloudStandIn standIn = new CloudStandIn();
    standIn.start(Integer.parseInt(port));
    Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    Thread.currentThread().join();
  }
}
