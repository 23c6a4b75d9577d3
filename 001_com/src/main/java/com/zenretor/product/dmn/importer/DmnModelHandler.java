/*
 * Imports DMN decision models into workflow editor activities and maps DMN item definitions onto
 * workflow data types. initializeDmnActivities finds every DMN rule task, including those nested
 * in other activities, stores the selected model as JSON on the task, and saves type descriptors
 * for complex inputs and outputs. createInputDescriptors and createOutputDescriptors parse that
 * stored JSON again and resolve complex item definitions by looking up those saved descriptors, so
 * they depend on the import having run first. deleteCustomTypes reuses the descriptor builders to
 * collect custom type ids, including nested ones, and deletes them in one call. brew must run
 * before any other method, because it sets both collaborators.
 */
package com.zenretor.product.dmn.importer;

import com.zenretor.controllers.model.DmnBpmnImportWrapper;
import com.zenretor.model.Organization;
import com.zenretor.product.activities.DmnRuleTask;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.types.CustomType;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.types.BooleanType;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.api.types.ChoiceType;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenvolor.dmn.DmnComplexRelation;
import com.zenvolor.dmn.DmnDecisionRequirementsGraph;
import com.zenvolor.dmn.DmnInputData;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnNumberUnit;
import com.zenvolor.util.json.JacksonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmnModelHandler implements Brewable {

  private static final Logger log = LoggerFactory.getLogger(DmnModelHandler.class);

  /**
   * Set by brew and used to turn the imported model graph object into the JSON text that is stored
   * on the task.
   */
  protected JsonStreamMapper streamMapper;

  /**
   * Set by brew; custom type descriptors are saved, found and deleted through this store, always
   * scoped by the organization id.
   */
  private TypeDescriptorStore typeDescriptorStore;

  @Override
  public void brew(Brewery brewery) {
    // Both collaborators come from the brewery, so this object is unusable until the configuration
    // has brewed it.
    streamMapper = brewery.get(JsonStreamMapper.class);
    typeDescriptorStore = brewery.get(TypeDescriptorStore.class);
  }

  /**
   * For each rule task, the model is taken from the import wrapper under the task's id,
   * serialized, parsed back into a graph, and used both to configure the task and to create the
   * types its inputs and output need.
   */
  public void initializeDmnActivities(Organization organization, DmnBpmnImportWrapper dmnBpmnImportWrapper, EditorWorkflow editorWorkflow) {

    // find DMN activities in editor workflow
    for (DmnRuleTask dmnRuleTask : findDmnRuleTasks(editorWorkflow.getActivities())) {

      // initialize DMN activity field
      if (dmnBpmnImportWrapper.getDmnModels() == null) {
        log.debug("No DMN model found, skipping DMN import part");
        continue;
      }
      DmnBpmnImportWrapper.DmnModelWrapper dmnActivityModel = dmnBpmnImportWrapper.getDmnModels().get(dmnRuleTask.getId());
      // The same JSON string is parsed here and stored on the task, so later descriptor creation
      // parses exactly the text that was imported.
      String dmnActivityModelGraph = streamMapper.write(dmnActivityModel.dmnModelGraph);

      DmnDecisionRequirementsGraph dmnActivityGraph = fetchDmnDecisionRequirementsGraph(dmnActivityModelGraph);

      String diagramId = dmnActivityGraph.getRootDiagramModelId();
      // Only the root diagram is searched for the selected decision; a missing decision aborts the
      // import with a bad request.
      DmnDecision dmnDecision = dmnActivityGraph.getRootDiagram().getDecisionById(dmnActivityModel.selectedDecision);
      BadRequestException.checkTrue(dmnDecision != null, "No DMN decision found in root diagram");

      dmnRuleTask
          .diagramId(diagramId)
          .decisionId(dmnDecision.getId())
          .jsonModel(dmnActivityModelGraph);

      // create custom types for the inputs of the DMN activity
      for (DmnInputData inputData : dmnDecision.gatherRequiredInputData()) {
        // Calls with non-complex definitions save nothing and their returned type is ignored;
        // complex ones save a descriptor so later lookups by external type succeed.
        DmnItemDefinition itemDefinition = inputData.getRequirementItemDefinition();
        createCustomType(organization, itemDefinition);
      }

      // create custom type for the output of the DMN activity
      DmnItemDefinition itemDefinition = dmnDecision.getRequirementItemDefinition();
      DataType dataType = createCustomType(organization, itemDefinition);

      // The output type created above is compared with the type of the existing output variable.
      renameOldOutputVariable(editorWorkflow, dmnRuleTask, dataType);
    }
  }

  /**
   * Only the first entry of the outputs map, in its iteration order, is checked; its value is
   * looked up as a workflow variable, and a type mismatch appends the localized word for
   * deprecated in brackets, so "Result" becomes "Result (<translation>)".
   */
  private void renameOldOutputVariable(EditorWorkflow editorWorkflow, DmnRuleTask dmnRuleTask, DataType dataType) {
    if (dmnRuleTask.getOutputs() == null || dmnRuleTask.getOutputs().isEmpty()) {
      return;
    }
    List<String> outputKeys = new ArrayList<String>(dmnRuleTask.getOutputs().keySet());
    String outputKey = dmnRuleTask.getOutputs().get(outputKeys.get(0));
    Variable variable = editorWorkflow.findVariable(outputKey);
    if (variable != null && !variable.getType().equals(dataType)) {
      // DMN output variable and type differs but keep old output variable
      variable.name(String.format("%s (%s)", variable.getName(), I18nUtil.i18n("deprecated")));
    }
  }

  /**
   * Recurses depth-first into nested activity lists; a DMN rule task's own children are not
   * searched, and a null list yields an empty result.
   */
  private List<DmnRuleTask> findDmnRuleTasks(List<Activity> activities) {
    List<DmnRuleTask> dmnRuleTasks = new ArrayList<>();
    if (activities != null) {
      for (Activity activity : activities) {
        if (activity instanceof DmnRuleTask) {
          dmnRuleTasks.add((DmnRuleTask) activity);
        } else if (activity.getActivities() != null) {
          // search nested activities of sub processes as well
          dmnRuleTasks.addAll(findDmnRuleTasks(activity.getActivities()));
        }
      }
    }
    return dmnRuleTasks;
  }

  /**
   * Complex definitions become a new descriptor with key "custom" and the item definition id as
   * external type; field types are created recursively first, so nested complex types are saved
   * before their parent. Every call with a complex definition saves a fresh descriptor with a new
   * ObjectId.
   */
  protected DataType createCustomType(Organization organization, DmnItemDefinition itemDefinition) {
    if (itemDefinition.getDataType() == LiteralDataType.COMPLEX) {
      // create new custom type
      TypeDescriptor typeDescriptor = new TypeDescriptor()
          .id(new ObjectId())
          .organizationId(organization.getId())
          .key("custom")
          .externalType(itemDefinition.getId())
          .name(cleanWhiteSpace(itemDefinition.getUniqueName()));

      // Each relation becomes one descriptor field keyed by the relation id and titled by the
      // relation title.
      List<DmnComplexRelation> relations = itemDefinition.asComplexDefinition().getRelations();
      if (relations != null) {
        for (DmnComplexRelation dmnRelation : relations) {
          DmnItemDefinition fieldItemDefinition = dmnRelation.getItemDefinition();
          DataType workflowFieldDataType = createCustomType(organization, fieldItemDefinition);
          typeDescriptor.field(new TypeDescriptorField()
              .key(dmnRelation.getRelationId())
              .name(dmnRelation.getTitle())
              .type(workflowFieldDataType));
        }
      }

      // Saved only after all fields are attached, so the stored descriptor is complete.
      typeDescriptorStore.save(typeDescriptor);
      DataType customType = new CustomType().id(typeDescriptor.getId());
      // A list definition wraps the reference, giving a list of the custom type rather than the
      // type itself.
      return itemDefinition.isList() ? new ListType(customType) : customType;
    } else {
      return getWorkflowDataType(organization, itemDefinition);
    }
  }

  private DataType getWorkflowDataType(Organization organization, DmnItemDefinition itemDefinition) {
    DataType nonListType = getWorkflowNonListDataType(organization, itemDefinition);
    // The list flag is applied after the element type is resolved, so a list of numbers becomes a
    // ListType around NumberType.
    return itemDefinition.isList() ? new ListType(nonListType) : nonListType;
  }

  private DataType getWorkflowNonListDataType(Organization organization, DmnItemDefinition itemDefinition) {
    // A number whose unit is currency maps to MoneyType; any other unit maps to NumberType.
    // Unmapped data types yield null, which createInputDescriptors turns into a bad request.
    switch (itemDefinition.getDataType()) {
    case BOOLEAN:
      return BooleanType.INSTANCE;
    case ENUMERATION:
      ChoiceType choiceType = new ChoiceType();
      choiceType.setOptions(itemDefinition.asEnumItemDefinition().getEnumItems().stream()
          .map(item -> new ChoiceOption().id(item.getId()).name(item.getName()))
          .collect(Collectors.toList()));
      return choiceType;
    case STRING:
      return TextType.INSTANCE;
    case NUMBER:
      return DmnNumberUnit.CURRENCY.equals(itemDefinition.asNumberDefinition().getUnit()) ? MoneyType.INSTANCE : NumberType.INSTANCE;
    case DATE:
      return DateType.DATE;
    case TIME:
      return DateType.TIME;
    case DATETIME:
      return DateType.DATETIME;
    case COMPLEX:
      // find existing custom type
      TypeDescriptor typeDescriptor = typeDescriptorStore.findByKeyAndExternalType(organization.getId(), "custom", itemDefinition.getId());
      return new CustomType().id(typeDescriptor.getId());
    default:
      return null;
    }
  }

  /**
   * Builds one descriptor per input data the decision requires; without a stored JSON model the
   * list is empty.
   */
  public List<InputDescriptor> createInputDescriptors(Organization organization, DmnRuleTask activity) {
    ArrayList<InputDescriptor> descriptors = new ArrayList<>();

    if (activity.getJsonModel() != null) {
      DmnDecisionRequirementsGraph graph = fetchDmnDecisionRequirementsGraph(activity.getJsonModel());
      DmnDecision dmnDecision = graph.getRootDiagram().getDecisionById(activity.getDecisionId());

      for (DmnInputData inputData : dmnDecision.gatherRequiredInputData()) {
        DataType type = getWorkflowDataType(organization, inputData.getRequirementItemDefinition());
        BadRequestException.checkNotNull(type, String.format("DMN type %s not supported", inputData.getRequirementItemDefinition().getDataType().toString()));
        InputDescriptor descriptor = new InputDescriptor();
        descriptor.setType(type);
        // Keys combine diagram and input id, so input "in1" of diagram "d7" gets key "d7/in1".
        descriptor.setKey(dmnDecision.getDiagramId() + "/" + inputData.getId());
        descriptor.setName(inputData.getName());
        descriptors.add(descriptor);
      }
    } else {
      log.debug("No DMN model found, returning empty list of descriptors");
    }

    return descriptors;
  }

  /**
   * At most one descriptor is produced: the decision's own result, keyed by the decision id and
   * typed from its item definition.
   */
  public List<OutputDescriptor> createOutputDescriptors(Organization organization, DmnRuleTask activity) {
    ArrayList<OutputDescriptor> descriptors = new ArrayList<>();

    if (activity.getJsonModel() != null) {
      DmnDecisionRequirementsGraph graph = fetchDmnDecisionRequirementsGraph(activity.getJsonModel());
      DmnDecision dmnDecision = graph.getRootDiagram().getDecisionById(activity.getDecisionId());

      DmnItemDefinition dmnItemDefinition = dmnDecision.getRequirementItemDefinition();
      DataType type = getWorkflowDataType(organization, dmnItemDefinition);

      OutputDescriptor descriptor = new OutputDescriptor();
      descriptor.setType(type);
      descriptor.setKey(dmnDecision.getId());
      descriptor.setName(dmnDecision.getName());
      descriptors.add(descriptor);
    } else {
      log.debug("No DMN model found, returning empty list of descriptors");
    }

    return descriptors;
  }

  /**
   * Collapses each run of whitespace, including tabs and line breaks, into one space without
   * trimming, so "Loan\n\tData" becomes "Loan Data".
   */
  private static String cleanWhiteSpace(String name) {
    return name.replaceAll("(\\s)+", " ");
  }

  /**
   * Ids are gathered by rebuilding input and output descriptors from each task's stored JSON, so
   * complex types are found through the same store lookups the descriptors use; the ids are then
   * removed in a single delete.
   */
  public void deleteCustomTypes(Organization organization, EditorWorkflow editorWorkflow) {
    List<ObjectId> customTypeIds = new ArrayList<>();
    for (DmnRuleTask ruleTask : findDmnRuleTasks(editorWorkflow.getActivities())) {
      List<InputDescriptor> inputDescriptors = createInputDescriptors(organization, ruleTask);
      for (InputDescriptor inputDescriptor : inputDescriptors) {
        collectCustomTypeIds(organization, customTypeIds, inputDescriptor.getType());
      }
      List<OutputDescriptor> outputDescriptors = createOutputDescriptors(organization, ruleTask);
      for (OutputDescriptor outputDescriptor : outputDescriptors) {
        collectCustomTypeIds(organization, customTypeIds, outputDescriptor.getType());
      }
    }
    typeDescriptorStore.deleteById(organization.getId(), customTypeIds);
  }

  private void collectCustomTypeIds(Organization organization, List<ObjectId> customTypeIds, DataType dataType) {
    // Only CustomType values are followed; other types add nothing to the list.
    if (dataType instanceof CustomType) {
      CustomType customType = (CustomType) dataType;
      ObjectId typeDescriptorId = customType.getId();
      if (typeDescriptorId != null) {
        customTypeIds.add(typeDescriptorId);
      }
      // The descriptor's field types are walked recursively, so ids of nested custom types are
      // collected too; the same id can be added more than once if reached twice.
      TypeDescriptor typeDescriptor = typeDescriptorStore.findById(organization.getId(), typeDescriptorId);
      if (typeDescriptor != null && typeDescriptor.getFields() != null) {
        for (TypeDescriptorField field : typeDescriptor.getFields()) {
          collectCustomTypeIds(organization, customTypeIds, field.getType());
        }
      }
    }
  }

  /**
   * Both the import and the descriptor builders parse JSON through this one method.
   */
  protected DmnDecisionRequirementsGraph fetchDmnDecisionRequirementsGraph(String dmnActivityModelGraph) {
    return JacksonUtil.fromString(dmnActivityModelGraph, DmnDecisionRequirementsGraph.class);
  }

}
