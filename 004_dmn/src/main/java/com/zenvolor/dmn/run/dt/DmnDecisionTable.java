/*
 * Evaluates a DMN decision table: the table stores input clauses, output clauses, annotation
 * definitions and rules, and each rule holds one entry per clause. eval and partialEval build a
 * fresh evaluator for the table's hit policy. The evaluator copies the rule list, drops the rules
 * whose input entries do not match the input values, checks the policy's constraints, and then
 * builds a result from the conclusions of the rules that remain. Input values, matches and
 * decision progress are written to the session's DecisionTableTrace. All clauses must be added
 * before the first rule, and all rules before evaluation.
 */
package com.zenvolor.dmn.run.dt;

import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnCompositeImpl;
import com.zenvolor.dmn.data.basic.DmnFifoSet;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.numeric.DmnNumericRange;
import com.zenvolor.dmn.data.variable.DmnVariableObject;
import com.zenvolor.dmn.run.AbstractDecision;
import com.zenvolor.dmn.run.DecisionTrace;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Formulae;
import com.zenvolor.dmn.run.IdAndName;
import com.zenvolor.dmn.run.Session;
import com.zenvolor.dmn.run.expr.AnnotationExpression;
import com.zenvolor.dmn.run.expr.EndpointExpression;
import com.zenvolor.dmn.run.expr.WildCardExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DmnDecisionTable extends AbstractDecision {

	/**
	 * Kept in the order they were added; addRule pairs a rule's input entries with these clauses
	 * by position.
	 */
	private ArrayList<InputClause> inputClauses = new ArrayList<InputClause>();
	/**
	 * The declared order of output clauses also sets the field order that the compound-output sort
	 * uses.
	 */
	private ArrayList<OutputClause> outputClauses = new ArrayList<OutputClause>();
	private ArrayList<AnnotationDefinition> annotationDefinitions = new ArrayList<AnnotationDefinition>();
	/**
	 * Each rule's index in this list is its id; evaluators copy this list and never change it.
	 */
	protected ArrayList<DtRule> rules = new ArrayList<DtRule>();
	private final HitPolicy hitPolicy;

	/**
	 * Used by the one-argument constructor and whenever a null policy is passed.
	 */
	private static HitPolicy DEFAULT_HIT_POLICY = HitPolicy.SINGLE_UNIQUE;

	/**
	 * Each constant names the inner evaluator class that createEvaluator instantiates by
	 * reflection, so every listed class must keep a declared constructor taking (Session,
	 * boolean), behind the implicit enclosing-instance parameter.
	 */
	public enum HitPolicy {

		SINGLE_UNIQUE(SingleUniqueHitEvaluator.class), //
		SINGLE_ANY(SingleAnyHitEvaluator.class), //
		SINGLE_FIRST(SingleFirstHitEvaluator.class), //
		SINGLE_PRIORITY(SinglePriorityHitEvaluator.class), //

		MULTIPLE_OUTPUT_ORDER(MultipleHitOutputOrderEvaluator.class), //
		MULTIPLE_RULE_ORDER(MultipleHitRuleOrderEvaluator.class), //

		MULTIPLE_COLLECT_DEFAULT(MultipleHitCollectDefaultEvaluator.class), //

		MULTIPLE_COLLECT_SUM(MultipleHitCollectSumEvaluator.class), //
		MULTIPLE_COLLECT_AVG(MultipleHitCollectAverageEvaluator.class), //
		MULTIPLE_COLLECT_MIN(MultipleHitCollectMinEvaluator.class), //
		MULTIPLE_COLLECT_MAX(MultipleHitCollectMaxEvaluator.class), //
		MULTIPLE_COLLECT_COUNT(MultipleHitCollectCountEvaluator.class), //
	;

		Class<? extends AbstractEvaluator> evaluatorClass;

		private HitPolicy(Class<? extends AbstractEvaluator> evaluatorClass) {
			this.evaluatorClass = evaluatorClass;
		}

	}

	public DmnDecisionTable(IdAndName idAndName) {
		this(idAndName, DEFAULT_HIT_POLICY);
	}

	/**
	 * A null hitPolicy falls back to DEFAULT_HIT_POLICY, so the field is never null.
	 */
	public DmnDecisionTable(IdAndName idAndName, HitPolicy hitPolicy) {
		super(idAndName);
		if (null == hitPolicy) {
			this.hitPolicy = DEFAULT_HIT_POLICY;
		} else {
			this.hitPolicy = hitPolicy;
		}
	}

	/**
	 * A live read-only view: rules added later show up in it.
	 */
	public Collection<DtRule> getRulesReadOnly() {
		return Collections.unmodifiableCollection(rules);
	}

	/**
	 * Precondition, asserted only: no rule exists yet, because existing rules would have no entry
	 * for the new clause. The clause's index is its position in inputClauses.
	 */
	public void addInputClause(Expression inputExpression) {
		assert rules.isEmpty();
		InputClause clause = new InputClause(inputClauses.size());
		clause.inputExpression = inputExpression;
		inputClauses.add(clause);
	}

	/**
	 * An output clause declared this way has no output values, so priority and output-order
	 * sorting find no declared values for it.
	 */
	public void addOutputClause(String id, String name) {
		addOutputClauseWithValues(id, name);
	}

	/**
	 * The varargs order is the priority order: earlier values rank higher when outputs are sorted.
	 */
	public void addOutputClauseWithValues(String id, String name,
			EndpointExpression... outputValueExpressions) {
		assert rules.isEmpty();
		OutputClause clause = new OutputClause();
		clause.id = id;
		clause.name = name;
		clause.outputValueExpressions = Arrays.asList(outputValueExpressions);
		outputClauses.add(clause);
	}

	public void addAnnotationDefinition(String id, String name) {
		assert rules.isEmpty();
		AnnotationDefinition clause = new AnnotationDefinition();
		clause.id = id;
		clause.name = name;
		annotationDefinitions.add(clause);
	}

	/**
	 * Supplies one empty AnnotationExpression per annotation definition, so the count check in the
	 * three-list overload holds.
	 */
	public void addRule(List<? extends Expression> inputEntryExpressions,
			List<? extends Expression> outputEntryExpressions) {
		List<AnnotationExpression> annotationExpressions = new ArrayList<>();
		for (AnnotationDefinition def : annotationDefinitions) {
			annotationExpressions.add(new AnnotationExpression());
		}
		addRule(inputEntryExpressions, outputEntryExpressions,
				annotationExpressions);
	}

	/**
	 * Entries are paired with clauses by position, and the rule is appended before its entries are
	 * built. The size checks are assertions only. If a list is longer than its clauses, the clause
	 * iterator's next throws NoSuchElementException after the rule is already added. If it is
	 * shorter, the trailing clauses get no entry for this rule.
	 */
	public void addRule(List<? extends Expression> inputEntryExpressions,
			List<? extends Expression> outputEntryExpressions,
			List<AnnotationExpression> annotationExpressions) {
		assert inputEntryExpressions.size() == inputClauses.size();
		assert outputEntryExpressions.size() == outputClauses.size();
		assert annotationExpressions.size() == annotationDefinitions.size();
		DtRule newRule = new DtRule(rules.size());
		rules.add(newRule);

		Iterator<? extends Expression> inputExprIterator = inputEntryExpressions
				.iterator();
		Iterator<InputClause> inputClauseIterator = inputClauses.iterator();
		ArrayList<InputEntry> inputEntries = new ArrayList<>();
		while (inputExprIterator.hasNext()) {
			Expression inputEntryExpression = inputExprIterator.next();
			InputClause inputClause = inputClauseIterator.next();
			// Each entry is linked three ways: it knows its rule and clause, and it is registered
			// on both the rule and the clause.
			InputEntry newEntry = new InputEntry(inputEntryExpression,
					inputClause, newRule);
			inputEntries.add(newEntry);
			newRule.addConditionEntry(newEntry);
			inputClause.inputEntries.add(newEntry);
		}

		Iterator<? extends Expression> outputExprIterator = outputEntryExpressions
				.iterator();
		Iterator<OutputClause> outputClauseIterator = outputClauses.iterator();
		ArrayList<OutputEntry> outputEntries = new ArrayList<>();
		while (outputExprIterator.hasNext()) {
			Expression outputEntryExpression = outputExprIterator.next();
			OutputClause outputClause = outputClauseIterator.next();
			OutputEntry newEntry = new OutputEntry(outputEntryExpression,
					outputClause, newRule);
			newEntry.rule = newRule;
			newEntry.expression = outputEntryExpression;
			newEntry.outputClause = outputClause;
			outputEntries.add(newEntry);
			newRule.addConclusionEntry(newEntry);
			outputClause.outputEntries.add(newEntry);
		}

		Iterator<AnnotationExpression> annotationExprIterator = annotationExpressions
				.iterator();
		Iterator<AnnotationDefinition> annotationDefinitionsIterator = annotationDefinitions
				.iterator();
		ArrayList<AnnotationEntry> annotationEntries = new ArrayList<>();
		while (annotationExprIterator.hasNext()) {
			AnnotationExpression annotationExpression = annotationExprIterator
					.next();
			AnnotationDefinition annotationDefinition = annotationDefinitionsIterator
					.next();
			AnnotationEntry newEntry = new AnnotationEntry(
					annotationExpression, annotationDefinition, newRule);
			newEntry.rule = newRule;
			newEntry.annotationExpression = annotationExpression;
			newEntry.annotationDefinition = annotationDefinition;
			annotationEntries.add(newEntry);
			newRule.addAnnotationEntry(newEntry);
			annotationDefinition.annotationEntries.add(newEntry);
		}
	}

	@Override
	public DecisionTrace createNewTrace() {
		return new DecisionTableTrace(getIdAndName());
	}

	/**
	 * A new evaluator is built on every call, so filtering state never carries over between
	 * evaluations.
	 */
	@Override
	public DmnObject eval(Session session) {
		return createEvaluator(session, false).eval();
	}

	@Override
	public DmnObject partialEval(Session session) {
		return createEvaluator(session, true).partialEval();
	}

	/**
	 * Any reflection failure, including an exception thrown by the evaluator's constructor, is
	 * rethrown wrapped in IllegalStateException.
	 */
	private AbstractEvaluator createEvaluator(Session session,
			boolean evaluatePartially) {
		try {
			return hitPolicy.evaluatorClass
					.getDeclaredConstructor(DmnDecisionTable.class,
							Session.class, boolean.class)
					.newInstance(this, session, evaluatePartially);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Holds the state of one evaluation. rulesToMatch starts as a copy of all rules in rule order
	 * and shrinks as input clauses filter it. The fixed sequence is: reduce rules, check the
	 * constraints, build the result. A violated constraint yields DmnNull instead of a result.
	 */
	abstract class AbstractEvaluator {

		Session session;
		List<DtRule> rulesToMatch;
		boolean evaluatePartially;
		private DecisionTableTrace trace;
		/**
		 * Set during partial evaluation when any input expression yields a definite value. The
		 * multiple-hit progress check reads this flag through hasOnlyWildcardInput.
		 */
		protected boolean includesDefiniteInput = false;

		protected boolean hasOnlyWildcardInput() {
			return !includesDefiniteInput;
		}

		/**
		 * Set when an indefinite input value matched an entry that is not a WildCardExpression.
		 * Such a match is only possible, not certain, and it widens single results into combined
		 * values and aggregates into ranges.
		 */
		protected boolean includesWildcardMatch = false;

		AbstractEvaluator(Session session, boolean evaluatePartially) {
			this.session = session;
			this.rulesToMatch = new ArrayList<>(rules);
			this.evaluatePartially = evaluatePartially;
			// The cast needs the session to hold a DecisionTableTrace under this table's id and
			// name, which is the type createNewTrace produces; any other trace type throws
			// ClassCastException.
			this.trace = (DecisionTableTrace) session
					.getTrace(getIdAndName());
		}

		DecisionTableTrace getTrace() {
			return trace;
		}

		final DmnObject eval() { // do not override
			reduceRules();
			DmnObject result;
			if (areEvalConstraintsViolated()) {
				logEvalConstraintsViolated();
				result = new DmnNull();
			} else {
				result = evalResult();
			}
			return result;
		}

		final DmnObject partialEval() { // do not override
			partialEvalReduceRules();
			DmnObject result;
			if (arePartialEvalConstraintsViolated()) {
				logEvalConstraintsViolated();
				result = new DmnNull();
			} else {
				result = partialEvalResult();
			}
			return result;
		}

		abstract DmnObject evalResult();

		abstract DmnObject partialEvalResult();

		/**
		 * Each input expression is evaluated once per clause, and rules that fail are removed
		 * before the next clause is checked.
		 */
		void reduceRules() {
			for (InputClause inputClause : inputClausesInExclusionOrder()) {
				evalAndFilterRules(inputClause);
			}
		}

		void partialEvalReduceRules() {
			for (InputClause inputClause : inputClausesInExclusionOrder()) {
				partialEvalAndFilterRules(inputClause);
			}
		}

		abstract boolean areEvalConstraintsViolated();

		void logEvalConstraintsViolated() {
			logInfo("Decision will thus evaluate to NULL.");
		}

		abstract boolean arePartialEvalConstraintsViolated();

		protected void recordDefiniteInput() {
			// Both flags only ever go from false to true during one evaluation.
			includesDefiniteInput |= true;
		}

		protected void recordWildcardMatch() {
			includesWildcardMatch |= true;
		}

		/**
		 * Subclasses may override this to return a list other than rulesToMatch, as the first-hit
		 * evaluator does.
		 */
		protected List<DtRule> rulesThatMatched() {
			return rulesToMatch;
		}

		/**
		 * The entries come from a freshly built list, so removing rules from rulesToMatch inside
		 * the loop is safe.
		 */
		final void evalAndFilterRules(InputClause inputClause) {
			DmnObject inputValue = inputClause.inputExpression.eval(session);
			getTrace().recordInputExpressionValue(inputClause, inputValue);
			for (InputEntry entry : collectRemainingInputEntries(inputClause)) {
				if (!matches(inputValue, entry.expression)) {
					rulesToMatch.remove(entry.rule);
				}
			}
		}

		/**
		 * Unlike full evaluation, the input value is not recorded on the trace. Example: an
		 * indefinite input tested against an entry like "> 5" keeps the rule and records a
		 * wildcard match, while against a "-" wildcard entry it keeps the rule and records
		 * nothing.
		 */
		final void partialEvalAndFilterRules(InputClause inputClause) {
			DmnObject inputValue = inputClause.inputExpression
					.partialEval(session);
			if (inputValue.isDefinite()) {
				recordDefiniteInput();
			}
			for (InputEntry entry : collectRemainingInputEntries(inputClause)) {
				if (!matches(inputValue, entry.expression)) {
					rulesToMatch.remove(entry.rule);
				} else {
					boolean isWildcardExpr = entry.expression instanceof WildCardExpression;
					if (inputValue.isIndefinite() && !isWildcardExpr) {
						recordWildcardMatch();
					}
				}
			}
		}

		/**
		 * An input that isMatchedBy reports as possibly true (anyTrue) keeps the rule, so partial
		 * inputs never rule out a rule that might apply.
		 */
		protected boolean matches(DmnObject inputValue, Expression expr) {
			if (inputValue.isAny()) {
				return true; // otherwise, there is no restriction on that
								// input!
			}
			return inputValue.isMatchedBy(expr, session).anyTrue();
		}

		/**
		 * Yields one entry per remaining rule, in rule order, for the given clause.
		 */
		List<InputEntry> collectRemainingInputEntries(InputClause inputClause) {
			List<InputEntry> result = new ArrayList<InputEntry>();
			for (DtRule rule : new ArrayList<>(rulesToMatch)) {
				result.add(rule.findInputEntry(inputClause));
			}
			return result;
		}

		/**
		 * Returns the live list of clauses in the order they were added.
		 */
		List<InputClause> inputClausesInExclusionOrder() {
			return inputClauses;
		}

		/**
		 * Conclusions follow the order of rulesThatMatched, and each evaluated conclusion is
		 * recorded on the trace as a match.
		 */
		List<DmnObject> evalRemainingConclusions() {
			List<DmnObject> result = new ArrayList<>();
			for (DtRule dtRule : rulesThatMatched()) {
				result.add(evalConclusion(dtRule));
			}
			return result;
		}

		/**
		 * Annotations are evaluated only so that they can be recorded with the match; they do not
		 * affect the returned value.
		 */
		DmnObject evalConclusion(DtRule rule) {
			DmnObject result = rule.evalConclusion(session, evaluatePartially);
			List<DmnString> annotationValues = rule.evalAnnotations(session,
					evaluatePartially);
			getTrace().recordMatch(rule, result, annotationValues);
			return result;
		}

		/******************************* support methods ********************************/

		private List<DmnObject> evalOutputValues(OutputClause outputClause) {
			List<DmnObject> result = new ArrayList<DmnObject>();
			for (Expression expr : outputClause.outputValueExpressions) {
				result.add(expr.eval(session));
			}
			return result;
		}

		/**
		 * With several output clauses the results are composites and are sorted field by field;
		 * with one output clause, plain values are filtered through the declared value list.
		 */
		DmnFifoSet orderOutputAccordingToOutputValues(DmnFifoSet values) {
			if (outputClauses.size() > 1) {
				return orderCompoundOutputAccordingToOutputValues(values
						.asListOfComposites());
			} else {
				return orderSingleOuputAccordingToOutputValues(values.asList());
			}
		}

		private DmnFifoSet orderCompoundOutputAccordingToOutputValues(
				List<DmnComposite> evalResults) {

			// Output values are evaluated once per clause here, so the comparator does not
			// evaluate them again on every comparison.
			final Map<OutputClause, List<DmnObject>> outputValuesCache = new HashMap<>();
			for (OutputClause outputClause : outputClauses) {
				outputValuesCache.put(outputClause,
						evalOutputValues(outputClause));
			}

			// Compares lexicographically by clause order, using each field's position in that
			// clause's declared values. A value that is not declared gets index -1 and sorts
			// before every declared value. Example: with declared values high, medium, low, a
			// composite whose first field is high (0) comes before one with low (2).
			Comparator<DmnComposite> comparator = new Comparator<DmnComposite>() {

				@Override
				public int compare(DmnComposite o1, DmnComposite o2) {
					for (OutputClause outputClause : outputClauses) {
						List<DmnObject> outputValues = outputValuesCache
								.get(outputClause);
						int i1 = outputValues.indexOf(o1
								.resolveFully(outputClause.id));
						int i2 = outputValues.indexOf(o2
								.resolveFully(outputClause.id));
						if (i1 < i2) {
							return -1;
						} else if (i1 > i2) {
							return 1;
						}
					}
					return 0;
				}
			};

			// Collections.sort is stable, so composites with equal keys keep their first-in order;
			// the sort reorders the list it was given.
			Collections.sort(evalResults, comparator);

			DmnFifoSet orderedComposites = new DmnFifoSet();
			for (DmnComposite result : evalResults) {
				orderedComposites = orderedComposites.with(result);
			}

			return orderedComposites;
		}

		/**
		 * Walks the declared values in order and keeps those that occur among the results, so
		 * result values that are not declared are dropped. Example: declared A, B, C and results
		 * C, A give A, C.
		 */
		private DmnFifoSet orderSingleOuputAccordingToOutputValues(
				List<DmnObject> unorderedPrimitives) {

			if (outputClauses.size() > 1) {
				throw new IllegalStateException();
			}

			DmnFifoSet orderedResult = new DmnFifoSet();

			List<DmnObject> outputValues = evalOutputValues(outputClauses.get(0));
			for (DmnObject value : outputValues) {
				if (unorderedPrimitives.contains(value)) {
					orderedResult = orderedResult.with(value);
				}
			}

			return orderedResult;

		}

	}

	/**
	 * At least one rule must match (checked by the constraint methods), and several candidate
	 * conclusions are merged into a single variable value.
	 */
	abstract class AbstractSingleHitEvaluator extends AbstractEvaluator {

		AbstractSingleHitEvaluator(Session session, boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		/**
		 * Folds every object into the first one's variable form and condenses the result; an empty
		 * list throws IllegalStateException.
		 */
		protected DmnObject combine(List<DmnObject> objects) {
			if (objects.isEmpty()) {
				throw new IllegalStateException();
			} else {
				Iterator<DmnObject> objectIterator = objects.iterator();
				DmnObject firstObject = objectIterator.next();
				DmnVariableObject variableResult = firstObject
						.asVariableObject();
				while (objectIterator.hasNext()) {
					DmnObject nextObject = objectIterator.next();
					variableResult = variableResult.combineWith(nextObject);
				}
				return variableResult.condense();
			}
		}

		@Override
		DmnObject partialEvalResult() {
			List<DmnObject> conclusions = evalRemainingConclusions();
			recordDecisionProgress(conclusions);
			if (conclusions.size() == 1) {
				return conclusions.get(0);
			} else {
				return combine(conclusions);
			}
		}

		@Override
		boolean areEvalConstraintsViolated() {
			return rulesThatMatched().isEmpty();
		}

		@Override
		boolean arePartialEvalConstraintsViolated() {
			return rulesThatMatched().isEmpty();
		}

		/**
		 * The single-result overload always reports full progress.
		 */
		void recordDecisionProgress(DmnObject singleResult) {
			getTrace().recordFullProgress();
		}

		/**
		 * Reports full progress when all conclusions are equal. It reports none when no rule was
		 * filtered out. Otherwise it reports some. Example: 4 rules, of which 2 match with
		 * different outputs, gives some progress.
		 */
		void recordDecisionProgress(List<DmnObject> resultList) {
			Set<DmnObject> resultSet = new HashSet<>(resultList);
			if (resultSet.size() == 1) {
				getTrace().recordFullProgress();
			} else if (rulesThatMatched().size() == rules.size()) {
				getTrace().recordNoProgress();
			} else {
				getTrace().recordSomeProgress();
			}
		}

	}

	/**
	 * Full evaluation requires exactly one matching rule: zero or two or more yields DmnNull.
	 * Partial evaluation only requires at least one.
	 */
	class SingleUniqueHitEvaluator extends AbstractSingleHitEvaluator {

		SingleUniqueHitEvaluator(Session session, boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		boolean areEvalConstraintsViolated() {
			return rulesThatMatched().size() != 1;
		}

		@Override
		boolean arePartialEvalConstraintsViolated() {
			return rulesThatMatched().isEmpty();
		}

		@Override
		DmnObject evalResult() {
			return evalRemainingConclusions().get(0);
		}

	}

	class SingleAnyHitEvaluator extends AbstractSingleHitEvaluator {

		SingleAnyHitEvaluator(Session session, boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		/**
		 * Equal conclusions collapse in the DmnFifoSet, so several matching rules that agree still
		 * give one result.
		 */
		@Override
		DmnObject evalResult() {
			DmnFifoSet resultSet = new DmnFifoSet(evalRemainingConclusions());
			if (resultSet.size() == 1) {
				return resultSet.anyOne();
			} else {
				logInfo(
						"The result candidates are not equal, more than one possbible result is available.");
				return new DmnNull();
			}
		}

	}

	/**
	 * Without any wildcard match the candidate is certain, so progress is full however many rules
	 * were tested.
	 */
	abstract class AbstractPartialEvalToSingleValueEvaluator
			extends AbstractSingleHitEvaluator {

		AbstractPartialEvalToSingleValueEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		void recordDecisionProgress(List<DmnObject> results) {
			if (includesWildcardMatch) {
				super.recordDecisionProgress(results);
			} else {
				getTrace().recordFullProgress();
			}
		}

	}

	/**
	 * Tests whole rules one at a time, in rule order, instead of filtering clause by clause;
	 * rulesToMatch is never reduced, and matches are collected in rulesThatMatchedList.
	 */
	class SingleFirstHitEvaluator
			extends AbstractPartialEvalToSingleValueEvaluator {

		private List<DtRule> rulesThatMatchedList = new ArrayList<>();

		SingleFirstHitEvaluator(Session session, boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		protected List<DtRule> rulesThatMatched() {
			return Collections.unmodifiableList(rulesThatMatchedList);
		}

		/**
		 * Every input expression is evaluated again for each rule tested. The method returns true
		 * (stop scanning) only for a rule matched without an uncertain match. Example: rule 1
		 * matches only because an input is unknown, and rule 2 matches for certain: both are
		 * collected and scanning stops after rule 2.
		 */
		boolean partialEvalRule(DtRule rule) {
			boolean ruleContainsWildcardMatch = false;
			for (InputClause inputClause : inputClausesInExclusionOrder()) {
				DmnObject inputValue = inputClause.inputExpression
						.partialEval(session);
				InputEntry inputEntry = rule.findInputEntry(inputClause);
				if (!matches(inputValue, inputEntry.expression)) {
					return false;
				} else {
					boolean isWildcardExpr = inputEntry.expression instanceof WildCardExpression;
					if (inputValue.isIndefinite() && !isWildcardExpr) {
						recordWildcardMatch();
						ruleContainsWildcardMatch |= true;
					}
				}
			}
			rulesThatMatchedList.add(rule);
			// stop immediately if match is certain, otherwise try to find
			// subsequent matching rules
			return !ruleContainsWildcardMatch;
		}

		/**
		 * Unlike clause filtering, input values here are not recorded on the trace.
		 */
		boolean evalRule(DtRule rule) {
			for (InputClause inputClause : inputClausesInExclusionOrder()) {
				DmnObject inputValue = inputClause.inputExpression.eval(session);
				InputEntry inputEntry = rule.findInputEntry(inputClause);
				if (!matches(inputValue, inputEntry.expression)) {
					return false;
				}
			}
			rulesThatMatchedList.add(rule);
			return true;
		}

		@Override
		void reduceRules() {
			// Iterates a copy of the rules and stops at the first rule that matches completely.
			for (DtRule rule : new ArrayList<>(rulesToMatch)) {
				boolean isFullMatch = evalRule(rule);
				if (isFullMatch) {
					break;
				}
			}
		}

		@Override
		void partialEvalReduceRules() {
			// This loop only records whether any input was definite; the rules are matched in the
			// loop after it.
			for (InputClause inputClause : inputClausesInExclusionOrder()) {
				boolean isWildcardInput = inputClause.inputExpression
						.partialEval(session).isIndefinite();
				if (!isWildcardInput) {
					recordDefiniteInput();
				}
			}
			for (DtRule rule : new ArrayList<>(rulesToMatch)) {
				boolean isFullMatch = partialEvalRule(rule);
				if (isFullMatch) {
					break;
				}
			}
		}

		@Override
		DmnObject evalResult() {
			// The inherited constraint rejects an empty match list, so index 0 exists here.
			return evalConclusion(rulesThatMatched().get(0));
		}

		@Override
		DmnObject partialEvalResult() {
			// With an uncertain match, every collected candidate up to the first certain match is
			// merged; otherwise the single certain first match is returned.
			if (includesWildcardMatch) {
				List<DmnObject> resultList = evalRemainingConclusions();
				recordDecisionProgress(resultList);
				return combine(resultList);
			}
			DmnObject singleResult = evalConclusion(rulesThatMatched().get(0));
			recordDecisionProgress(singleResult);
			return singleResult;
		}

	}

	/**
	 * Distinct conclusions are ordered by the declared output values, and the first one has the
	 * highest priority.
	 */
	class SinglePriorityHitEvaluator
			extends AbstractPartialEvalToSingleValueEvaluator {

		SinglePriorityHitEvaluator(Session session, boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		private DmnFifoSet priorityEvalResult() {
			DmnFifoSet outputs = new DmnFifoSet(evalRemainingConclusions());
			DmnFifoSet orderedOutputs = orderOutputAccordingToOutputValues(
					outputs);
			return orderedOutputs;
		}

		@Override
		DmnObject evalResult() {
			DmnFifoSet orderedOutputs = priorityEvalResult();
			// May be empty even when rules matched, because conclusions absent from the declared
			// output values are dropped by the ordering.
			if (orderedOutputs.isEmpty()) {
				logInfo(
						"Could not determine an output, list of candidates is empty.");
				return new DmnNull();
			} else {
				// first one is the highest one on the list
				return orderedOutputs.first();
			}
		}

		@Override
		DmnObject partialEvalResult() {
			// Progress is recorded on the ordered list, and with an uncertain match all the
			// ordered candidates are merged.
			List<DmnObject> orderedOutputs = priorityEvalResult().asList();
			recordDecisionProgress(orderedOutputs);
			if (includesWildcardMatch) {
				return combine(orderedOutputs);
			} else if (orderedOutputs.isEmpty()) {
				logInfo(
						"Could not determine an output, list of candidates is empty.");
				return new DmnNull();
			} else {
				return orderedOutputs.get(0);
			}
		}

	}

	/**
	 * Partial evaluation reuses evalResult on the reduced rule set and checks the same constraint
	 * as full evaluation.
	 */
	abstract class AbstractMultipleHitEvaluator extends AbstractEvaluator {

		AbstractMultipleHitEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		final DmnObject partialEvalResult() {
			DmnObject result = evalResult();
			recordDecisionProgress();
			return result;
		}

		/**
		 * No definite input at all gives no progress, any uncertain match gives some progress, and
		 * otherwise progress is full.
		 */
		private void recordDecisionProgress() {
			if (hasOnlyWildcardInput()) {
				getTrace().recordNoProgress();
			} else if (includesWildcardMatch) {
				getTrace().recordSomeProgress();
			} else {
				getTrace().recordFullProgress();
			}
		}

		@Override
		boolean arePartialEvalConstraintsViolated() {
			return areEvalConstraintsViolated();
		}

	}

	/**
	 * Returns all conclusions in rule order, duplicates included; the constraint never fails, so
	 * no matches give an empty list.
	 */
	class MultipleHitRuleOrderEvaluator extends AbstractMultipleHitEvaluator {

		MultipleHitRuleOrderEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		DmnObject evalResult() {
			return evalMultiple();
		}

		DmnList evalMultiple() {
			return new DmnList(evalRemainingConclusions());
		}

		@Override
		boolean areEvalConstraintsViolated() {
			return false;
		}

	}

	/**
	 * Duplicates collapse, and the rest are sorted by the declared output values; no matches give
	 * an empty set.
	 */
	class MultipleHitOutputOrderEvaluator extends AbstractMultipleHitEvaluator {

		MultipleHitOutputOrderEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		DmnObject evalResult() {
			DmnFifoSet outputs = new DmnFifoSet(evalRemainingConclusions());
			DmnFifoSet orderedOutputs = orderOutputAccordingToOutputValues(
					outputs);
			return orderedOutputs;
		}

		@Override
		boolean areEvalConstraintsViolated() {
			return false;
		}

	}

	class MultipleHitCollectDefaultEvaluator extends MultipleHitRuleOrderEvaluator {

		MultipleHitCollectDefaultEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

	}

	/**
	 * With one output clause, the conclusions are aggregated directly. With several, each clause's
	 * field is pulled out of the composites and aggregated separately into a new composite. No
	 * matches give DmnNull through the constraint.
	 */
	abstract class AbstractMultipleHitCollectNumberEvaluator
			extends MultipleHitCollectDefaultEvaluator {

		AbstractMultipleHitCollectNumberEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		DmnObject evalResult() {
			List<DmnObject> outputObjects = evalMultiple().asList();
			if (outputClauses.size() == 1) {
				return aggregate(outputObjects);
			} else {
				List<DmnComposite> compositeOutputs = asListOfComposites(
						outputObjects);
				DmnCompositeImpl result = new DmnCompositeImpl();
				for (OutputClause outputClause : outputClauses) {
					List<DmnObject> clauseParts = collectParts(
							compositeOutputs, outputClause.id);
					DmnObject aggregatedClauseValue = aggregate(clauseParts);
					result.add(outputClause.id, outputClause.name,
							aggregatedClauseValue);
				}
				return result;
			}
		}

		@Override
		boolean areEvalConstraintsViolated() {
			return rulesThatMatched().isEmpty();
		}

		private List<DmnObject> collectParts(List<DmnComposite> composites,
				String id) {
			List<DmnObject> result = new ArrayList<>();
			for (DmnComposite obj : composites) {
				result.add(obj.resolveFully(id));
			}
			return result;
		}

		List<DmnComposite> asListOfComposites(List<DmnObject> objects) {
			List<DmnComposite> result = new ArrayList<>();
			for (DmnObject obj : objects) {
				result.add((DmnComposite) obj);
			}
			return result;
		}

		/**
		 * Any non-numeric value throws IllegalStateException; the whole aggregation runs inside
		 * Formulae.invokeWithNullFallBack.
		 */
		private List<DmnNumeric> asListOfNumerics(List<DmnObject> objects) {
			List<DmnNumeric> result = new ArrayList<>();
			for (DmnObject obj : objects) {
				if (obj instanceof DmnNumeric) {
					result.add((DmnNumeric) obj);
				} else {
					throw new IllegalStateException();
				}
			}
			return result;
		}

		DmnObject aggregate(List<DmnObject> outputClauseValues) {
			return Formulae.invokeWithNullFallBack(() -> aggregateNumerics(
					asListOfNumerics(outputClauseValues)));
		}

		abstract DmnObject aggregateNumerics(List<DmnNumeric> numerics);

		/**
		 * With uncertain matches, the min, max or average of any non-empty subset of the values
		 * lies between their overall minimum and maximum, so that range is returned.
		 */
		DmnNumeric minMax(List<DmnNumeric> numerics) {
			DmnList numericDmnList = new DmnList(numerics);
			DmnNumeric lowerBound = Formulae.min(numericDmnList);
			DmnNumeric upperBound = Formulae.max(numericDmnList);
			return DmnNumericRange.from(lowerBound, upperBound);
		}

	}

	class MultipleHitCollectSumEvaluator
			extends AbstractMultipleHitCollectNumberEvaluator {

		MultipleHitCollectSumEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		/**
		 * Without wildcard matches, the result is the plain sum of all the values.
		 */
		@Override
		DmnNumeric aggregateNumerics(List<DmnNumeric> numerics) {
			DmnList numericDmnList = new DmnList(numerics);
			// Under wildcard matches any subset of rules may apply: the lowest possible sum is
			// taken as the sum of the values that are not strictly positive (the minimum value
			// when there are none), the highest as the sum of the strictly positive ones;
			// e.g. 3, -2, 5 gives the range -2..8.
			if (includesWildcardMatch) {
				List<DmnNumeric> nonPositives = collectNonPositives(numerics);
				DmnNumeric lowerBound = nonPositives.isEmpty()
						? Formulae.min(numericDmnList)
						: Formulae.sum(new DmnList(nonPositives));
				DmnNumeric upperBound = Formulae
						.sum(new DmnList(collectPositives(numerics)));
				return DmnNumericRange.from(lowerBound, upperBound);
			} else {
				return Formulae.sum(numericDmnList);
			}
		}

		/**
		 * Counts a value as positive only when isPositive is all-true, so values whose sign is
		 * uncertain go to the non-positive side.
		 */
		private List<DmnNumeric> collectNonPositives(List<DmnNumeric> numerics) {
			List<DmnNumeric> result = new ArrayList<>();
			for (DmnNumeric numeric : numerics) {
				if (!numeric.isPositive().allTrue()) {
					result.add(numeric);
				}
			}
			return result;
		}

		private List<DmnNumeric> collectPositives(List<DmnNumeric> numerics) {
			List<DmnNumeric> result = new ArrayList<>();
			for (DmnNumeric numeric : numerics) {
				if (numeric.isPositive().allTrue()) {
					result.add(numeric);
				}
			}
			return result;
		}

	}

	class MultipleHitCollectAverageEvaluator
			extends AbstractMultipleHitCollectNumberEvaluator {

		MultipleHitCollectAverageEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		/**
		 * Sums from zero and divides by the count. Example: 2, 4, 9 gives 15 / 3 = 5. The
		 * constraint guarantees at least one value, so the count is never zero.
		 */
		@Override
		DmnNumeric aggregateNumerics(List<DmnNumeric> numerics) {

			if (includesWildcardMatch) {
				return minMax(numerics);
			}

			DmnNumeric sum = new DmnNumber(0);
			for (DmnNumeric numeric : numerics) {
				sum = sum.add(numeric);
			}
			return sum.divideBy(new DmnNumber(numerics.size()));

		}

	}

	class MultipleHitCollectMinEvaluator
			extends AbstractMultipleHitCollectNumberEvaluator {

		MultipleHitCollectMinEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		DmnNumeric aggregateNumerics(List<DmnNumeric> numerics) {
			if (includesWildcardMatch) {
				return minMax(numerics);
			} else {
				return Formulae.min(new DmnList(numerics));
			}
		}

	}

	class MultipleHitCollectMaxEvaluator
			extends AbstractMultipleHitCollectNumberEvaluator {

		MultipleHitCollectMaxEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		DmnNumeric aggregateNumerics(List<DmnNumeric> numerics) {
			if (includesWildcardMatch) {
				return minMax(numerics);
			} else {
				return Formulae.max(new DmnList(numerics));
			}
		}

	}

	/**
	 * Extends the default collector rather than the numeric one, so its constraint never fails: no
	 * matches without an uncertain match give 0. It counts every matched conclusion, duplicates
	 * included. With an uncertain match the result is a range from 1 to the count, for example
	 * 1..3 when three rules are kept.
	 */
	class MultipleHitCollectCountEvaluator
			extends MultipleHitCollectDefaultEvaluator {

		MultipleHitCollectCountEvaluator(Session session,
				boolean evaluatePartially) {
			super(session, evaluatePartially);
		}

		@Override
		DmnObject evalResult() {
			DmnList resultList = evalMultiple();
			DmnNumber resultSize = new DmnNumber(resultList.size());
			if (includesWildcardMatch) {
				return DmnNumericRange.from(new DmnNumber(1), resultSize);
			} else {
				return resultSize;
			}
		}

	}

}
