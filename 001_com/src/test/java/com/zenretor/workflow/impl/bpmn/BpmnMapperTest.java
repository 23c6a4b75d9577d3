package com.zenretor.workflow.impl.bpmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.workflow.api.activities.ExclusiveGateway;
import com.zenretor.workflow.api.activities.NoneTask;
import com.zenretor.workflow.api.activities.ParallelGateway;
import com.zenretor.workflow.api.condition.Equals;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.json.JsonStreamMapper;

import org.junit.jupiter.api.Test;

/**
 * A workflow with a task, an exclusive gateway with a condition on one of its transitions, a
 * parallel gateway and a variable is written as schema-valid BPMN, read back to the same model
 * and written again to the same XML.
 */
class BpmnMapperTest {

  @Test
  void writesAndReadsBackAWorkflow() {
    Equals approved = new Equals();
    approved.setLeft(new Binding<>().expression("decision"));
    approved.setRight(new Binding<String>().value("yes"));
    AbstractWorkflow workflow = new AbstractWorkflow().id(new WorkflowId("approval")).name("Approval")
      .variable(new Variable().id("decision").name("Decision").type(new TextType()))
      .activity(new NoneTask().id("review").name("Review").transitionToNext())
      .activity(new ExclusiveGateway().id("check").transitionWithConditionTo(approved, "done").transitionTo("review"))
      .activity(new NoneTask().id("done").name("Done"))
      .activity(new ParallelGateway().id("both"));

    BpmnMapper bpmnMapper = new BpmnMapper(new JsonStreamMapper());
    String bpmn = bpmnMapper.writeToString(workflow);
    Bpmn.validate(bpmn);
    BpmnReaderImpl bpmnReader = bpmnMapper.createBpmnReaderImpl();
    AbstractWorkflow read = bpmnMapper.readFromString(bpmn, bpmnReader);

    assertTrue(bpmnReader.issues.isEmpty(), bpmnReader.issues::toString);
    assertEquals("Approval", read.getName());
    assertEquals(NoneTask.class, read.findActivity("review").getClass());
    assertEquals(ExclusiveGateway.class, read.findActivity("check").getClass());
    assertEquals(ParallelGateway.class, read.findActivity("both").getClass());
    Transition conditional = read.getTransitions().get(1);
    assertEquals("check", conditional.getFromId());
    assertEquals("done", conditional.getToId());
    Equals condition = (Equals) conditional.getCondition();
    assertEquals("decision", condition.getLeft().getExpression());
    assertEquals("yes", condition.getRight().getValue());
    Variable variable = read.findVariable("decision");
    assertEquals("Decision", variable.getName());
    assertEquals(TextType.class, variable.getType().getClass());
    assertNull(read.getProperties());
    assertEquals(bpmn, bpmnMapper.writeToString(read));
  }
}
