package com.zenretor.rest;

/**
 * Return type of handler methods that answer with a page: the response is text/html and its body
 * is the toString() of the result.
 */
public interface Html {
}
