/*
 * Describes a stored trigger for Zenvolor messages. It reports the Zenvolor service key, the
 * trigger type "zenvolorMessage" and the feature "Trigger.ZenvolorMessage". It carries a list of
 * output descriptors that can be set whole or built up one at a time through chaining methods. It
 * declares no inputs, and isValid accepts every instance.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.product.triggers.TriggerDescriptor;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serialized under the type name "zenvolorMessageDescriptor"; renaming it breaks reading stored
 * descriptors of this type.
 */
@TypeName("zenvolorMessageDescriptor")
public class ZenvolorMessageTriggerDescriptor extends TriggerDescriptor {

    private static final Logger LOG = LoggerFactory.getLogger(ZenvolorMessageTriggerDescriptor.class);

    /**
     * The three key values equal the autoBindKey names of hidden inputs of the changeState action
     * declared in ZenvolorService.
     */
    public static final String ZENVOLOR_RESOURCE_TYPE = "zenvolorResourceType";
    public static final String ZENVOLOR_RESOURCE_ID = "zenvolorResourceId";
    public static final String ZENVOLOR_REVISION_ID = "zenvolorRevisionId";

    protected List<OutputDescriptor> outputDescriptors;

    @Override
    public List<OutputDescriptor> getOutputDescriptors() {
        return outputDescriptors;
    }

    public void setOutputDescriptors(List<OutputDescriptor> outputDescriptors) {
        this.outputDescriptors = outputDescriptors;
    }

    public ZenvolorMessageTriggerDescriptor outputDescriptors(List<OutputDescriptor> outputDescriptors) {
        this.outputDescriptors = outputDescriptors;
        return this;
    }

    /**
     * Creates the list on first use, so a descriptor that has no outputs yet can still be
     * extended; two calls on a fresh descriptor yield a two-element ArrayList in call order, and
     * this is returned for chaining.
     */
    public ZenvolorMessageTriggerDescriptor outputDescriptor(OutputDescriptor outputDescriptor) {
        if (outputDescriptors == null) {
            outputDescriptors = new ArrayList<>();
        }
        outputDescriptors.add(outputDescriptor);
        return this;
    }

    @Override
    public String getFeature() {
        return "Trigger.ZenvolorMessage";
    }

    @Override
    public String getServiceKey() {
        return ZenvolorService.SERVICE_KEY;
    }

    @Override
    public String getTriggerType() {
        return "zenvolorMessage";
    }

    /**
     * Every stored message descriptor counts as valid, so ZenvolorService lists all of them as
     * triggers.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Collection<InputDescriptor> getInputDescriptors() {
        // Returns null rather than an empty collection, so callers that iterate inputs must check
        // for null.
        return null;
    }
}
