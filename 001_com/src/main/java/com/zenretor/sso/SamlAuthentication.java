/*
 * Authenticates SAML 2.0 POST requests as a servlet filter. It decodes the SAMLResponse form
 * parameter, parses and checks the response, and forwards a RemoteUserRequest carrying the
 * assertion's email attribute as the user. Requests other than POST pass through unchanged. Any
 * failure in decoding or validation ends the request with 401 and does not continue the chain. On
 * success the signing certificate's text is stored as a request attribute for later components.
 */
package com.zenretor.sso;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLException;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSAnyImpl;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlAuthentication implements Filter {
  
  private static final Logger log = LoggerFactory.getLogger(SamlAuthentication.class);
  
  /**
   * Request attribute key under which the certificate text from the assertion signature's KeyInfo
   * is stored.
   */
  public static final String SAML_RESPONSE_X_509_CERTIFICATE = "SAMLResponseX509Certificate";

  public SamlAuthentication() {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) 
    throws IOException, ServletException {

    HttpServletRequest httpReq = (HttpServletRequest) req;
    HttpServletResponse httpResp = (HttpServletResponse) resp;

    if (httpReq.getMethod().equalsIgnoreCase("POST")) {
      String subjectId;
      try {
        log(httpReq);
        // The basic decoder rejects line breaks and URL-safe characters. A missing parameter makes
        // decode throw as well, and either failure is caught below and becomes 401.
        byte[] samlResponse = Base64.getDecoder().decode(req.getParameter("SAMLResponse"));
        subjectId = parseSamlResponse(req, new ByteArrayInputStream(samlResponse));
        // Set before the chain runs, so downstream components can still override it.
        httpResp.setStatus(HttpServletResponse.SC_OK);
      } catch (Exception e) {
        log.error("SAML response validation failed: {}", e.getMessage());
        httpResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }
      // Kept outside the try so that exceptions from downstream filters propagate normally instead
      // of becoming 401. subjectId may be null when the assertion has no email attribute.
      chain.doFilter(new RemoteUserRequest((HttpServletRequest)req, subjectId), resp);
    } else {
      chain.doFilter(req, resp);
    }
  }

  /**
   * Nothing is built unless debug is enabled. Headers that repeat get one line per value.
   */
  private void log(HttpServletRequest request) throws IOException {
    if (!log.isDebugEnabled()) {
      return;
    }
    
    StringBuilder message = new StringBuilder();
    message.append("HTTP request from ").append(request.getRemoteHost())
        .append(" = ").append(request.getRemoteAddr()).append(":\n");
    message.append(request.getMethod()).append(" ");
    message.append(request.getRequestURI()).append(" ");
    message.append(request.getProtocol()).append("\n");
    Enumeration headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String headerName = headerNames.nextElement().toString();
      Enumeration headers = request.getHeaders(headerName);
      while (headers.hasMoreElements()) {
        Object headerValue = headers.nextElement();
        message.append(headerName).append(": ").append(headerValue).append("\n");
      }
    }
    message.append("\n");
    log.debug(message.toString());
  }

  /**
   * Checks run in order: parse, unmarshal, status, assertion present, signature present, signature
   * profile, cryptographic signature, time window, then subject extraction. Each failure throws
   * and skips every later step.
   */
  private String parseSamlResponse(ServletRequest request, InputStream samlResponse) throws Exception {
    // Initializes OpenSAML's global configuration so the unmarshaller factory below is populated;
    // it runs on every call.
    DefaultBootstrap.bootstrap();
    
    BasicParserPool parser = new BasicParserPool();
    parser.setNamespaceAware(true);
    Document responseDom = parser.parse(samlResponse);
    Element responseRoot = responseDom.getDocumentElement();
    
    UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
    Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(responseRoot);
    // The cast throws if the root element is not a SAML Response, and doFilter turns that into
    // 401.
    Response response = (Response) unmarshaller.unmarshall(responseRoot);
    
    if (response == null) {
      log.error("Empty SAML response");
      throw new SAMLException("Empty SAML response");
    }
    
    Status status = response.getStatus();
    // A missing Status element is accepted; only an explicit code other than Success is rejected.
    if (status != null && !"urn:oasis:names:tc:SAML:2.0:status:Success".equals(status.getStatusCode().getValue())) {
      String message = "SAML status " + status.getStatusCode() + " " + status.getStatusDetail() 
          + ": " + status.getStatusMessage();
      log.error(message);
      throw new SAMLException(message);
    }
    
    log.info("SAML response from {} with {} assertions", response.getIssuer(), response.getAssertions().size());

    if (response.getAssertions().isEmpty()) {
      log.error("SAML response has no assertions");
      throw new SAMLException("SAML response has no assertions");
    }

    // Only the first assertion is checked and used; any others are ignored.
    Assertion assertion = response.getAssertions().get(0);
    
    Signature signature = assertion.getSignature();
    if (signature == null) {
      log.error("SAML response has no signature");
      throw new SAMLException("SAML response has no signature");
    } 
    
    SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
    // Checks the signature's structure against the SAML signature profile before the cryptographic
    // check.
    profileValidator.validate(signature);
    
    // The verification key is the first certificate of the first X509Data in the signature's own
    // KeyInfo. If either element is absent, an exception ends the request with 401.
    X509Certificate certificate = ((X509Data) signature.getKeyInfo().getX509Datas().get(0)).getX509Certificates().get(0);
    log.info("IdP X.509 certificate: {}", certificate.getValue());
    BasicX509Credential credential = new BasicX509Credential();
    credential.setEntityCertificate(SecurityHelper.buildJavaX509Cert(certificate.getValue()));

    SignatureValidator sigValidator = new SignatureValidator(credential);
    // Throws if the signature does not verify against the public key of that certificate.
    sigValidator.validate(signature);
    Conditions conditions = assertion.getConditions();
    // Rejects if NotBefore is still in the future, or if NotOnOrAfter has been reached: with
    // NotOnOrAfter at 10:00 and the clock at 10:00, isAfterNow is false, so it fails. Absent
    // Conditions or bounds are not checked.
    if (conditions != null && ((conditions.getNotBefore() != null && conditions.getNotBefore().isAfterNow())
        || (conditions.getNotOnOrAfter() != null && !conditions.getNotOnOrAfter().isAfterNow()))) {
      log.error("SAML assertion is not valid now");
      throw new SAMLException("SAML assertion is not valid now");
    }
    log.info("SAML response validation succeeded");
    
    // make certificate available in the request
    request.setAttribute(SAML_RESPONSE_X_509_CERTIFICATE, certificate.getValue());
    
    String subjectId = getEmailAddress(assertion.getAttributeStatements());
    log.info("SAML subject name {} for issuer {}", subjectId, response.getIssuer().getValue());
    return subjectId;
  }
  
  /**
   * Scans all statements in order for the first attribute named "email", case-insensitively, and
   * takes its first value. The text is read by node type: XSAny text content, XSString value,
   * otherwise toString(). An empty list or no match returns null.
   */
  public String getEmailAddress(List<AttributeStatement> attributeStatements) {
    if (attributeStatements.isEmpty()) {
      return null;
    }
    XMLObject attributeValue = attributeStatements.stream()
      .flatMap(statement -> statement.getAttributes().stream())
      .filter(attribute -> attribute.getName().equalsIgnoreCase("email"))
      .flatMap(attribute -> attribute.getAttributeValues().stream())
      .findFirst()
      .orElse(null);
    
    if (attributeValue == null) {
      return null;
      
    } else if (attributeValue instanceof XSAnyImpl) {
      return ((XSAnyImpl) attributeValue).getTextContent();
      
    } else if (attributeValue instanceof XSString) {
      return ((XSString) attributeValue).getValue();
      
    } else {
      return attributeValue.toString();
    }
  }

  /**
   * The filter keeps no configuration, so init and destroy do nothing.
   */
  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {
  }
}
