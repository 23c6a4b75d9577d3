package com.zenretor.model.license;

import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.HttpMappedException;

/**
 * A checked exception for failed profile activation. escalate() turns it into a bad-request error
 * for the HTTP layer.
 */
public class LicenseProfileActivationException extends Exception {

  public enum Reason {

    // Activation failed because this profile has already been activated.
    PROFILE_ALREADY_ACTIVATED("The license profile was already activated."),

    // Not enough permission to activate the profile.
    PERMISSION_REQUIRED("A permission is required to activate this license profile."),

    // No matching license profile could be found.
    UNKNOWN_PROFILE("The license profile is unknown.");

    public final String message;

    Reason(String msg){
      this.message = msg;
    }
  }

  private static final long serialVersionUID = 1L;

  private Reason reason;

  public LicenseProfileActivationException(Reason reason) {
    super(reason.message);
    this.reason = reason;
  }

  public HttpMappedException escalate() {
    // The original exception is passed as the cause, so it is kept for logging.
    return new BadRequestException(reason.message, this);
  }

  public Reason getReason(){
    return reason;
  }
}
