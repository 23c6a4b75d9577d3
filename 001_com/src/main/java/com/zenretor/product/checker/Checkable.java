package com.zenretor.product.checker;

/**
 * Implemented by triggers and activities that can validate themselves against workflow data.
 */
public interface Checkable {

  /**
   * A class must test itself within the context if is referenced data (e.g. to BPM data), if the parametrisation is correct and
   * if something is missing.
   * The check is for a given workflow (eventually restored).
   * Optionally a bpmnId can be set.
   */
  void checkReferences(WorkflowReferenceContext context);

  /**
   * If the referenced data exist, does the class apply to the data the right way. E.g. does it send message to a simple group etc.
   */
  void checkSanity(WorkflowSanityContext context);

}
