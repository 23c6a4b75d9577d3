/*
 * Builds an error process event for an activity whose service could not run because it is not
 * configured. Both non-default constructors end in the three-argument one, which fills the service
 * fields, sets the error flag and writes the log text.
 */
package com.zenretor.model.events;

import com.zenretor.model.service.Service;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("serviceNotConfigured")
public class ServiceNotConfiguredEvent extends ProcessEvent {
    public String serviceKey;
    public String serviceName;

    public ServiceNotConfiguredEvent() {
    }

    public ServiceNotConfiguredEvent(ActivityInstanceImpl activityInstance, Service service) {
        this(activityInstance, service.getKey(), service.getName());
    }

    public ServiceNotConfiguredEvent(ActivityInstanceImpl activityInstance, String serviceKey, String serviceName) {
        super(activityInstance);
        this.serviceKey = serviceKey;
        this.serviceName = serviceName;
        this.error = true;

        // Only serviceName goes into the message; serviceKey is stored but not shown.
        this.logs = String.format("The service %s is not configured properly and the execution was skipped.\n"
                + "Please, contact your system administrator.", serviceName);
    }
}
