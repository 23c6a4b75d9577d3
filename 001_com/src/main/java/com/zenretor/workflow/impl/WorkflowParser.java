/*
 * Converts an API workflow into its runtime form in a fixed order: variables, then the nested
 * activity tree with each scope's transitions, then activity types and input bindings, then the
 * trigger, and finally the parse listener. A stack of ParseContext entries records where parsing
 * is, and every push is paired with a pop in a finally block, so the stack unwinds even when
 * parsing throws. getLocation joins the names on that stack to prefix each warning and error, and
 * findVariable walks it from the innermost entry outwards to resolve variable ids. Collaborators
 * such as the data type factory and the condition parser are looked up in the dependencies, and a
 * missing one is recorded as a warning or an error rather than thrown. Warnings, errors and the
 * case variable are never reset, so a second parse on the same instance keeps what the first one
 * collected.
 */
package com.zenretor.workflow.impl;

import com.zenretor.product.types.CaseIdType;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.InputParameter;
import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.api.workflow.Trigger;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.template.Hint;
import com.zenretor.workflow.impl.template.Hints;
import com.zenretor.workflow.impl.template.TextTemplate;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflow.ExpressionImpl;
import com.zenretor.workflow.impl.workflow.RelativeTimeImpl;
import com.zenretor.workflow.impl.workflow.TransitionImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an API workflow into a parsed workflow: variables with runtime types, activities with one
 * activity type instance each, transitions with parsed conditions, and the trigger. Problems are
 * collected as warnings and errors, prefixed with where in the workflow they were found.
 */
public class WorkflowParser {

  private static final Logger log = LoggerFactory.getLogger(WorkflowParser.class);

  /** Implementations of built-in API classes live in this package. */
  static final String BUILT_IN_TYPES_PACKAGE = "com.zenretor.workflow.impl.activity.types.";

  /**
   * Source of the optional collaborators read through getOpt; when it is null, every lookup yields
   * null.
   */
  public Dependencies dependencies;
  /** The first context is the one of the workflow, its element the API workflow. */
  public Stack<ParseContext> contextStack = new Stack<>();
  /**
   * Each entry already carries its location prefix; hasErrors and getIssueReport read these lists.
   */
  public List<String> warnings = new ArrayList<>();
  public List<String> errors = new ArrayList<>();

  /**
   * Created on the first lookup of the case id that no declared variable answers, then reused for
   * every later lookup by this parser.
   */
  protected VariableImpl caseVariable;

  public WorkflowParser(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  public WorkflowImpl parse(AbstractWorkflow workflow) {
    WorkflowImpl workflowImpl = new WorkflowImpl();
    workflowImpl.workflow = workflow;
    workflowImpl.id = workflow.getId();
    workflowImpl.sourceWorkflowId = workflow.getSourceWorkflowId();
    // Properties are copied one entry at a time, and a workflow without properties is simply
    // skipped.
    if (workflow.getProperties() != null) {
      for (Map.Entry<String,Object> property : workflow.getProperties().entrySet()) {
        workflowImpl.setProperty(property.getKey(), property.getValue());
      }
    }
    // With this context at the bottom, every message starts with "workflow", e.g. "workflow /
    // activity 'a' / transition 't': ".
    pushContext("workflow", null, workflowImpl, workflow);
    try {
      workflowImpl.variables = parseVariables(workflow.getVariables());
      workflowImpl.activities = parseActivities(workflow.getActivities(), workflowImpl, null);
      // Transitions need the activity maps, so they can only be parsed after parseActivities has
      // built every scope.
      workflowImpl.startActivities = parseTransitions(workflow.getTransitions(), workflowImpl.activities);
      // Types and inputs come after the whole tree is built, so binding and expression parsing can
      // look up variables declared in any scope of the workflow.
      parseActivityTypes(workflowImpl.activities);
      workflowImpl.trigger = parseTrigger(workflow.getTrigger(), workflowImpl);
      for (WorkflowParseListener parseListener : findParseListeners()) {
        parseListener.workflowParsed(workflow, workflowImpl, this);
      }
    } finally {
      popContext();
    }
    return workflowImpl;
  }

  /**
   * Keys are variable ids in declaration order; a repeated id replaces the earlier variable but
   * keeps its first position in the LinkedHashMap, and a variable without id is reported and
   * dropped.
   */
  protected Map<String,VariableImpl> parseVariables(List<Variable> variables) {
    Map<String,VariableImpl> variableImpls = new LinkedHashMap<>();
    if (variables != null) {
      for (Variable variable : variables) {
        if (variable.getId() == null) {
          addError("Variable without id");
          continue;
        }
        VariableImpl variableImpl = new VariableImpl();
        variableImpl.id = variable.getId();
        variableImpl.variable = variable;
        // The type stays null when the variable declares none or no data type factory is
        // available.
        variableImpl.type = createDataType(variable.getType());
        variableImpls.put(variableImpl.id, variableImpl);
      }
    }
    return variableImpls;
  }

  /** Builds the activities of a scope, with their nested activities and transitions. */
  protected Map<String,ActivityImpl> parseActivities(List<Activity> activities, WorkflowImpl workflowImpl, ActivityImpl parent) {
    // Duplicate activity ids behave like duplicate variable ids: the later activity wins and takes
    // the earlier one's position.
    Map<String,ActivityImpl> activityImpls = new LinkedHashMap<>();
    if (activities != null) {
      for (Activity activity : activities) {
        if (activity.getId() == null) {
          addError("Activity without id");
          continue;
        }
        ActivityImpl activityImpl = new ActivityImpl();
        activityImpl.id = activity.getId();
        activityImpl.activity = activity;
        activityImpl.workflow = workflowImpl;
        activityImpl.parent = parent;
        activityImpls.put(activityImpl.id, activityImpl);
        // The context stays pushed while the children are parsed, so messages about a nested
        // activity read "workflow / activity 'outer' / activity 'inner': ".
        pushContext("activity '" + activityImpl.id + "'", null, workflowImpl, activity).activity = activityImpl;
        try {
          activityImpl.variables = parseVariables(activity.getVariables());
          // Recursion depth equals the nesting depth of the activities.
          activityImpl.activities = parseActivities(activity.getActivities(), workflowImpl, activityImpl);
          activityImpl.startActivities = parseTransitions(activity.getTransitions(), activityImpl.activities);
        } finally {
          popContext();
        }
      }
    }
    return activityImpls;
  }

  /**
   * Connects the activities of one scope and parses the conditions. Returns the activities
   * without incoming transitions, which start when the scope starts.
   */
  protected List<ActivityImpl> parseTransitions(List<Transition> transitions, Map<String,ActivityImpl> activities) {
    // Endpoints are looked up only in this scope's map, so a transition to or from an activity of
    // another scope is skipped with a warning. Example: activities a, b, c with a→b and b→c give
    // targets {b, c} and start activities [a]; a cycle a→b, b→a with no other activity gives an
    // empty list.
    Set<ActivityImpl> targets = new HashSet<>();
    if (transitions != null) {
      for (Transition transition : transitions) {
        ActivityImpl from = activities.get(transition.getFromId());
        ActivityImpl to = activities.get(transition.getToId());
        if (from == null || to == null) {
          addWarning("Transition '%s' from '%s' to '%s' skipped: activity not found", transition.getId(), transition.getFromId(), transition.getToId());
          continue;
        }
        TransitionImpl transitionImpl = new TransitionImpl();
        transitionImpl.id = transition.getId();
        transitionImpl.transition = transition;
        transitionImpl.from = from;
        transitionImpl.to = to;
        // The context's activity is the scope owning both ends, null at workflow level, so a
        // condition resolves variables from that scope outwards.
        pushContext("transition '" + transition.getId() + "'", null, from.workflow, transition).activity = from.parent;
        try {
          transitionImpl.condition = parseCondition(transition.getCondition());
        } finally {
          popContext();
        }
        // The list is created on the first outgoing transition, so an activity without any keeps
        // null.
        if (from.outgoingTransitions == null) {
          from.outgoingTransitions = new ArrayList<>();
        }
        from.outgoingTransitions.add(transitionImpl);
        // The default is matched by id, so a transition without id never becomes the default, and
        // with several equal ids the last one wins.
        if (transitionImpl.id != null && transitionImpl.id.equals(from.activity.getDefaultTransitionId())) {
          from.defaultTransition = transitionImpl;
        }
        targets.add(to);
      }
    }
    return activities.values().stream()
      .filter(activity -> !targets.contains(activity))
      .collect(Collectors.toList());
  }

  /** Creates and parses the activity types once the whole structure and all variables are known. */
  protected void parseActivityTypes(Map<String,ActivityImpl> activities) {
    // Walks the tree depth-first, parent before children.
    for (ActivityImpl activityImpl : activities.values()) {
      pushContext("activity '" + activityImpl.id + "'", null, activityImpl.workflow, activityImpl.activity).activity = activityImpl;
      try {
        parseInputs(activityImpl);
        activityImpl.activityType = createActivityType(activityImpl);
      } finally {
        // Popped before recursing, so a nested activity's messages read "workflow / activity
        // 'inner'" without the parent's name, unlike in parseActivities.
        popContext();
      }
      parseActivityTypes(activityImpl.activities);
    }
  }

  protected void parseInputs(ActivityImpl activityImpl) {
    Map<String,InputParameter> inputs = activityImpl.activity.getInputs();
    // Both maps are created whenever inputs exist, even if no parameter fills them.
    if (inputs != null) {
      activityImpl.inputBindings = new LinkedHashMap<>();
      activityImpl.inputBindingLists = new LinkedHashMap<>();
      for (Map.Entry<String,InputParameter> input : inputs.entrySet()) {
        InputParameter inputParameter = input.getValue();
        if (inputParameter == null) {
          continue;
        }
        // A parameter may carry both a single binding and a list, and then gets an entry in each
        // map; an empty binding is stored as a null value.
        if (inputParameter.getBinding() != null) {
          activityImpl.inputBindings.put(input.getKey(), parseBinding(castBinding(inputParameter.getBinding()), input.getKey()));
        }
        if (inputParameter.getBindings() != null) {
          List<Binding<Object>> bindings = inputParameter.getBindings().stream()
            .map(this::castBinding)
            .collect(Collectors.toList());
          activityImpl.inputBindingLists.put(input.getKey(), parseBindings(bindings, input.getKey()));
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected Binding<Object> castBinding(Binding<?> binding) {
    return (Binding<Object>) binding;
  }

  /**
   * A new instance of the activity's implementation, parsed. An activity without an
   * implementation class starts its nested activities or, without any, just moves on.
   */
  @SuppressWarnings("unchecked")
  protected AbstractActivityType<?> createActivityType(ActivityImpl activityImpl) {
    Activity activity = activityImpl.activity;
    // The lookup starts at the runtime class of the API activity, so a subclass without its own
    // implementation falls back to one of its superclasses'.
    AbstractActivityType<Activity> activityType = (AbstractActivityType<Activity>) instantiate(findImplementationClass(activity.getClass(), Activity.class));
    if (activityType == null) {
      // Used when no implementation class is found, so every parsed activity ends up with a type.
      activityType = new AbstractActivityType<Activity>(Activity.class) {
        @Override
        public void execute(ActivityInstanceImpl activityInstance) {
          activityInstance.startScope();
        }
      };
    }
    activityType.activity = activity;
    activityType.dependencies = dependencies;
    // Called with the activity's context on the stack, so messages from the implementation carry
    // the activity's location.
    activityType.parse(activityImpl, activity, this);
    return activityType;
  }

  @SuppressWarnings("unchecked")
  protected AbstractTriggerImpl<?> parseTrigger(Trigger trigger, WorkflowImpl workflowImpl) {
    if (trigger == null) {
      return null;
    }
    // A trigger without implementation is only logged at debug level; no warning or error is
    // recorded and the workflow gets no trigger.
    AbstractTriggerImpl<Trigger> triggerImpl = (AbstractTriggerImpl<Trigger>) instantiate(findImplementationClass(trigger.getClass(), Trigger.class));
    if (triggerImpl == null) {
      log.debug("No implementation for trigger " + trigger.getClass().getName());
      return null;
    }
    pushContext("trigger", null, workflowImpl, trigger);
    try {
      triggerImpl.trigger = trigger;
      triggerImpl.dependencies = dependencies;
      triggerImpl.parse(workflowImpl, trigger, this);
    } finally {
      popContext();
    }
    return triggerImpl;
  }

  /**
   * The implementation of an API class: the class with the same name plus "Impl", in the same
   * package or among the built-in types, tried for the API class and then its superclasses up to
   * the base class.
   */
  protected Class<?> findImplementationClass(Class<?> apiClass, Class<?> baseClass) {
    // Stops at the base class itself or at a class outside its hierarchy. Example: for an API
    // class p.Email that extends Activity directly, it tries p.EmailImpl, then the built-in
    // package plus EmailImpl, and then returns null because the next type is Activity.
    for (Class<?> type = apiClass; type != null && type != baseClass && baseClass.isAssignableFrom(type); type = type.getSuperclass()) {
      Class<?> implementationClass = loadClass(type.getName() + "Impl", type);
      if (implementationClass == null) {
        implementationClass = loadClass(BUILT_IN_TYPES_PACKAGE + type.getSimpleName() + "Impl", type);
      }
      if (implementationClass != null) {
        return implementationClass;
      }
    }
    return null;
  }

  protected Class<?> loadClass(String className, Class<?> apiClass) {
    try {
      // Initializes the class and loads it through the API class's class loader, so the
      // implementation must be visible to that loader; only ClassNotFoundException is turned into
      // null.
      return Class.forName(className, true, apiClass.getClassLoader());
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  protected Object instantiate(Class<?> implementationClass) {
    if (implementationClass == null) {
      return null;
    }
    try {
      // Needs a no-argument constructor; any reflective failure becomes an IllegalStateException
      // that aborts the whole parse.
      return implementationClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Couldn't instantiate " + implementationClass.getName() + ": " + e, e);
    }
  }

  /**
   * The parse listener among the dependencies. The dependencies give one object per type, so with
   * several listeners only the last one added runs.
   */
  protected List<WorkflowParseListener> findParseListeners() {
    List<WorkflowParseListener> parseListeners = new ArrayList<>();
    WorkflowParseListener parseListener = getOpt(WorkflowParseListener.class);
    if (parseListener != null) {
      parseListeners.add(parseListener);
    }
    return parseListeners;
  }

  /** The dependency of the type, or null when there is none. */
  protected <T> T getOpt(Class<T> type) {
    // For DefaultDependencies the lookup goes through its brewery's getOpt; other implementations
    // are asked through get, so what a missing type yields there depends on them.
    if (dependencies instanceof DefaultDependencies) {
      return ((DefaultDependencies) dependencies).getBrewery().getOpt(type);
    }
    return dependencies != null ? dependencies.get(type) : null;
  }

  /** The runtime type of an API data type, created by the data type factory in the dependencies. */
  public DataTypeImpl<?> createDataType(DataType type) {
    if (type == null) {
      return null;
    }
    // A missing factory is only a warning, unlike a missing condition parser, which is an error.
    DataTypeFactory dataTypeFactory = getOpt(DataTypeFactory.class);
    if (dataTypeFactory == null) {
      addWarning("No data type factory for %s", type.getClass().getSimpleName());
      return null;
    }
    return dataTypeFactory.createDataType(type);
  }

  /** Null for a missing or empty condition, which means the transition is always taken. */
  protected Predicate<ScopeInstanceImpl> parseCondition(Condition condition) {
    if (condition == null || condition.isEmpty()) {
      return null;
    }
    ConditionParser conditionParser = getOpt(ConditionParser.class);
    if (conditionParser == null) {
      // The transition then has no condition, as if none had been given, and the error is what
      // reports the problem.
      addError("No condition parser for %s", condition.getClass().getSimpleName());
      return null;
    }
    return conditionParser.parseCondition(condition, this);
  }

  public <T> BindingImpl<T> parseBinding(Binding<T> binding, String bindingName) {
    if (binding == null || binding.isEmpty()) {
      return null;
    }
    // The context has neither workflow nor activity, so findVariable skips it and resolves from
    // the enclosing contexts.
    pushContext(bindingName, null, null, binding);
    try {
      BindingImpl<T> bindingImpl = new BindingImpl<>();
      bindingImpl.value = binding.getValue();
      bindingImpl.type = createDataType(binding.getType());
      if (binding.getExpression() != null) {
        bindingImpl.expression = parseExpression(binding.getExpression());
        // An explicit binding type wins; otherwise the expression's type is used.
        if (bindingImpl.type == null) {
          bindingImpl.type = bindingImpl.expression.type;
        }
      }
      if (binding.getTemplate() != null) {
        bindingImpl.template = parseTextTemplate(binding.getTemplate());
      }
      return bindingImpl;
    } finally {
      popContext();
    }
  }

  /** Null for null; empty bindings are left out. */
  public <T> List<BindingImpl<T>> parseBindings(List<Binding<T>> bindings, String bindingsName) {
    if (bindings == null) {
      return null;
    }
    List<BindingImpl<T>> bindingImpls = new ArrayList<>();
    for (int i = 0; i < bindings.size(); i++) {
      // Names keep the original index, e.g. bindings [b0, empty, b2] under "to" give two results
      // whose messages read "to[0]" and "to[2]".
      BindingImpl<T> bindingImpl = parseBinding(bindings.get(i), bindingsName + "[" + i + "]");
      if (bindingImpl != null) {
        bindingImpls.add(bindingImpl);
      }
    }
    return bindingImpls;
  }

  public ExpressionImpl parseExpression(String expressionText) {
    ExpressionImpl expression = new ExpressionImpl();
    // The expression gets this parser, so it can resolve variables in the current context and
    // report problems with their location.
    expression.parse(expressionText, this);
    return expression;
  }

  @SuppressWarnings("unchecked")
  public RelativeTimeImpl parseRelativeTime(RelativeTime relativeTime) {
    if (relativeTime == null) {
      return null;
    }
    RelativeTimeImpl relativeTimeImpl = new RelativeTimeImpl();
    relativeTimeImpl.relativeTime = relativeTime;
    // The base binding is cast to a Joda LocalDateTime binding without a check, and its messages
    // carry the name "base".
    relativeTimeImpl.base = parseBinding((Binding<org.joda.time.LocalDateTime>) relativeTime.getBase(), "base");
    return relativeTimeImpl;
  }

  /** Null for a null text. */
  public TextTemplate parseTextTemplate(String text, Hint... hints) {
    return text != null ? new TextTemplate(text, new Hints(hints), this) : null;
  }

  /**
   * The declaration of a variable visible in the current context. "case" is the case of the
   * workflow instance unless a variable has that id.
   */
  public VariableImpl findVariable(String variableId) {
    VariableImpl variable = null;
    // Searches from the innermost context outwards and stops at the first match. Example: with
    // workflow, activity 'a' and a binding on the stack, the binding is skipped, then 'a' is
    // asked, then the workflow.
    for (int i = contextStack.size() - 1; i >= 0 && variable == null; i--) {
      ParseContext context = contextStack.get(i);
      if (context.activity != null) {
        variable = context.activity.findVariableByIdRecursive(variableId);
      } else if (context.workflow != null) {
        variable = context.workflow.findVariableByIdRecursive(variableId);
      }
    }
    // The case variable is only used when no declared variable has that id, so a declared "case"
    // variable takes precedence.
    if (variable == null && ScopeInstanceImpl.CASE_VARIABLE_ID.equals(variableId)) {
      if (caseVariable == null) {
        caseVariable = new VariableImpl();
        caseVariable.id = variableId;
        caseVariable.type = createDataType(CaseIdType.INSTANCE);
      }
      variable = caseVariable;
    }
    return variable;
  }

  /**
   * Returns the context so that callers can set its activity right after pushing.
   */
  public ParseContext pushContext(String name, WorkflowInstanceImpl workflowInstance, WorkflowImpl workflow, Object element) {
    ParseContext context = new ParseContext();
    context.name = name;
    context.workflowInstance = workflowInstance;
    context.workflow = workflow;
    context.element = element;
    contextStack.push(context);
    return context;
  }

  public void popContext() {
    // Must match an earlier push; on an empty stack Stack.pop throws EmptyStackException.
    contextStack.pop();
  }

  public void addWarning(String message, Object... messageArgs) {
    // The message is a String.format pattern, so a literal percent sign must be written as %%.
    String warning = getLocation() + String.format(message, messageArgs);
    log.debug("Parse warning: " + warning);
    warnings.add(warning);
  }

  public void addError(String message, Object... messageArgs) {
    String error = getLocation() + String.format(message, messageArgs);
    log.debug("Parse error: " + error);
    errors.add(error);
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  /** The errors and warnings, one per line, errors first. */
  public String getIssueReport() {
    StringBuilder report = new StringBuilder();
    for (String error : errors) {
      report.append("Error: ").append(error).append("\n");
    }
    for (String warning : warnings) {
      report.append("Warning: ").append(warning).append("\n");
    }
    return report.toString();
  }

  protected String getLocation() {
    // Contexts without a name are left out; an empty stack gives no prefix at all.
    String location = contextStack.stream()
      .map(context -> context.name)
      .filter(name -> name != null)
      .collect(Collectors.joining(" / "));
    return location.isEmpty() ? "" : location + ": ";
  }

  /**
   * Where the parser is: the element being parsed and the workflow, activity and workflow
   * instance whose variables expressions can use.
   */
  public static class ParseContext {
    public String name;
    /**
     * Every push made in this class passes null here.
     */
    public WorkflowInstanceImpl workflowInstance;
    public WorkflowImpl workflow;
    /** The enclosing activity, null at the top level of the workflow. */
    public ActivityImpl activity;
    public Object element;
  }

  /** Creates runtime data types; the data type service implements it. */
  public interface DataTypeFactory {
    DataTypeImpl<?> createDataType(DataType type);
  }

  /** Parses conditions into tests on a scope instance; the condition service implements it. */
  public interface ConditionParser {
    Predicate<ScopeInstanceImpl> parseCondition(Condition condition, WorkflowParser parser);
  }
}
