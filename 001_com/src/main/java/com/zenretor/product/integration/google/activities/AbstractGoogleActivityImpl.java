/*
 * Runtime base for Google activities. It names "googleDrive" as the service key, then casts the
 * inherited service and account to their Google Drive types. These are passed to a four-argument
 * execute that each subclass supplies. Every activity built on it reports itself as asynchronous.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.product.activities.AbstractServiceActivityImpl;
import com.zenretor.product.integration.google.GoogleDriveAccount;
import com.zenretor.product.integration.google.GoogleDriveService;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

public abstract class AbstractGoogleActivityImpl<T extends Activity, E extends ProcessEvent> extends AbstractServiceActivityImpl<T, E> {

  public AbstractGoogleActivityImpl(Class<T> activityApiClass) {
    super(activityApiClass);
  }

  @Override
  protected String getServiceKey() {
    return "googleDrive";
  }
  
  @Override
  protected boolean execute(ActivityInstanceImpl activityInstance, E event) {
    // These casts hold only if the service and account were resolved for the "googleDrive" key;
    // otherwise they throw ClassCastException.
    GoogleDriveService googleDriveService = (GoogleDriveService)service;
    GoogleDriveAccount googleDriveAccount = (GoogleDriveAccount)account;
    return execute(activityInstance, event, googleDriveService, googleDriveAccount);
  }
  
  /**
   * Subclasses do the actual work here, and the boolean they return is passed back unchanged.
   */
  protected abstract boolean execute(ActivityInstanceImpl activityInstance, E event, GoogleDriveService googleDriveService, GoogleDriveAccount googleDriveAccount);
  
  @Override
  public boolean isAsync(ActivityInstanceImpl activityInstance) {
    return true;
  }

}
