/*
 * Builds an executable engine from every decision in every diagram of a DMN decision requirements
 * graph, then answers simulation, evaluation and batch requests against it. The constructor
 * translates each decision (multi-instance, link, decision table or FEEL literal expression) and
 * uses the two inner visitor classes to turn model expressions into engine expressions. Each
 * public entry point stores its request and the partial-evaluation flag in fields, then builds a
 * Session. The Session first binds every required input to a default, then binds the values the
 * request supplies, and finally evaluates the requested decision. The results and all traces are
 * then converted from null objects back to null values, and lookup and evaluation errors become
 * error responses. The private helpers read the request and flag fields, so these fields must be
 * set before a session is created. The type cache in idToType is filled lazily and kept across
 * calls.
 */
package com.zenvolor.bdm.simulation;

import com.zenvolor.bdm.simulation.exchange.BdmAbstractRequest;
import com.zenvolor.bdm.simulation.exchange.BdmBatchEvaluationRequest;
import com.zenvolor.bdm.simulation.exchange.BdmBatchEvaluationResponse;
import com.zenvolor.bdm.simulation.exchange.BdmEvaluationRequest;
import com.zenvolor.bdm.simulation.exchange.BdmSimulationRequest;
import com.zenvolor.bdm.simulation.exchange.BdmSimulationResponse;
import com.zenvolor.dmn.DmnAnnotationDefinition;
import com.zenvolor.dmn.DmnDecisionRequirementsGraph;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.DmnInputData;
import com.zenvolor.dmn.DmnOutputClause;
import com.zenvolor.dmn.DmnRequirement;
import com.zenvolor.dmn.DmnRule;
import com.zenvolor.dmn.data.DmnInput;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnHierarchy;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.type.DmnListType;
import com.zenvolor.dmn.data.type.DmnType;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.dmn.decision.DmnLinkDecision;
import com.zenvolor.dmn.decision.DmnMultiInstanceDecision;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.decision.logic.DmnLiteralExpression;
import com.zenvolor.dmn.expr.DmnAnnotationExpression;
import com.zenvolor.dmn.expr.DmnAnyExpression;
import com.zenvolor.dmn.expr.DmnArithmeticExpression;
import com.zenvolor.dmn.expr.DmnArithmeticNegationExpression;
import com.zenvolor.dmn.expr.DmnComparisonExpression;
import com.zenvolor.dmn.expr.DmnDataAcceptanceExpression;
import com.zenvolor.dmn.expr.DmnDisjunctionExpression;
import com.zenvolor.dmn.expr.DmnFunctionCallExpression;
import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnListExpression;
import com.zenvolor.dmn.expr.DmnLogicalExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.DmnUnaryComparisonExpression;
import com.zenvolor.dmn.expr.DmnUnaryTestFunctionCallExpression;
import com.zenvolor.dmn.expr.ExpressionVisitor;
import com.zenvolor.dmn.expr.reference.DmnEnumerationExpression;
import com.zenvolor.dmn.expr.reference.DmnHierarchyExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnNumberItemDefinition;
import com.zenvolor.dmn.run.AttributeMissingException;
import com.zenvolor.dmn.run.Decision;
import com.zenvolor.dmn.run.DecisionTrace;
import com.zenvolor.dmn.run.Engine;
import com.zenvolor.dmn.run.EvaluationException;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.IdAndName;
import com.zenvolor.dmn.run.LinkDecision;
import com.zenvolor.dmn.run.LiteralExpressionDecision;
import com.zenvolor.dmn.run.NameBindingException;
import com.zenvolor.dmn.run.Session;
import com.zenvolor.dmn.run.dt.DecisionTableTrace;
import com.zenvolor.dmn.run.dt.DmnDecisionTable.HitPolicy;
import com.zenvolor.dmn.run.expr.AnnotationExpression;
import com.zenvolor.dmn.run.expr.ArithmeticExpression;
import com.zenvolor.dmn.run.expr.ArithmeticNegationExpression;
import com.zenvolor.dmn.run.expr.BooleanLiteralExpression;
import com.zenvolor.dmn.run.expr.ComparisonExpression;
import com.zenvolor.dmn.run.expr.ComparisonOperator;
import com.zenvolor.dmn.run.expr.DateTimeExpression;
import com.zenvolor.dmn.run.expr.EndpointExpression;
import com.zenvolor.dmn.run.expr.EnumMatchExpression;
import com.zenvolor.dmn.run.expr.ExpressionList;
import com.zenvolor.dmn.run.expr.FunctionCallExpression;
import com.zenvolor.dmn.run.expr.HierarchyMatchExpression;
import com.zenvolor.dmn.run.expr.IntervalExpression;
import com.zenvolor.dmn.run.expr.IsNullExpression;
import com.zenvolor.dmn.run.expr.IsValidExpression;
import com.zenvolor.dmn.run.expr.IsValidNumberExpression;
import com.zenvolor.dmn.run.expr.ListExpression;
import com.zenvolor.dmn.run.expr.LogicalExpression;
import com.zenvolor.dmn.run.expr.NotExpression;
import com.zenvolor.dmn.run.expr.NullLiteralExpression;
import com.zenvolor.dmn.run.expr.NumberExpression;
import com.zenvolor.dmn.run.expr.QualifiedNameExpression;
import com.zenvolor.dmn.run.expr.SimplePositiveUnaryTestExpression;
import com.zenvolor.dmn.run.expr.StringLiteralExpression;
import com.zenvolor.dmn.run.expr.UnaryComparisonExpression;
import com.zenvolor.dmn.run.expr.UnaryTestFunctionCallExpression;
import com.zenvolor.dmn.run.expr.WildCardExpression;
import com.zenvolor.dmn.run.mid.MultiInstanceDecision;
import com.zenvolor.dmn.run.mid.MultiInstanceDecision.Aggregation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BdmSimulationService {

	/**
	 * Shared instance made through the private empty constructor, so its graph and engine stay
	 * null. Every entry point dereferences graph or engine on the first lookup, so this instance
	 * can only be compared against, not used to evaluate anything.
	 */
	public static final BdmSimulationService INVALID_CACHE_RESULT = new BdmSimulationService();

	/**
	 * Suffix of the InvalidDataException message that findHitPolicy throws for hit policies it
	 * cannot map.
	 */
	private static final String NOT_YET_SUPPORTED = "not yet supported";
	
	/**
	 * Source of every diagram, decision and requirement lookup. Only the public constructor sets
	 * it.
	 */
	private DmnDecisionRequirementsGraph graph;
	
	/**
	 * The request currently being served. Each public entry point overwrites it.
	 * evaluate(Session), the list overload of replaceNullObjectsWithNullValues and
	 * createSessionForInput read its diagram and decision ids from here.
	 */
	private BdmAbstractRequest request;
	
	/**
	 * Cache from a requirement's globally unique key to the type built from its item definition.
	 * It is filled only by findOrCreateTypeForRequirement and never cleared, so a requirement's
	 * type is built at most once per service instance.
	 */
	final Map<IdAndName, DmnType> idToType = new HashMap<>();
	
	/**
	 * Holds the translated form of the whole graph. It is built once in the constructor and shared
	 * by every session that createSessionForInput creates.
	 */
	private Engine engine;
	
	/**
	 * When true, unsupplied inputs are bound to wildcard objects instead of DmnNull, and the
	 * decision is run with partialEval instead of eval. Only simulate can set it to true.
	 */
	private boolean isPartialEval = false;
	
	/**
	 * Only used to build INVALID_CACHE_RESULT, leaving graph and engine unset.
	 */
	private BdmSimulationService() {
		// this constructor is intentionally empty
	}
	
	/**
	 * The graph must be assigned before the engine is built, because the translation walks it. A
	 * decision kind that cannot be translated, a non-FEEL literal expression or an unmapped hit
	 * policy makes construction throw.
	 */
	public BdmSimulationService(DmnDecisionRequirementsGraph graph) {
		this.graph = graph;
		engine = createEngineFromDecisionLogic();
	}
	
	/**
	 * The request and flag are assigned before createSessionForInput, which reads both fields to
	 * choose the decision and the default input bindings.
	 */
	public BdmSimulationResponse simulate(BdmSimulationRequest simulationRequest) {
		request = simulationRequest;
		isPartialEval = simulationRequest.isPartialEval();
		List<DmnInput> inputs = simulationRequest.getInputs();
		Session session = createSessionForInput(inputs);
		return evaluate(session);
	}
	
	/**
	 * Same flow as simulate, but always a full evaluation, whatever an earlier simulate call left
	 * in isPartialEval.
	 */
	public BdmSimulationResponse evaluate(BdmEvaluationRequest simulationRequest) {
		request = simulationRequest;
		isPartialEval = false;
		List<DmnInput> inputs = simulationRequest.getInputs();
		Session session = createSessionForInput(inputs);
		return evaluate(session);
	}

	/**
	 * All items use the diagram and decision ids of the batch request. Each item gets a fresh
	 * session, so one item's inputs never reach another. Responses are appended in item order.
	 * Errors that evaluate(Session) catches become an error response for that item, and the loop
	 * continues.
	 */
	public BdmBatchEvaluationResponse batchEvaluate(BdmBatchEvaluationRequest simulationRequest) {
		request = simulationRequest;
		isPartialEval = false;
		BdmBatchEvaluationResponse response = new BdmBatchEvaluationResponse();
		for (BdmBatchEvaluationRequest.RequestItem singleRequest : simulationRequest.getRequestItems()) {
			Session session = createSessionForInput(singleRequest.inputs);
			BdmSimulationResponse singleResponse = evaluate(session);
			response.addSingleResponse(singleResponse);
		}
		return response;
	}

	/**
	 * Resolves the requested decision in the requested diagram, evaluates it in the session and
	 * shapes the raw values into a response. A decision declared as a list always yields exactly
	 * one DmnList. Any other decision yields its single value, unless partial evaluation found
	 * more than one possible value.
	 */
	private BdmSimulationResponse evaluate(Session session) {
		DmnDiagram dmnDiagram = graph.getDmnDiagram(request.getDiagramId());
		DmnDecision decision = dmnDiagram.getDecisionById(request.getDecisionId());
		boolean hasListOutput = decision.getRequirementItemDefinition().isList();
		
		IdAndName decisionIdName = createGloballyUniqueIdAndName(decision);
		try {
			List<DmnObject> result;
			// In partial evaluation, wildcard inputs can make several outcomes possible, so the
			// full set of results is collected.
			if (isPartialEval) {
				result = session.partialEval(decisionIdName).asEntireEvaluationResult();
			} else {
				result = session.eval(decisionIdName).asEntireEvaluationResult();
			}
			
			// the request might have more than one result output value, when
			// - the decision has a list output
			// - or the partial evaluation had more possible results which implicitly triggers a list result 
			boolean requiresList = hasListOutput || (isPartialEval && result.size() > 1);
			
			// A non-list decision under full evaluation must give at most one value, so more than
			// one is treated as an inconsistent engine state.
			if (!requiresList && (result.size() > 1)) {
				throw new IllegalStateException();
			}
			
			// Conversion uses the decision's declared type and runs on the raw values before any
			// wrapping. For example, a partial evaluation of a non-list decision with three
			// possible results converts all three, and the next step then wraps them in one
			// DmnList.
			List<DmnObject> resultWithoutNullObjs = replaceNullObjectsWithNullValues(result);
			
			List<DmnObject> wrappedResult;
			if (requiresList) {
				// Wraps all converted values into one list object, so the response always holds
				// one element in this case.
				DmnObject resultAsListObj = new DmnList(resultWithoutNullObjs);
				wrappedResult = Arrays.asList(resultAsListObj);
			} else {
				wrappedResult = resultWithoutNullObjs;
			}
			// Each trace is converted in place, through recordValue and the entry setValue calls,
			// before the traces are handed to the response.
			for (DecisionTrace trace : session.getAllTraces()) {
				replaceNullObjectsWithNullValues(trace);
			}
			return BdmSimulationResponse.fromValidResult(wrappedResult, session.getAllTraces());
		} catch (NameBindingException e) {
			// An input the session could not bind is reported by its name rather than as a generic
			// evaluation error.
			return BdmSimulationResponse.fromError("Missing input: the required input data with the name: '" + e.getNameOfUnboundInput() + "' was not available");
		} catch (AttributeMissingException e) {
			// An input that was bound but lacks a needed attribute gets its own message. Any other
			// EvaluationException passes its own message through, while other runtime exceptions
			// are not caught here.
			return BdmSimulationResponse.fromError("Missing input: an required attribute of the input data with name: '" + e.getNameOfInput() + "' was not available");
		} catch (EvaluationException e) {
			return BdmSimulationResponse.fromError(e.getMessage());
		}
	}
	
	/**
	 * Looks up the requirement that produced the trace by the trace's diagram id and id, and
	 * converts its recorded output with that requirement's declared type. Decision table traces
	 * also hold the values of the input expressions, keyed by input clause index. Each of these is
	 * converted with its clause's item definition.
	 */
	private void replaceNullObjectsWithNullValues(DecisionTrace trace) {
		DmnDiagram dmnDiagram = graph.getDmnDiagram(trace.getDiagramId());
		DmnRequirement requirement = dmnDiagram.getRequirementById(trace.getId());
		DmnType type = BdmTypes.from(requirement.getRequirementItemDefinition());
		DmnObject processedValue = type.replaceNullObjectsWithNullValues(trace.getOutputValue());
		trace.recordValue(processedValue);
		
		if (trace.isDecisionTableTrace()) {
			DecisionTableTrace decisionTableTrace = trace.asDecisionTableTrace();
			// The cast relies on decision table traces coming only from default decisions, the
			// only kind translateDecisionTable is used for.
			DmnDecisionTable dmnDecisionTable = ((DmnDefaultDecision) requirement).getDecisionTable();
			for (Map.Entry<Integer, DmnObject> entry : decisionTableTrace.getInputExpressionValues().entrySet()) {
				// The map key is the position of the input clause in the table. For example, key 1
				// selects the second input clause and its item definition.
				DmnInputClause dmnInputClause = dmnDecisionTable.getInputClauses().get(entry.getKey());
				DmnType inputClauseType = BdmTypes.from(dmnInputClause.getItemDefinition());
				// Writing through the entry replaces the value inside the trace's own map.
				entry.setValue(inputClauseType.replaceNullObjectsWithNullValues(entry.getValue()));
			}
		}
	}

	/**
	 * Applies the requested decision's declared type to the raw result values. A list decision's
	 * values are converted together by its list type. Any other decision's values are converted
	 * one at a time with the plain type, and their order is kept.
	 */
	private List<DmnObject> replaceNullObjectsWithNullValues(List<DmnObject> unprocessedResults) {
		DmnDiagram dmnDiagram = graph.getDmnDiagram(request.getDiagramId());
		DmnDecision decision = dmnDiagram.getDecisionById(request.getDecisionId());
		DmnType returnType = BdmTypes.from(decision.getRequirementItemDefinition());
		
		boolean returnsList = decision.getRequirementItemDefinition().isList();
		
		if (returnsList) {
			DmnListType listReturnType = (DmnListType) returnType;
			return listReturnType.replaceNullObjectsWithNullValues(unprocessedResults);
		} else {
			List<DmnObject> result = new ArrayList<>();
			for (DmnObject unprocessedResult : unprocessedResults) {
				result.add(returnType.replaceNullObjectsWithNullValues(unprocessedResult));
			}
			return result;
		}
	}
	
	/**
	 * Resolves a key back to its model element. The key's parent id is used as the diagram id and
	 * its element id as the requirement id. The result can be null when the id is unknown to that
	 * diagram.
	 */
	private DmnRequirement findRequirement(IdAndName idAndName) {
		DmnDiagram dmnDiagram = graph.getDmnDiagram(idAndName.getParentId());
		return dmnDiagram.getRequirementById(idAndName.getElementId());
	}
	
	/**
	 * Builds the type from the requirement's item definition on first use and caches it under the
	 * key. Later calls return the cached type without looking the requirement up again. A key that
	 * resolves to no requirement throws IllegalStateException instead of caching a null.
	 */
	private DmnType findOrCreateTypeForRequirement(IdAndName idAndName) {
		if (!idToType.containsKey(idAndName)) {
			DmnRequirement requirement = findRequirement(idAndName);
			if (requirement == null) {
				throw new IllegalStateException();
			}
			DmnItemDefinition typeDef = requirement.getRequirementItemDefinition();
			DmnType type = BdmTypes.from(typeDef);
			idToType.put(idAndName, type);
		}
		return idToType.get(idAndName);
	}
	
	/**
	 * Builds the input bindings in two passes over the same keys. First every input data the
	 * decision transitively requires gets a default: a wildcard of its type in partial evaluation,
	 * otherwise DmnNull. Then each input supplied in the request is mapped under its key. An input
	 * the request leaves out therefore still has a binding for the engine to use.
	 */
	private Session createSessionForInput(List<DmnInput> inputs) {
		Session session = engine.createSession();
		
		DmnDiagram dmnDiagram = graph.getDmnDiagram(request.getDiagramId());
		DmnDecision decision = dmnDiagram.getDecisionById(request.getDecisionId());

		Set<DmnInputData> requirements = decision.gatherRequiredInputData();
		for (DmnInputData requirement : requirements) {

			IdAndName idAndName = createGloballyUniqueIdAndName(requirement);

			if (isPartialEval) {
				DmnType type = findOrCreateTypeForRequirement(idAndName);
				// A wildcard lets partial evaluation explore every value the input's type allows.
				session.mapInput(idAndName, type.createWildcardObject());
			} else {
				session.mapInput(idAndName, new DmnNull(idAndName));
			}
		}
		
		for (DmnInput input : inputs) {
			// The request's null values become null objects, the inverse of the conversion applied
			// to results and traces.
			DmnObject value = input.getValue().replaceNullValuesWithNullObjects();
			
			IdAndName idAndName = createGloballyUniqueIdAndName(input);
			// The cached type is attached so the engine compares the value as the declared type of
			// its input data.
			value.setDmnType(findOrCreateTypeForRequirement(idAndName));
			
			DmnItemDefinition type = findRequirement(idAndName).getRequirementItemDefinition();
			
			// String inputs whose item definition ignores case are rebuilt with that flag. String
			// literals in the model get the same flag from their inferred item definition, so both
			// sides of a comparison agree on case handling.
			if (type.isString() && type.isIgnoreCase() && value instanceof DmnString) {
				DmnString stringValue = (DmnString) value;
				DmnString ignoreCaseValue = new DmnString(stringValue.getValue(), type.isIgnoreCase());
				session.mapInput(idAndName, ignoreCaseValue);
			} else {
				session.mapInput(idAndName, value);
			}
		}
		return session;
	}
	
	/**
	 * Translates every decision of every diagram into the engine up front. Multi-instance is
	 * tested first, then default, then link. Any other decision kind aborts construction with
	 * UnsupportedOperationException.
	 */
	private Engine createEngineFromDecisionLogic() {
		Engine result = new Engine();
		for (DmnDiagram dmnDiagram : graph.getDiagrams().values()) {
			for (DmnDecision decision : dmnDiagram.getAllDecisions()) {
				if (decision.isMultiInstanceDecision()) {
					DmnMultiInstanceDecision multiInstanceDecision = (DmnMultiInstanceDecision) decision;
					result.addDecision(translateMultiInstanceDecision(multiInstanceDecision));
				} else if (decision.isDefaultDecision()) {
					DmnDefaultDecision simpleDecision = (DmnDefaultDecision) decision;
					result.addDecision(translateSimpleDecision(simpleDecision));
				} else if (decision.isLinkDecision()) {
					DmnLinkDecision linkDecision = (DmnLinkDecision) decision;
					result.addDecision(translateLinkDecision(linkDecision));
				} else {
					throw new UnsupportedOperationException();
				}
			}
		}
		return result;
	}
	
	/**
	 * Resolves an input given by diagram id and element id to its requirement's key. A null or
	 * empty diagram id falls back to the root diagram, so callers of a single-diagram graph may
	 * omit it.
	 */
	private IdAndName createGloballyUniqueIdAndName(DmnInput input) {
		DmnDiagram dmnDiagram;
		String diagramId = input.getDiagramId();
		if (diagramId == null || diagramId.isEmpty()) {
			//use the root dmnDiagram as fallback if no id was provided
			dmnDiagram = graph.getRootDiagram();
		} else {
			dmnDiagram = graph.getDmnDiagram(input.getDiagramId());
		}
	
		DmnRequirement requirement = dmnDiagram.getRequirementById(input.getId());
		return createGloballyUniqueIdAndName(requirement);
	}
	
	/**
	 * The key combines the owning diagram's id with the element's id and name. The same element id
	 * in two diagrams therefore gives two distinct keys.
	 */
	private IdAndName createGloballyUniqueIdAndName(DmnRequirement requirement) {
		return new IdAndName(requirement.getDiagram().getId(), requirement.getId(), requirement.getName());
	}
	
	/**
	 * Same key construction, starting from a diagram id and a shape id, as used for references
	 * inside expressions.
	 */
	private IdAndName createGloballyUniqueIdAndName(String diagramId, String shapeId) {
		DmnDiagram dmnDiagram = graph.getDmnDiagram(diagramId);
		DmnRequirement requirement = dmnDiagram.getRequirementById(shapeId);
		return createGloballyUniqueIdAndName(requirement);
	}
	
	/**
	 * One-to-one mapping of the model's multi-instance aggregations onto the engine's. For
	 * example, ANYTRUE becomes IS_ANY_TRUE. Any other value throws IllegalStateException.
	 */
	private Aggregation trnanslateMidAggregation(DmnMultiInstanceDecision mid) {
		switch (mid.getAggregation()) {
		case ALLFALSE: return Aggregation.ARE_ALL_FALSE;
		case ALLTRUE : return Aggregation.ARE_ALL_TRUE;
		case ANYTRUE : return Aggregation.IS_ANY_TRUE;
		case COLLECT : return Aggregation.COLLECT;
		case COUNT   : return Aggregation.COUNT;
		case MAX     : return Aggregation.MAX;
		case MIN     : return Aggregation.MIN;
		case SUM     : return Aggregation.SUM;
		default: throw new IllegalStateException();
		}
	}
	
	/**
	 * The engine version refers to the iterator, the top-level inner decision and all inner
	 * decisions only by key. The iteration expression is translated with the plain converter.
	 */
	private MultiInstanceDecision translateMultiInstanceDecision(DmnMultiInstanceDecision mid) {
		IdAndName midIdAndName = createGloballyUniqueIdAndName(mid);
		Aggregation midAggregation = trnanslateMidAggregation(mid);
		Expression iterationExpression = convertToEngineExpression(mid.getIterationExpression());
		IdAndName iteratorIdAndName = createGloballyUniqueIdAndName(mid.getIterator());
		IdAndName innerTopDecisionIdAndName = createGloballyUniqueIdAndName(mid.getTopLevelDecision());
		
		List<IdAndName> allInnerDecisionsIdAndName = new ArrayList<>();
		for (DmnDecision innerDecision : mid.getInnerDecisions()) {
			IdAndName innerIdAndName = createGloballyUniqueIdAndName(innerDecision);
			allInnerDecisionsIdAndName.add(innerIdAndName);
		}
		
		return new MultiInstanceDecision(
				midIdAndName,
				midAggregation,
				iterationExpression,
				iteratorIdAndName,
				innerTopDecisionIdAndName,
				allInnerDecisionsIdAndName
				);
	}
	
	/**
	 * Records only the key of the directly linked decision. Following that key to the final target
	 * is left to the engine.
	 */
	private Decision translateLinkDecision(DmnLinkDecision decision) {
		IdAndName idAndName = createGloballyUniqueIdAndName(decision);
		DmnDecision linkedDecision = decision.getLinkedDecision();
		IdAndName linkedDecisionIdAndName = createGloballyUniqueIdAndName(linkedDecision);
		return new LinkDecision(idAndName, linkedDecisionIdAndName);
	}
	
	/**
	 * Only decision tables, and literal expressions whose language is exactly "FEEL", can be
	 * translated. Anything else throws UnsupportedOperationException.
	 */
	private Decision translateSimpleDecision(DmnDefaultDecision decision) {
		if (decision.hasDecisionTable()) {
			return translateDecisionTable(decision);
		} else if (decision.hasLiteralExpression()) {
			String exprLangString = decision.getLiteralExpression().getExpressionLanguage();
			if (exprLangString.equals("FEEL")) {
				return translateLiteralExpression(decision);
			}
		}
		throw new UnsupportedOperationException();
	}
	
	private LiteralExpressionDecision translateLiteralExpression(DmnDefaultDecision decision) {
		IdAndName idAndName = createGloballyUniqueIdAndName(decision);
		DmnLiteralExpression literalExpression = decision.getLiteralExpression();
		// The literal expression's text is already a model expression tree, so it goes straight
		// through the plain converter.
		Expression expression = convertToEngineExpression(literalExpression.getText());
		return new LiteralExpressionDecision(idAndName, expression);
	}
	
	/**
	 * Input clauses, output clauses and annotation definitions are registered before any rule.
	 * Each rule's entries match those clauses by position in the lists.
	 */
	private com.zenvolor.dmn.run.dt.DmnDecisionTable translateDecisionTable(DmnDefaultDecision decision) {
		IdAndName idAndName = createGloballyUniqueIdAndName(decision);
		DmnDecisionTable decisionTable = decision.getDecisionTable();
		
		HitPolicy hitPolicy = findHitPolicy(decisionTable);
		
		com.zenvolor.dmn.run.dt.DmnDecisionTable engineTable = new com.zenvolor.dmn.run.dt.DmnDecisionTable(idAndName, hitPolicy);
		for (DmnInputClause inputClause : decisionTable.getInputClauses()) {
			addInputClauseToEngineTable(engineTable, inputClause);
		}
		for (DmnOutputClause outputClause : decisionTable.getOutputClauses()) {
			addOutputClauseToEngineTable(engineTable, outputClause);
		}
		for (DmnAnnotationDefinition annotationDefinition : decisionTable.getAnnotationDefinitions()) {
			addAnnotationDefinitionToEngineTable(engineTable, annotationDefinition);
		}
		for (DmnRule rule : decisionTable.getRules()) {
			addRuleToEngineTable(engineTable, rule);
		}
		return engineTable;
	}
	
	/**
	 * Single-hit policies map directly. For example, FIRST becomes SINGLE_FIRST and RULE_ORDER
	 * becomes MULTIPLE_RULE_ORDER. NO_ORDER picks a collect variant by the table's aggregation,
	 * and no aggregation (NONE) selects the default collect. Any other hit policy throws
	 * InvalidDataException naming it.
	 */
	private HitPolicy findHitPolicy(DmnDecisionTable decisionTable) {
		switch (decisionTable.getHitPolicy()) {
		case FIRST:
			return HitPolicy.SINGLE_FIRST;
		case ANY:
			return HitPolicy.SINGLE_ANY;
		case UNIQUE:
			return HitPolicy.SINGLE_UNIQUE;
		case RULE_ORDER:
			return HitPolicy.MULTIPLE_RULE_ORDER;
		case NO_ORDER:
			switch (decisionTable.getAggregation()) {
			case COUNT:
				return HitPolicy.MULTIPLE_COLLECT_COUNT;
			case MAX:
				return HitPolicy.MULTIPLE_COLLECT_MAX;
			case MIN:
				return HitPolicy.MULTIPLE_COLLECT_MIN;
			case SUM:
				return HitPolicy.MULTIPLE_COLLECT_SUM;
			case NONE:
				return HitPolicy.MULTIPLE_COLLECT_DEFAULT;
			default:
				throw new IllegalStateException();
			}
		default:
			throw new InvalidDataException("Hit policy: " + decisionTable.getHitPolicy().name() + " " + NOT_YET_SUPPORTED);
		}
	}
	
	/**
	 * An input clause's own expression uses the plain converter, so data acceptance tests are
	 * accepted only in rule input entries.
	 */
	private void addInputClauseToEngineTable(com.zenvolor.dmn.run.dt.DmnDecisionTable engineTable, DmnInputClause inputClause) {
		DmnExpression sourceInputExpression = inputClause.getExpression();
		Converter converter = new Converter();
		Expression expression = sourceInputExpression.accept(converter);
		engineTable.addInputClause(expression);
	}
	
	private void addOutputClauseToEngineTable(com.zenvolor.dmn.run.dt.DmnDecisionTable engineTable, DmnOutputClause outputClause) {
		// Output clauses are registered with an empty array of allowed values.
		engineTable.addOutputClauseWithValues(outputClause.getId(), outputClause.getName(), new EndpointExpression[] {});
	}
	
	private void addAnnotationDefinitionToEngineTable(com.zenvolor.dmn.run.dt.DmnDecisionTable engineTable, DmnAnnotationDefinition annotationDefinition) {
		engineTable.addAnnotationDefinition(annotationDefinition.getId(), annotationDefinition.getName());
	}
	
	/**
	 * Builds one engine rule from a model rule. Condition entry i is paired with the table's input
	 * clause i, so the input entry converter can read that clause's item definition. Conclusions
	 * and annotations use the plain converter. The cast on annotations relies on the plain
	 * converter returning an AnnotationExpression for a DmnAnnotationExpression.
	 */
	private void addRuleToEngineTable(com.zenvolor.dmn.run.dt.DmnDecisionTable result, DmnRule rule) {
		List<Expression> inputExpressions = new ArrayList<>();
		List<Expression> outputExpressions = new ArrayList<>();
		List<AnnotationExpression> annotationExpressions = new ArrayList<>();
		
		for (int index = 0; index < rule.getCondition().size(); index++) {
			DmnExpression inputEntryExpr = rule.getCondition().get(index);
			DmnInputClause inputClause = rule.getDecisionTable().getInputClauses().get(index);
			inputExpressions.add(convertInputEntryToEngineExpression(inputEntryExpr, inputClause));
		}
		
		for (DmnExpression outputEntryExpr : rule.getConclusion()) {
			outputExpressions.add(convertToEngineExpression(outputEntryExpr));
		}
	
		for (DmnAnnotationExpression annotationExpr : rule.getAnnotationExpressions()) {
			annotationExpressions.add((AnnotationExpression) convertToEngineExpression(annotationExpr));
		}
		
		result.addRule(inputExpressions, outputExpressions, annotationExpressions);
	}
	
	/**
	 * A fresh converter is made per call, because each input entry needs its own clause.
	 */
	public Expression convertInputEntryToEngineExpression(DmnExpression sourceExpr, DmnInputClause inputClause) {
		InputEntryConverter converter = new InputEntryConverter(inputClause);
		return sourceExpr.accept(converter);
	}
	
	public Expression convertToEngineExpression(DmnExpression sourceExpr) {
		Converter converter = new Converter();
		return sourceExpr.accept(converter);
	}
	
	/**
	 * Behaves like Converter except for data acceptance tests, which need the input clause's item
	 * definition. Nested entries are converted through this same instance, so the override also
	 * applies inside them.
	 */
	private class InputEntryConverter extends Converter {
		
		private DmnInputClause inputClause;
		
		InputEntryConverter(DmnInputClause inputClause) {
			this.inputClause = inputClause;
		}
		
		@Override
		public Expression visit(DmnDataAcceptanceExpression sourceExpr) {
			// Defined and undefined are tests on null. Invalid is the negation of the validity
			// test built for the clause's type.
			switch (sourceExpr.getDataAcceptanceType()) {
			case IS_DEFINED:
				return new NotExpression(new IsNullExpression());
			case IS_UNDEFINED:
				return new IsNullExpression();
			case IS_VALID:
				return createValidExpr();
			case IS_INVALID:
				return new NotExpression(createValidExpr());
			default:
				throw new IllegalStateException();
			}
		}
		
		/**
		 * Only number clauses with a minimum or maximum get a bounded check. For example, min 0
		 * and no max gives IsValidNumberExpression.min(0). Min 0 and max 10 gives minMax(0, 10).
		 * Every other clause gets a plain IsValidExpression.
		 */
		private SimplePositiveUnaryTestExpression createValidExpr() {
			DmnItemDefinition clauseType = inputClause.getItemDefinition();
			if (!clauseType.isNumberDefinition()) {
				return new IsValidExpression();
			}
			DmnNumberItemDefinition numberType = clauseType.asNumberDefinition();
			Double minValue = numberType.getMin();
			Double maxValue = numberType.getMax();
			if (minValue == null && maxValue == null) {
				return new IsValidExpression();
			} else {
				if (minValue != null && maxValue != null) {
					return IsValidNumberExpression.minMax(new DmnNumber(minValue), new DmnNumber(maxValue));
				} else if (minValue != null) {
					return IsValidNumberExpression.min(new DmnNumber(minValue));
				} else {
					return IsValidNumberExpression.max(new DmnNumber(maxValue));
				}
			}
		}
	}
	
	/**
	 * Visitor that maps each model expression to its engine expression, recursing into operands
	 * through accept(this). Shapes the engine cannot represent make it throw
	 * IllegalStateException.
	 */
	private class Converter implements ExpressionVisitor<Expression> {
		
		private Expression convertExpr(DmnExpression sourceExpr) {
			return sourceExpr.accept(this);
		}
		
		private List<Expression> convertExprs(List<DmnExpression> sourceExprs) {
			List<Expression> result = new ArrayList<>();
			for (DmnExpression sourceExpr : sourceExprs) {
				result.add(convertExpr(sourceExpr));
			}
			return result;
		}
		
		@Override
		public Expression visit(DmnReferenceExpression sourceExpr) {
			String diagramId = sourceExpr.getDiagram().getId();
			DmnDiagram dmnDiagram = BdmSimulationService.this.graph.getDmnDiagram(diagramId);
			String referencedShapeId = sourceExpr.getShapeId();
			IdAndName idAndName = createGloballyUniqueIdAndName(diagramId, referencedShapeId);
			
			boolean avoidPathElements = false;
			if (dmnDiagram.isReferenceToDecision(referencedShapeId)) {
				DmnDecision decision = dmnDiagram.getDecisionById(referencedShapeId);
				DmnDecision targetDecision = decision;
				// Repeated so that a chain of several links still reaches the final decision.
				while (targetDecision.isLinkDecision()) {
					targetDecision = ((DmnLinkDecision) targetDecision).getLinkedDecision();
				}
				if (targetDecision.isMultiInstanceDecision()) {
					// always avoid path elements when referencing a MID
					avoidPathElements = true;
				} else {
					// Any decision that is neither a link nor multi-instance is treated as a
					// default decision.
					DmnDefaultDecision simpleDecision = (DmnDefaultDecision) targetDecision;
					if (simpleDecision.hasDecisionTable()) {
						// decision tables with exactly one output are referenced without path elements
						boolean hasExcatlyOneOutput = simpleDecision.getDecisionTable().getOutputClauses().size() == 1;
						avoidPathElements = hasExcatlyOneOutput;
					}
				}
			}
			
			
			if (avoidPathElements) {
				return new QualifiedNameExpression(idAndName, new IdAndName[] {});
			}
	
			// Ids and resolved names are read as parallel lists, with index i of each describing
			// the same path step.
			List<String> pathIds = sourceExpr.getPathElements();
			List<String> pathNames = sourceExpr.resolvePathAndGetNames();
			
			List<IdAndName> pathIdAndNames = new ArrayList<>();
			for (int i = 0; i < pathIds.size(); i++) {
				String pathId = pathIds.get(i);
				String pathName = pathNames.get(i);
				// Each path step's parent id is the referenced shape id, not the diagram id.
				pathIdAndNames.add(new IdAndName(referencedShapeId, pathId, pathName));
			}
			
			return new QualifiedNameExpression(idAndName, pathIdAndNames);
		}
				
		@Override
		public Expression visit(DmnHierarchyExpression sourceExpr) {
			// Matches against a hierarchy value built from the expression's path elements.
			DmnHierarchy hierarchyValue = new DmnHierarchy(sourceExpr.getPathElements());
			return new HierarchyMatchExpression(hierarchyValue);
		}
		
		@Override
		public Expression visit(DmnEnumerationExpression sourceExpr) {
			DmnEnumItem enumItem = sourceExpr.getItem();
			return EnumMatchExpression.from(enumItem.getId(), enumItem.getTitle());
		}
				
		@Override
		public Expression visit(DmnSimpleLiteralExpression sourceExpr) {
			// Maps each literal data type to its engine literal. For strings, the ignore-case flag
			// comes from the item definition inferred for the literal, so the literal matches
			// ignore-case inputs. An unknown data type throws.
			switch (sourceExpr.getDataType()) {
			case BOOLEAN:
				return new BooleanLiteralExpression(sourceExpr.getBooleanValue());
			case NUMBER:
				return NumberExpression.fromDouble(sourceExpr.getNumberValue());
			case STRING:
				boolean ignoreCase = sourceExpr.inferItemDefinition().isIgnoreCase();
				return new StringLiteralExpression(sourceExpr.getStringValue(), ignoreCase);
			case DATE:
				return DateTimeExpression.fromDate(sourceExpr.getDateValue());
			case DATETIME:
				return DateTimeExpression.fromDateTime(sourceExpr.getDateTimeValue());
			case TIME:
				return DateTimeExpression.fromTime(sourceExpr.getTimeValue());
			case NULL:
				return new NullLiteralExpression();
			default:
				throw new IllegalStateException();	
			}
		}
		
		@Override
		public Expression visit(DmnAnyExpression expression) {
			// The "any" entry becomes a wildcard that the engine treats as matching.
			return new WildCardExpression();
		}
		
		@Override
		public Expression visit(DmnDataAcceptanceExpression sourceExpr) {
			// Data acceptance tests make sense only against an input clause, so only
			// InputEntryConverter handles them.
			throw new IllegalStateException();
		}
		
		@Override
		public Expression visit(DmnArithmeticExpression sourceExpr) {
			// Both operands are converted, left before right, before the operator is mapped. Any
			// other operator throws.
			Expression lhs = sourceExpr.getLeftOperand().accept(this);
			Expression rhs = sourceExpr.getRightOperand().accept(this);
			
			ArithmeticExpression.Operator operator;
			switch (sourceExpr.getOperator()) {
			case ADD:
				operator = ArithmeticExpression.ADD;
				break;
			case DIVIDE:
				operator = ArithmeticExpression.DIVIDE;
				break;
			case MULTIPLY:
				operator = ArithmeticExpression.MULTIPLY;
				break;
			case SUBTRACT:
				operator = ArithmeticExpression.SUBTRACT;
				break;
			default:
				throw new IllegalStateException();
			}
			
			return new ArithmeticExpression(operator, lhs, rhs);
		}
		
		@Override
		public Expression visit(DmnIntervalExpression sourceExpr) {
			// The endpoints are converted first. An open start or end means that bound is
			// excluded, so [1..10) includes 1 but not 10.
			Expression startExpr = sourceExpr.getStart().accept(this);
			boolean includesStart = !sourceExpr.isOpenStart();
			Expression endExpr = sourceExpr.getEnd().accept(this);
			boolean includesEnd = !sourceExpr.isOpenEnd();
		
			// Only endpoint-capable expressions such as literals can form an interval. Any other
			// operand throws.
			if ((startExpr instanceof EndpointExpression) && (endExpr instanceof EndpointExpression)) {
				return new IntervalExpression(
						(EndpointExpression) startExpr,
						includesStart,
						(EndpointExpression) endExpr,
						includesEnd);
			}
			
			throw new IllegalStateException("the data type of the start or end type are not supported for interval expressions");
		}
		
		@Override
		public Expression visit(DmnListExpression expression) {
			return new ListExpression(convertExprs(expression.getExpressions()));
		}
		
		@Override
		public Expression visit(DmnNegationExpression sourceExpr) {
			// A negated list from a disjunction and a negated unary test each become a not over
			// that test. Any other expression is negated only when its inferred type is boolean.
			// Everything else throws.
			Expression expression = sourceExpr.getNegatedExpression().accept(this);
			if (expression instanceof ExpressionList<?>) {
				return new NotExpression((ExpressionList) expression);
			}
			
			if (expression instanceof SimplePositiveUnaryTestExpression) {
				return new NotExpression((SimplePositiveUnaryTestExpression) expression);
			} else if (sourceExpr.inferItemDefinition().isBoolean()) {
				return new NotExpression(expression);
			}
			throw new IllegalStateException();
		}
		
		@Override
		public Expression visit(DmnArithmeticNegationExpression sourceExpr) {
			return new ArithmeticNegationExpression(sourceExpr.getOperand().accept(this));
		}
		
		private List<Expression> convertParameters(DmnFunctionCallExpression sourceExpr) {
			return convertExprs(sourceExpr.getParameters());
		}
		
		@Override
		public Expression visit(DmnUnaryTestFunctionCallExpression sourceExpr) {
			// The method name is passed to the engine as a string, with the parameters converted
			// in order.
			return new UnaryTestFunctionCallExpression(sourceExpr.getMethodName().toString(), convertParameters(sourceExpr));
		}
		
		@Override
		public Expression visit(DmnFunctionCallExpression sourceExpr) {
			return new FunctionCallExpression(sourceExpr.getMethodName().toString(), convertParameters(sourceExpr));
		}
		
		@Override
		public ExpressionList<SimplePositiveUnaryTestExpression> visit(DmnDisjunctionExpression sourceContainerExpr) {
			List<SimplePositiveUnaryTestExpression> expressions = new ArrayList<>();
			for (DmnExpression sourceChildExpr : sourceContainerExpr.getExpressions()) {
				Expression expr = sourceChildExpr.accept(this);
				if (!(expr instanceof SimplePositiveUnaryTestExpression)) {
					throw new IllegalStateException();
				}
				expressions.add((SimplePositiveUnaryTestExpression) expr);
			}
			return new ExpressionList<SimplePositiveUnaryTestExpression>(expressions);
		}
		
		@Override
		public Expression visit(DmnLogicalExpression sourceExpr) {
			// Both operands are converted, then AND or OR is mapped. Any other operator throws.
			Expression lhs = sourceExpr.getLeftOperand().accept(this);
			Expression rhs = sourceExpr.getRightOperand().accept(this);
			
			LogicalExpression.Operator operator;
			switch (sourceExpr.getOperator()) {
			case AND:
				operator = LogicalExpression.AND;
				break;
			case OR:
				operator = LogicalExpression.OR;
				break;
			default:
				throw new IllegalStateException();
			}
			
			return new LogicalExpression(operator, lhs, rhs);
		}
		
		/**
		 * Used by both binary and unary comparisons, so the two share one operator mapping.
		 */
		private ComparisonOperator convertOperator(com.zenvolor.dmn.expr.types.ComparisonOperator operator) {
			switch (operator) {
			case GREATER:
				return UnaryComparisonExpression.GT;
			case GREATER_OR_EQUAL:
				return UnaryComparisonExpression.GTE;
			case LESS:
				return UnaryComparisonExpression.LT;
			case LESS_OR_EQUAL:
				return UnaryComparisonExpression.LTE;
			case EQUAL:
				return UnaryComparisonExpression.EQ;
			case NOT_EQUAL:
				return UnaryComparisonExpression.NEQ;
			default:
				throw new IllegalStateException();
			}
		}
		
		@Override
		public Expression visit(DmnComparisonExpression sourceExpr) {
			Expression lhs = sourceExpr.getLeftOperand().accept(this);
			Expression rhs = sourceExpr.getRightOperand().accept(this);
			
			return new ComparisonExpression(convertOperator(sourceExpr.getOperator()), lhs, rhs);
		}
		
		@Override
		public Expression visit(DmnUnaryComparisonExpression sourceExpr) {
			Expression operand = sourceExpr.getOperand().accept(this);
			
			return new UnaryComparisonExpression(convertOperator(sourceExpr.getOperator()), operand);
		}
		
		@Override
		public Expression visit(DmnAnnotationExpression sourceExpr) {
			// A wildcard anywhere among the elements yields an empty annotation and drops the
			// other elements. Otherwise every element is converted in order.
			for (DmnExpression childExpr : sourceExpr.getElements()) {
				if (childExpr.isAny()) {
					return new AnnotationExpression(new Expression[] {});
				}
			}
			return new AnnotationExpression(convertExprs(sourceExpr.getElements()));
		}
	}
	
}
