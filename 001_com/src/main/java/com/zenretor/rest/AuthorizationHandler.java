/*
 * Decides per request whether the caller may run a handler, and throws when it may not.
 * buildAuthorizationHandler maps a method's Secured annotation to one of five shared instances.
 * The base authorize authenticates user and organization on the RequestContext. When license
 * checking is on, it also requires at least one license and attaches the resolved features to the
 * user. The admin variants add a role check to the base steps, while SCRIPT replaces them with
 * script authentication.
 */
package com.zenretor.rest;

import com.zenretor.Configuration;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.license.FeatureCache;
import com.zenretor.model.license.License;
import com.zenretor.product.db.stores.FeatureStore;
import com.zenretor.product.db.stores.LicenseStore;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.exceptions.PaymentRequiredException;
import com.zenretor.workflow.impl.exceptions.UnauthorizedException;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Evaluates whether the current request is authorized to operate.
 * 
 * An authorization handler defines which user roles have permission to call a RequestHandler,
 * what licensing checks are applied and what user service features are available.
 * 
 */
public class AuthorizationHandler {

  /**
   * Shared handler for ordinary users, with license checking on; the only state it holds is the
   * checkLicense flag.
   */
  public static final AuthorizationHandler USER = new AuthorizationHandler();

  /**
   * Same authentication as USER, but with no license lookup and no feature resolution.
   */
  public static final AuthorizationHandler USER_NO_LICENSE = new AuthorizationHandler(false);

  /**
   * The on-premise check runs before any authentication, so on-premise systems refuse even a valid
   * sys admin; license checking is off.
   */
  public static final AuthorizationHandler SYS_ADMIN = new AuthorizationHandler(false) {
    public void authorize(Dependencies dependencies, RequestContext requestContext) {
      Configuration configuration = requestContext.getZenretorServlet().getDependencies().get(Configuration.class);
      if(configuration.isModeOnPremise()) {
        throw new ForbiddenException("This feature is in on-premise systems not available.");
      }
      super.authorize(dependencies, requestContext);
      if (!requestContext.isSysAdmin()) {
        throw new UnauthorizedException();
      }
    }
  };

  /**
   * License checking stays on, so an organization admin also needs a license; a missing
   * organization or a non-admin user gets NotFound rather than Forbidden.
   */
  public static final AuthorizationHandler ORGANIZATION_ADMIN = new AuthorizationHandler() {
    public void authorize(Dependencies dependencies, RequestContext requestContext) {
      super.authorize(dependencies, requestContext);
      Organization organization = requestContext.getAuthenticatedOrganization();
      User user = requestContext.authenticatedUser;
      NotFoundException.checkTrue(organization != null && organization.hasAdmin(user.id));
    }
  };

  /**
   * Skips the user, organization and license steps and only authenticates the caller as a script.
   */
  public static final AuthorizationHandler SCRIPT = new AuthorizationHandler(false) {
    public void authorize(Dependencies dependencies, RequestContext requestContext) {
      requestContext.authenticateScript();
    }
  };
  
  private boolean checkLicense = true;
  
  public AuthorizationHandler() {
  }
  
  public AuthorizationHandler(boolean checkLicense) {
    this.checkLicense = checkLicense;
  }

  /**
   * Throws if not OK.
   */
  public void authorize(Dependencies dependencies, RequestContext requestContext) {
    requestContext.authenticateUser();
    requestContext.authenticateOrganization();
    User user = requestContext.authenticatedUser;

    Organization organization = requestContext.getAuthenticatedOrganization();
    // Requests without a user or without an organization pass with no license check.
    if (checkLicense && user != null && organization != null) {
      LicenseStore licenseStore = dependencies.get(LicenseStore.class);
      List<License> licenses = licenseStore.findLicensesForUser(organization.id, user.id, false);
      if (licenses.isEmpty()) {
        throw new PaymentRequiredException("The user has no valid license for this organization.");
      }
      FeatureStore featureStore = dependencies.get(FeatureStore.class);
      FeatureCache features = featureStore.resolveFeaturesForUserCached(organization, user);
      user.setFeatures(features);
    }
  }

  public static AuthorizationHandler buildAuthorizationHandler(Method method) {
    Secured secured = method.getAnnotation(Secured.class);
    if (secured == null) {
      return null;
    }
    switch (secured.value()) {
      case SYS_ADMIN:
        return SYS_ADMIN;
      case ORGANIZATION_ADMIN:
        return ORGANIZATION_ADMIN;
      case SCRIPT:
        return SCRIPT;
      // Every other value, that is USER, lands here, and checkLicense picks between the two user
      // instances.
      default:
        if(secured.checkLicense()) {
          return USER;
        } else {
          return USER_NO_LICENSE;
        }
    }
  }
}
