package com.zenretor;

import static com.zenretor.AccountJobsTest.call;
import static com.zenretor.AccountJobsTest.json;
import static com.zenretor.AccountJobsTest.signUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.model.Organization;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/** Jobs with servers on this machine: scripts (the script server stand-in), LDAP, Zapier and SAML sign-on. */
class IntegrationJobsTest {

  static Process scriptServer;

  @BeforeAll
  static void start() throws Exception {
    int port = freePort();
    int scriptPort = freePort();
    // the stand-in lives in the project's root, one level above this module
    File root = new File(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParentFile().getParentFile();
    ProcessBuilder node = new ProcessBuilder("node", "stubs/script-server/server.js", "" + scriptPort)
      .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
    node.environment().put("ZENRETOR_API_URL", "http://localhost:" + port + "/api/v1");
    scriptServer = node.start();
    TestServer server = new TestServer();
    server.properties.put("zenretor.javascript.server.url", "http://localhost:" + scriptPort);
    AccountJobsTest.server = server.start(port);
  }

  @AfterAll
  static void stop() throws Exception {
    scriptServer.destroy();
    AccountJobsTest.server.stop();
  }

  /** A script task's test run doubles its test value, logs, and reads its user through the /script/ API with the run's token; in a case the script reads its case. */
  @Test
  void testScript() throws Exception {
    JsonNode login = signUp("sam@x.example", "Scripts");
    String token = login.path("token").asText();
    String org = login.path("organizations").path(0).path("key").asText();
    String userId = login.path("user").path("id").asText();
    String script = "amount = amount * 2; console.log('doubled'); const user = await api.user(userId); name = user.firstName;"
      + " try { await api.case(userId); } catch (e) { console.log(JSON.parse(e.message.split(' 403 ')[1]).message); }";
    HttpResponse<String> created = call("POST", "/" + org + "/workflows", token, "{\"name\":\"Double\",\"variables\":["
      + "{\"id\":\"v1\",\"name\":\"Amount\",\"type\":{\"type\":\"number\"}},{\"id\":\"v2\",\"name\":\"Name\",\"type\":{\"type\":\"text\"}},"
      + "{\"id\":\"v3\",\"name\":\"User\",\"type\":{\"type\":\"text\"}}],"
      + "\"activities\":[{\"type\":\"scriptTask\",\"id\":\"s1\",\"name\":\"Double it\",\"script\":{\"script\":" + json.writeValueAsString(script)
      + ",\"mappings\":{\"amount\":\"v1\",\"name\":\"v2\",\"userId\":\"v3\"}},\"testValues\":{\"amount\":{\"value\":21,\"type\":{\"type\":\"number\"}},"
      + "\"userId\":{\"value\":\"" + userId + "\",\"type\":{\"type\":\"text\"}}}}]}");
    assertEquals(200, created.statusCode(), created.body());
    String workflow = json.readTree(created.body()).path("id").asText();

    HttpResponse<String> run = call("POST", "/" + org + "/workflows/" + workflow + "/activities/s1/test", token, null);
    assertEquals(200, run.statusCode(), run.body());
    JsonNode result = json.readTree(run.body());
    assertEquals(42, result.path("variableUpdates").path("amount").path("value").asInt(), run.body());
    assertEquals("Ann", result.path("variableUpdates").path("name").path("value").asText(), run.body());
    assertEquals("doubled\nNot allowed to access the case.\n", result.path("log").asText(), run.body());

    assertEquals(404, call("POST", "/" + org + "/workflows/" + workflow + "/activities/nope/test", token, null).statusCode());
    assertEquals(401, call("GET", "/" + org + "/script/users/" + userId, token, null).statusCode());

    HttpResponse<String> wf = call("POST", "/" + org + "/workflows", token, "{\"name\":\"Title\",\"trigger\":{\"type\":\"form\"},\"variables\":["
      + "{\"id\":\"v2\",\"name\":\"Title\",\"type\":{\"type\":\"text\"}}],\"activities\":[{\"type\":\"scriptTask\",\"id\":\"s1\",\"script\":{\"script\":"
      + "\"title = (await api.case(caze)).name; console.log(title)\",\"mappings\":{\"caze\":\"case\",\"title\":\"v2\"}}}]}");
    String wfId = json.readTree(wf.body()).path("id").asText();
    assertEquals(200, call("POST", "/" + org + "/workflows/" + wfId + "/versions", token, "{\"commitMessage\":\"v1\"}").statusCode());
    HttpResponse<String> started = call("POST", "/" + org + "/cases", token, "{\"name\":\"Case A\",\"triggerInstance\":{\"sourceWorkflowId\":\"" + wfId + "\",\"data\":{}}}");
    String caseId = json.readTree(started.body()).path("id").asText();
    JsonNode events = json.readTree(call("GET", "/" + org + "/cases/" + caseId + "/events", token, null).body());
    assertEquals("Case A\nVariable updates:\n  title=Case A\n", events.findValue("logs").asText(), events.toString());
  }

  /** An Active Directory-like directory in memory; validating it marks the configuration valid, synchronising brings users, admins and groups over. */
  @Test
  void ldapSync() throws Exception {
    JsonNode login = signUp("lee@x.example", "Directory");
    String token = login.path("token").asText();
    String org = "/" + login.path("organizations").path(0).path("key").asText();
    String base = "DC=corp,DC=example", schema = "CN=Schema,CN=Configuration," + base;
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
    config.setSchema(null);
    config.addAdditionalBindCredentials("CN=Admin," + base, "secret");
    config.setCustomRootDSEAttributes(List.of(new Attribute("schemaNamingContext", schema),
      new Attribute("defaultNamingContext", base), new Attribute("rootDomainNamingContext", base)));
    InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
    directory.add(new Entry(base, new Attribute("objectClass", "domain")));
    String dee = "CN=Dee Fox," + base, eve = "CN=Eve Ray," + base;
    directory.add(person(dee, "Dee", "Fox", 1));
    directory.add(person(eve, "Eve", "Ray", 2));
    directory.add(group("CN=Users," + base, 3, dee, eve));
    directory.add(group("CN=Admins," + base, 4, dee));
    directory.add(group("CN=Sales," + base, 5, eve));
    directory.add(group("CN=Groups," + base, 6, "CN=Sales," + base));
    directory.startListening();
    try {
      String licence = null;
      for (JsonNode info : json.readTree(call("GET", org + "/info/licenses", token, null).body())) {
        licence = info.path("isGenerator").asBoolean() ? info.toString() : licence;
      }
      HttpResponse<String> created = call("POST", org + "/ldap", token, "{\"url\":\"ldap://127.0.0.1:" + directory.getListenPort()
        + "\",\"username\":\"CN=Admin," + base + "\",\"password\":\"secret\",\"userGroupDn\":\"CN=Users," + base
        + "\",\"adminGroupDn\":\"CN=Admins," + base + "\",\"groupGroupDn\":\"CN=Groups," + base + "\",\"licenseInfo\":" + licence + "}");
      assertEquals(200, created.statusCode(), created.body());
      assertEquals(409, call("POST", org + "/ldap/synchronise", token, null).statusCode());

      HttpResponse<String> validated = call("POST", org + "/ldap/validate", token, null);
      assertTrue(json.readTree(validated.body()).path("valid").asBoolean(), validated.body());
      HttpResponse<String> synced = call("POST", org + "/ldap/synchronise", token, null);
      assertEquals(200, synced.statusCode(), synced.body());
      JsonNode result = json.readTree(synced.body());
      assertTrue(result.path("success").asBoolean(), synced.body());
      assertEquals(2, result.path("addedUsers").asInt(), synced.body());
      String eveId = null;
      for (JsonNode user : json.readTree(call("GET", org + "/users", token, null).body())) {
        eveId = user.path("emailAddress").asText().equals("eve@corp.example") ? user.path("id").asText() : eveId;
        assertEquals(!user.path("emailAddress").asText().equals("eve@corp.example"), user.path("admin").asBoolean(), user.toString());
      }
      JsonNode groups = json.readTree(call("GET", org + "/groups", token, null).body());
      assertEquals("Sales", groups.path(0).path("name").asText());
      assertEquals(eveId, groups.path(0).path("userIds").path(0).asText(), groups.toString());
    } finally {
      directory.shutDown(true);
    }
  }

  /** A Zapier connection with one input; Zapier reads its fields and subscribes; a case's Zapier activity posts to the target URL; unsubscribe, delete. */
  @Test
  void zapier() throws Exception {
    JsonNode login = signUp("zed@x.example", "Zaps");
    String token = login.path("token").asText();
    String org = "/" + login.path("organizations").path(0).path("key").asText();
    HttpResponse<String> created = call("POST", org + "/zapier/descriptors/Leads", token, null);
    assertEquals(200, created.statusCode(), created.body());
    JsonNode descriptor = json.readTree(created.body());
    String id = descriptor.path("id").asText(), apiKey = descriptor.path("apiKey").asText();
    assertEquals(48, apiKey.length());
    HttpResponse<String> updated = call("PUT", org + "/zapier/descriptors/" + id, token, "{\"id\":\"" + id
      + "\",\"form\":{\"fields\":[{\"id\":\"f1\",\"name\":\"Customer\",\"type\":{\"type\":\"text\"}}]}}");
    assertEquals(200, updated.statusCode(), updated.body());
    JsonNode fields = json.readTree(call("GET", "/zapier/processTrigger/" + apiKey, null, null).body());
    assertEquals("f1 Customer", fields.path(0).path("key").asText() + " " + fields.path(0).path("label").asText());
    HttpServer zap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    List<String> posts = new ArrayList<>();
    zap.createContext("/hook", exchange -> {
      posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    zap.start();
    String target = "{\"target_url\":\"http://127.0.0.1:" + zap.getAddress().getPort() + "/hook\"}";
    try {
      HttpResponse<String> subscribed = call("POST", "/zapier/hooks/" + apiKey, null, target);
      assertEquals(1, json.readTree(subscribed.body()).path("targetUrls").size(), subscribed.body());
      assertEquals(404, call("POST", "/zapier/hooks/nokey", null, target).statusCode());
      HttpResponse<String> wf = call("POST", org + "/workflows", token, "{\"name\":\"Lead\",\"trigger\":{\"type\":\"form\"},\"activities\":["
        + "{\"type\":\"zapierConnector\",\"id\":\"z1\",\"name\":\"Tell Zapier\",\"descriptorId\":\"" + id + "\",\"inputs\":{\"f1\":{\"binding\":"
        + "{\"value\":\"Acme\",\"type\":{\"type\":\"text\"}}}}}]}");
      String workflow = json.readTree(wf.body()).path("id").asText();
      assertEquals(200, call("POST", org + "/workflows/" + workflow + "/versions", token, "{\"commitMessage\":\"v1\"}").statusCode());
      HttpResponse<String> started = call("POST", org + "/cases", token, "{\"name\":\"Lead 1\",\"triggerInstance\":{\"sourceWorkflowId\":\"" + workflow + "\",\"data\":{}}}");
      assertEquals(200, started.statusCode(), started.body());
      assertEquals(List.of("{\"f1\":\"Acme\"}"), posts);
      assertEquals(204, call("POST", "/zapier/hooks/unsubscribe/" + apiKey, null, target).statusCode());
    } finally {
      zap.stop(0);
    }
    assertEquals(0, json.readTree(call("GET", org + "/zapier/descriptors/" + id, token, null).body()).path("targetUrls").size());
    assertEquals(204, call("DELETE", org + "/zapier/descriptors/" + id, token, null).statusCode());
    assertEquals("[]", json.readTree(call("GET", org + "/zapier/descriptors/", token, null).body()).toString());
  }

  /** SAML: a response signed with the certificate stored on the user's organization signs the user in (cookie); a changed or expired one answers 401. */
  @Test
  void samlSignOn() throws Exception {
    JsonNode login = signUp("sue@x.example", "Single");
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name idp = new X500Name("CN=idp.example");
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(idp, BigInteger.ONE,
      new Date(), new Date(System.currentTimeMillis() + 86400000L), idp, keys.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    OrganizationStore organizations = Zenretor.dependencies.get(OrganizationStore.class);
    Organization organization = organizations.findByKey(login.path("organizations").path(0).path("key").asText());
    organizations.save(organization.certificate(org.opensaml.xml.util.Base64.encodeBytes(certificate.getEncoded())));
    BasicX509Credential credential = new BasicX509Credential();
    credential.setEntityCertificate(certificate);
    credential.setPrivateKey(keys.getPrivate());

    String signed = signedResponse(credential, "");
    HttpResponse<String> signedIn = postSaml(signed);
    assertEquals(200, signedIn.statusCode(), signedIn.body());
    assertEquals("authorization=" + login.path("token").asText(), signedIn.headers().firstValue("Set-Cookie").orElse(""));
    assertEquals(401, postSaml(signed.replace("sue@x.example", "ann@x.example")).statusCode());
    assertEquals(401, postSaml(signedResponse(credential, "<saml:Conditions NotOnOrAfter='2026-01-01T00:05:00Z'/>")).statusCode());
  }

  static String signedResponse(BasicX509Credential credential, String conditions) throws Exception {
    String xml = "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'"
      + " ID='r1' Version='2.0' IssueInstant='2026-01-01T00:00:00Z'><saml:Issuer>https://idp.example</saml:Issuer><samlp:Status>"
      + "<samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status><saml:Assertion ID='a1' Version='2.0'"
      + " IssueInstant='2026-01-01T00:00:00Z'><saml:Issuer>https://idp.example</saml:Issuer>" + conditions + "<saml:AttributeStatement><saml:Attribute Name='email'>"
      + "<saml:AttributeValue>sue@x.example</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";
    DefaultBootstrap.bootstrap();
    Element dom = new BasicParserPool().parse(new StringReader(xml)).getDocumentElement();
    Response response = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(dom).unmarshall(dom);
    Signature signature = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
    signature.setSigningCredential(credential);
    signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
    signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
    keyInfo.setEmitEntityCertificate(true);
    signature.setKeyInfo(keyInfo.newInstance().generate(credential));
    response.getAssertions().get(0).setSignature(signature);
    Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
    Signer.signObject(signature);
    return XMLHelper.nodeToString(response.getDOM());
  }

  static HttpResponse<String> postSaml(String samlResponse) throws Exception {
    String form = "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(samlResponse.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    return AccountJobsTest.http.send(HttpRequest.newBuilder(URI.create(AccountJobsTest.server.getBaseUrl() + "/sso/saml"))
      .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
      HttpResponse.BodyHandlers.ofString());
  }

  static Entry person(String dn, String givenName, String surname, int guid) {
    return new Entry(dn, new Attribute("objectClass", "user"), new Attribute("objectCategory", "CN=Person,CN=Schema,CN=Configuration,DC=corp,DC=example"),
      new Attribute("cn", givenName + " " + surname), new Attribute("givenName", givenName), new Attribute("sn", surname), new Attribute("sAMAccountName", givenName),
      new Attribute("mail", givenName.toLowerCase() + "@corp.example"), new Attribute("objectGUID", guid(guid)));
  }

  static Entry group(String dn, int guid, String... members) {
    return new Entry(dn, new Attribute("objectClass", "group"), new Attribute("objectCategory", "CN=Group,CN=Schema,CN=Configuration,DC=corp,DC=example"),
      new Attribute("cn", dn.substring(3, dn.indexOf(','))), new Attribute("member", members), new Attribute("objectGUID", guid(guid)));
  }

  static byte[] guid(int last) {
    byte[] guid = new byte[16];
    guid[15] = (byte) last;
    return guid;
  }

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
