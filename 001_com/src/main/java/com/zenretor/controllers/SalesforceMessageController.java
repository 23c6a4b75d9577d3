/*
 * Receives outbound notification messages for a trigger descriptor and turns them into workflow
 * cases. The GET route returns the WSDL file stored for the descriptor when the wsdl query flag is
 * present. The POST route parses the SOAP body into notifications, passes them to delegate and
 * answers with an acknowledgement envelope from sendAckMessage. delegate skips message ids already
 * recorded in SalesforceOutboundMessageIdStore and records new ones. It then starts one case per
 * workflow from findWorkflowsWithTriggerByOrganizationId, which takes the newest version of each
 * source workflow and keeps those whose trigger points at the descriptor.
 */
package com.zenretor.controllers;

import com.zenretor.db.FileSystem;
import com.zenretor.model.Organization;
import com.zenretor.mongo.WorkflowStore;
import com.zenretor.product.db.Aggregation;
import com.zenretor.product.db.Grouping;
import com.zenretor.product.db.Projection;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Sort;
import com.zenretor.product.db.stores.SalesforceOutboundMessageIdStore;
import com.zenretor.product.db.stores.TriggerDescriptorStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.engine.MongoMapper;
import com.zenretor.product.integration.salesforce.SalesforceOutboundMessageId;
import com.zenretor.product.integration.salesforce.trigger.SalesforceMessageTriggerDescriptor;
import com.zenretor.product.integration.salesforce.trigger.SalesforceNotificationParser;
import com.zenretor.product.integration.salesforce.trigger.TriggeredWorkflow;
import com.zenretor.product.integration.salesforce.trigger.XmlNotification;
import com.zenretor.product.task.SalesforceMessageCaseStarter;
import com.zenretor.rest.Body;
import com.zenretor.rest.Get;
import com.zenretor.rest.HasQueryParam;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.ResponseContentType;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.BasicDBObject;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceMessageController extends AbstractController {
  
  private static final Logger log = LoggerFactory.getLogger(SalesforceMessageController.class);

  /**
   * Without the wsdl query flag the descriptor and file are still looked up and the stream opened,
   * but an empty string is returned. A missing descriptor, a descriptor without wsdlId, or a
   * missing file all end in NotFoundException.
   */
  @Get("/{organizationId}/salesforce/notify/{triggerDescriptorId}")
  public String getWSDL(@HasQueryParam("wsdl") boolean wsdl, @PathParam("organizationId") ObjectId organizationId, @PathParam("triggerDescriptorId") ObjectId triggerDescriptorId) {
    TriggerDescriptorStore triggerDescriptorStore = resolve(TriggerDescriptorStore.class);
    SalesforceMessageTriggerDescriptor descriptor = (SalesforceMessageTriggerDescriptor)triggerDescriptorStore.findById(organizationId, triggerDescriptorId);

    if(descriptor != null && descriptor.wsdlId != null) {
      String wsdlString = "";
      FileSystem fileSystem = dependencies.get(FileSystem.class);
      GridFSDBFile file = fileSystem.findById(descriptor.wsdlId);

      NotFoundException.checkNotNull(file);
      InputStream stream = file.getInputStream();

      if(wsdl) {
        String line = null;
        try {
          BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
          // readLine strips each line terminator and the loop appends \n instead, so the result
          // ends with a newline and CRLF endings come back as LF; bytes are decoded with the
          // platform default charset.
          while ((line = reader.readLine()) != null) {
            wsdlString += line + "\n";
          }
        } catch (IOException ioe) {
          // A read failure is only logged, and whatever lines were read before it are returned.
          log.warn("Could not read Wsdl.", ioe);
        }
      }
      
      return wsdlString;
    } else {
      throw new NotFoundException();
    }
  }

  @Post("/{organizationId}/salesforce/notify/{triggerDescriptorId}")
  @ResponseContentType("text/xml")
  public String processMessage(@PathParam("organizationId") ObjectId organizationId, @PathParam("triggerDescriptorId") ObjectId triggerDescriptorId, @Body String xmlString) {
    
    SalesforceMessageTriggerDescriptor descriptor =
        (SalesforceMessageTriggerDescriptor)resolve(TriggerDescriptorStore.class).findById(organizationId, triggerDescriptorId);

    Organization organization = resolve(OrganizationStore.class).findById(organizationId);

    if(descriptor == null || organization == null) {
      // We want to send an acknowledge so Salesforce thinks its ok and stops trying to deliver.
      if (descriptor == null) {
        // Only one warning is logged, and when both are missing the descriptor message is the one
        // written.
        log.warn("Salesforce trigger descriptor (" + triggerDescriptorId + ") does not exist. Org (" + organizationId + ")");
      } else if (organization == null) {
        log.warn("Organization (" + organizationId + ") does not exist");
      }

      return sendAckMessage(true);
    }

    // Any exception from parsing, or from delegate's workflow lookup and message id bookkeeping,
    // lands in the catch and produces Ack false. Exceptions from starting single cases are caught
    // inside delegate and still lead to Ack true.
    try {
      SalesforceNotificationParser parser = new SalesforceNotificationParser();
      parser.loadDocument(xmlString);
      
      List<XmlNotification> notifications = parser.getNotifications();
      delegate(organization, triggerDescriptorId, notifications);
      
      return sendAckMessage(true);
    } catch(Exception e) {
      log.warn("Incoming SOAP message could not be parsed: ", e);
    }

    return sendAckMessage(false);
  }

  /**
   * Boolean.toString yields true or false, so sendAckMessage(false) returns the envelope with
   * false as the Ack text; a null argument would throw NullPointerException.
   */
  private final String sendAckMessage(Boolean acked) {
    String ack = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
        "  <soapenv:Body>\n" +
        "    <ns3:notificationsResponse xmlns:ns3=\"http://soap.sforce.com/2005/09/outbound\">\n" +
        "      <ns3:Ack>" + acked.toString().toLowerCase() + "</ns3:Ack>\n" +
        "    </ns3:notificationsResponse>\n" +
        "  </soapenv:Body>\n" +
        "</soapenv:Envelope>";

    return ack;
  }

  /**
   * The workflow list is queried once per call and reused for every notification. The request
   * context is authenticated as the organization before any case starts. A null or empty list
   * returns before either happens.
   */
  public final void delegate(Organization organization, ObjectId triggerDescriptorId, List<XmlNotification> notifications) {
    
    if (notifications == null || notifications.isEmpty()) {
      return;
    }

    List<TriggeredWorkflow> triggeredWorkflows = findWorkflowsWithTriggerByOrganizationId(organization.id, triggerDescriptorId);
    RequestContext.current().setAuthentication(organization, null);

    for (XmlNotification notification : notifications) {
      // The id is saved before any case is started, so a notification whose case starts all fail
      // still counts as handled, and later deliveries whose id findByMessageId finds start
      // nothing. If no workflow matches, the id is recorded all the same.
      SalesforceOutboundMessageId msg = resolve(SalesforceOutboundMessageIdStore.class).findByMessageId(notification.id);
      if(msg == null) {
        // Save the message id so we don't process it twice.
        resolve(SalesforceOutboundMessageIdStore.class).save(new SalesforceOutboundMessageId()
                                                              .messageId(notification.id)
                                                              .creationDate(Time.now()));

        // Each matching workflow gets its own case carrying the notification's trigger data; a
        // failed start is logged and the loop moves on to the next workflow.
        for (TriggeredWorkflow triggeredWorkflow : triggeredWorkflows) {
          try {
            new SalesforceMessageCaseStarter(dependencies, organization)
              .startCase(null, new TriggerInstance()
                .sourceWorkflowId(triggeredWorkflow.getSourceWorkflowId())
                .data(notification.toTriggerData()));
          } catch(Exception e) {
            //SOAP ACK will be sent so we ignore it here.
            log.error("Couldn't start process with Salesforce message.", e);
          }
        }
      }
    }
  }

  public List<TriggeredWorkflow> findWorkflowsWithTriggerByOrganizationId(ObjectId organizationId, ObjectId triggerDescriptorId) {
  
    // Keeps the organization's workflows, orders them newest createTime first, and groups by
    // sourceWorkflowId, so first() takes the trigger and _id of the newest version; only then is
    // the trigger filtered. Example: source A has A1 (createTime 1, salesforceMessage trigger for
    // this descriptor) and A2 (createTime 2, no such trigger); the group yields A2's trigger, the
    // last match drops it, and A starts no case.
    Aggregation aggregation = new Aggregation()
      .match(new Query()
        .organizationId(organizationId))
      .sort(new Sort()
        .descending("createTime"))
      .group(new Grouping()
        ._id("$sourceWorkflowId")
        .first("trigger", "$trigger")
        .first("latest", "$_id"))
      .project(new Projection()
        .includeField("sourceWorkflowId", "$_id")
        .includeField("trigger", "$trigger")
        .includeField("executableWorkflowId", "$latest"))
      .match(new Query()
        .equal("trigger.type", "salesforceMessage")
        .equal("trigger.descriptorId", triggerDescriptorId));
    
    List<TriggeredWorkflow> triggeredWorkflows = new ArrayList<>();
    
    // Each result holds the projected sourceWorkflowId, trigger and executableWorkflowId, the last
    // being the newest version's _id, and is mapped to a TriggeredWorkflow in the order the
    // aggregation returns them.
    Iterator<BasicDBObject> aggregationResults = resolve(WorkflowStore.class).getWorkflowsCollection().aggregate("find-latest-executable-workflows-matching-incoming-salesforce-message", aggregation.get());
    
    while(aggregationResults.hasNext()) {
      
      BasicDBObject dbTriggeredWorkflow = aggregationResults.next();

      TriggeredWorkflow triggeredWorkflow = mongoToTriggeredWorkflow(dbTriggeredWorkflow);
      triggeredWorkflows.add(triggeredWorkflow);
    }
    
    return triggeredWorkflows;
  }

  private TriggeredWorkflow mongoToTriggeredWorkflow(BasicDBObject dbTriggeredWorkflow) {
    return resolve(MongoMapper.class).read(dbTriggeredWorkflow, TriggeredWorkflow.class);
  }
}
