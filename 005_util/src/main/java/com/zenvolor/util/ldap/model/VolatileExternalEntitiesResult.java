/*
 * Pairs one page of external entities with the total number available, so a caller can show the
 * page and also work out how many pages exist.
 */
package com.zenvolor.util.ldap.model;

import java.util.List;

/**
 * A page of requested {@link VolatileExternalEntity}s together with the total
 * number of available entities.
 */
public class VolatileExternalEntitiesResult {

    private final List<? extends VolatileExternalEntity> requestedEntities;
    /**
     * Counts all available entities, not only those in requestedEntities: a page of 10 taken from
     * 57 entities still reports 57.
     */
    private final int totalNrOfEntities;

    public VolatileExternalEntitiesResult(
            List<? extends VolatileExternalEntity> requestedEntities, int totalNrOfEntities) {
        this.requestedEntities = requestedEntities;
        this.totalNrOfEntities = totalNrOfEntities;
    }

    public List<? extends VolatileExternalEntity> getRequestedEntities() {
        return this.requestedEntities;
    }

    public int getTotalNrOfEntities() {
        return this.totalNrOfEntities;
    }
}
