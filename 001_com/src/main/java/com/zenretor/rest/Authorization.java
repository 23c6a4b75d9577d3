package com.zenretor.rest;

/**
 * Role named by a Secured annotation; AuthorizationHandler.buildAuthorizationHandler maps each
 * value to a shared handler.
 */
public enum Authorization {

    /** Request is triggered by an action of a logged in user within a session. */
    USER,

    /** Request is triggered by an action of an organization admin. */
    ORGANIZATION_ADMIN,

    /** Request is triggered by an action of the application admin */
    SYS_ADMIN,

    /** Request is triggered by an automated action of a javascript service */
    SCRIPT,
}
