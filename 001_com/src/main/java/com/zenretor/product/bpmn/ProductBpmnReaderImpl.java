/*
 * A BPMN reader that maps element types onto product activity classes and turns lanes into role
 * variables. The type mapping sends manual and receive tasks to the user task mapping, sends call
 * activities and embedded subprocesses to ProductSubProcess and none tasks to UserTask, and
 * records an error parse issue for other unmapped elements. Lane reading makes each leaf lane a
 * variable of UserIdType and records in activityRoles which lane each flowNodeRef belongs to. Each
 * referenced UserTask then gets the lane id as its assignee expression.
 */
package com.zenretor.product.bpmn;

import com.zenretor.product.activities.ProductSubProcess;
import com.zenretor.product.activities.UserTask;
import com.zenretor.product.types.UserIdType;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.activities.EmbeddedSubprocess;
import com.zenretor.workflow.api.activities.NoneTask;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.ParseIssue;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.bpmn.BpmnMappings;
import com.zenretor.workflow.impl.bpmn.BpmnReaderImpl;
import com.zenretor.workflow.impl.bpmn.BpmnTypeMapping;
import com.zenretor.workflow.impl.json.JsonStreamMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class ProductBpmnReaderImpl extends BpmnReaderImpl {

  /**
   * Local BPMN names with no mapping of their own that are still read as user tasks.
   */
  private static final Set<String> USER_TASK_ELEMENTS = new HashSet<>(Arrays.asList(new String[] {"manualTask", "receiveTask"}));
  
  private static final Set<String> SUBPROCESS_ELEMENTS = new HashSet<>(Arrays.asList(new String[] {"callActivity"}));
  
  /**
   * Maps activity id to the id of the leaf lane that lists it; if two lanes list the same
   * activity, the later one wins. It is filled during lane reading and kept on the instance.
   */
  private Map<String, String> activityRoles = new HashMap<>();

  public ProductBpmnReaderImpl(BpmnMappings bpmnMappings, JsonStreamMapper jsonStreamMapper) {
    super(bpmnMappings, jsonStreamMapper);
  }

  @Override
  protected BpmnTypeMapping getBpmnTypeMapping() {
    BpmnTypeMapping mapping = bpmnMappings.getBpmnTypeMapping(currentXml, this);
    if (mapping==null) {
      
      // manual and receive tasks are read as user tasks
      if (USER_TASK_ELEMENTS.contains(currentXml.getLocalBPMNName())) {
        return bpmnMappings.getBpmnTypeMapping("userTask");
      }
      
      // call activities are read as product subprocesses
      if (SUBPROCESS_ELEMENTS.contains(currentXml.getLocalBPMNName())) {
        BpmnTypeMapping subProcess = bpmnMappings.getBpmnTypeMapping("subProcess");
        // Changes the type on the mapping object returned for "subProcess" before handing it back.
        subProcess.type = ProductSubProcess.class;
        return subProcess;
      }
      
      String localBPMNName = currentXml.getLocalBPMNName();
      // The error issue is recorded and the method then returns null, because mapping is still
      // null here.
      issues.add(createParseIssue(localBPMNName));
    } else {
      if (NoneTask.class.equals(mapping.type)) {
        mapping.type = UserTask.class;
      } else if (EmbeddedSubprocess.class.equals(mapping.type)) {
        mapping.type = ProductSubProcess.class;
      }
    }
    return mapping;
  }

  private ParseIssue createParseIssue(String localBPMNName) {
    // The element's local name fills the message placeholder and is also passed as the issue's
    // argument.
    String translatedMessages = I18nUtil.i18n("Zenvolor Workflow does not support ''{0}'' BPMN elements.", localBPMNName);
    return new ParseIssue(ParseIssue.IssueType.error, translatedMessages, new String[]{ localBPMNName });
  }

  @Override
  protected void readLanes(AbstractWorkflow workflow) {
    // Creates the variables list if absent so the lane roles can be appended.
    if (workflow.getVariables()==null) {
      workflow.setVariables(new ArrayList<Variable>());
    }
    for (XmlElement laneSet: readElementsBpmn("laneSet")) {
      startElement(laneSet);
        List<Variable> nestedRoles = readNestedLanes();
        workflow.getVariables().addAll(nestedRoles);
      endElement();
    }
    
    // Assignment runs only after all lane sets are read, so every flowNodeRef is known. Ids that
    // do not resolve, or resolve to activities that are not UserTask, are ignored.
    for (String activityId: activityRoles.keySet()) {
      Activity activity = workflow.findActivity(activityId);
      if (activity!=null && UserTask.class.isAssignableFrom(activity.getClass())) {
        ((UserTask)activity).assigneeExpression(activityRoles.get(activityId));
      }
    }
  }

  /**
   * A lane becomes a role only if its child lane sets yield no roles; otherwise only its leaf
   * descendants count. Example: lane A holding lanes B and C gives roles B and C, not A, and A's
   * own flowNodeRefs are not read.
   */
  private List<Variable> readNestedLanes() {
    List<Variable> roles = new ArrayList<>();
    for (XmlElement lane : readElementsBpmn("lane")) {
      startElement(lane);
        List<Variable> nestedRoles = new ArrayList<>();
        for (XmlElement childLaneSet : readElementsBpmn("childLaneSet")) {
          startElement(childLaneSet);
            nestedRoles.addAll(readNestedLanes());
          endElement();
        }
        if (nestedRoles.isEmpty()) {
          String roleId = readStringAttributeBpmn("id");
          Variable role = new Variable().id(roleId).type(UserIdType.INSTANCE);
          role.setName(readStringAttributeBpmn("name"));
          roles.add(role);
          readFlowNodeRefs(roleId);
        } else {
          roles.addAll(nestedRoles);
        }
      endElement();
    }
    return roles;
  }

  /**
   * Reads successive flowNodeRef texts until readTextBpmn returns null, mapping each activity id
   * to this lane's id.
   */
  private void readFlowNodeRefs(String roleId) {
    while (true) {
      String activityId = readTextBpmn("flowNodeRef");
      if (activityId==null) break;
      activityRoles.put(activityId, roleId);
    }
  }
}
