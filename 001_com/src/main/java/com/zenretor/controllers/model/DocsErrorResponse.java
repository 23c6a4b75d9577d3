/*
 * Field-less type used as the element type of DocsOperation's error response list.
 */
package com.zenretor.controllers.model;

public class DocsErrorResponse {
}
