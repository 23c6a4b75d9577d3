/*
 * System-category event holding a base URL and a mode, with the build date and version added when
 * an About object is supplied.
 */
package com.zenretor.model.admin;

import com.zenretor.controllers.model.About;
import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.api.json.TypeName;

import org.joda.time.LocalDateTime;

@TypeName("zenretorStopped")
public class ZenretorStoppedEvent extends AdminEvent {

    /**
     * The fields and setters match the started event, so both events carry the same data.
     */
    public String baseUrl;
    public LocalDateTime buildDate;
    public String mode;
    public String version;

    public ZenretorStoppedEvent baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public ZenretorStoppedEvent buildDate(LocalDateTime buildDate) {
        this.buildDate = buildDate;
        return this;
    }

    public ZenretorStoppedEvent mode(String mode) {
        this.mode = mode;
        return this;
    }

    public ZenretorStoppedEvent version(String version) {
        this.version = version;
        return this;
    }

    public static ZenretorStoppedEvent create(String baseUrl, String mode, About about) {
        ZenretorStoppedEvent event = new ZenretorStoppedEvent();
        // All ids are null, so the event belongs to no organization, user or actor.
        AdminEvent.initialize(event, CATEGORY_SYSTEM, null, null, null);
        event
                .baseUrl(baseUrl)
                .mode(mode);
        // A null about leaves buildDate and version null. Otherwise the build date string is
        // parsed as an ISO date-time.
        if (about != null) {
            event.buildDate(TimeUtil.parseISODateTime(about.buildDate)).version(about.version);
        }
        return event;
    }
}
