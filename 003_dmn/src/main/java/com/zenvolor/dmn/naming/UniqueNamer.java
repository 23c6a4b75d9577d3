/*
 * Turns free-text labels into identifier-style names and makes lists of names unique.
 * createCamelCaseName joins space-separated words in camel case, drops non-alphanumerics and
 * leading non-letters, falls back to EMPTY_NAME_PLACEHOLDER when nothing is left, and appends an
 * underscore to names found in the reserved set. The enum and hierarchy escapers strip non-word
 * characters. The uniqueness methods walk a list in order: the first holder of a name keeps it,
 * and later duplicates get the lowest free numeric suffix from 2 upward via createUniqueName. The
 * static methods share no state except the reserved set, which only its initialiser adds to.
 */
package com.zenvolor.dmn.naming;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.datatypes.EnumItemWithEscapedName;
import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.util.formatting.StringUtil;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UniqueNamer<T extends UniquelyNamable> {

	/**
	 * Returned whenever a label leaves no usable characters, e.g. null, whitespace only, or "123".
	 */
	public static final String EMPTY_NAME_PLACEHOLDER = "newElement";

	private static final String HIERARCHY_SEPARATOR = "/";

	/**
	 * Replaces each HIERARCHY_SEPARATOR in escaped paths; existing underscores are removed first,
	 * so every underscore in the result marks a level.
	 */
	private static final String ESCAPED_LEVEL_SEPARATOR = "_";

	/**
	 * Names that escapeKeywords extends with an underscore; the candidate is trimmed and
	 * lowercased before the lookup.
	 */
	private static final HashSet<String> keywords = new HashSet<String>() {
		private static final long serialVersionUID = 4147608471634700708L;
		{
			add("abstract");
			add("Arrays");
			add("assert");
			add("boolean");
			add("Boolean");
			add("break");
			add("byte");
			add("case");
			add("catch");
			add("char");
			add("class");
			add("Collections");
			add("const");
			add("continue");
			add("default");
			add("do");
			add("double");
			add("Double");
			add("else");
			add("enum");
			add("extends");
			add("final");
			add("finally");
			add("float");
			add("for");
			add("goto");
			add("HashSet");
			add("if");
			add("implements");
			add("import");
			add("instanceof");
			add("int");
			add("interface");
			add("List");
			add("LocalDate");
			add("long");
			add("native");
			add("new");
			add("OffsetDateTime");
			add("OffsetTime");
			add("package");
			add("private");
			add("protected");
			add("public");
			add("return");
			add("Set");
			add("short");
			add("static");
			add("strictfp");
			add("String");
			add("super");
			add("switch");
			add("synchronized");
			add("this");
			add("throw");
			add("throws");
			add("transient");
			add("try");
			add("void");
			add("volatile");
			add("while");
		}};

	/**
	 * Camel Case a String argument.
	 * e.g. create new Case Name
	 * => createNewCaseName
	 *
	 * @param name, e.g. Create new Case
	 */
	public static String createCamelCaseName(String name) {
		// Split below cuts on single spaces only, so tabs or newlines stay inside a word and are
		// later removed as non-alphanumerics.
		if(name == null || name.replaceAll("\\s+", "").isEmpty()) {
			return EMPTY_NAME_PLACEHOLDER;
		}

		// Consecutive spaces produce empty parts that add nothing, e.g. "a  b" splits into "a",
		// "", "b".
		String[] camelCaseHeaders = name.split(" ");

		if(camelCaseHeaders.length == 1) {
			return getSingleHeaderString(camelCaseHeaders[0]);
		}
		else {
			return getCamelCaseHeaderForMultipleParts(camelCaseHeaders);
		}
	}

	private static String getCamelCaseHeaderForMultipleParts(String[] camelCaseHeaders) {
		String firstHeader =
			convertToFirstLetterUpperCaseRestLowerCaseRemoveNonAlphanumerics(camelCaseHeaders[0]);

		// The first word came back capitalised, so this turns "Create" into "create".
		String firstPart = Introspector.decapitalize(firstHeader);
		StringBuilder builder = new StringBuilder(firstPart);

		// Each later word is lowercased, stripped of non-alphanumerics and capitalised, so inner
		// capitals are lost: "new CASE" contributes "New" and "Case".
		for(int i = 1; i < camelCaseHeaders.length; i++) {
			builder.append(convertToFirstLetterUpperCaseRestLowerCaseRemoveNonAlphanumerics(
							camelCaseHeaders[i]));
		}

		String camelCaseResult = builder.toString();

		// The first word may be empty or start with digits, so leading non-letters of the joined
		// text are dropped and the new first letter lowercased, e.g. "2nd Item" joins to "2ndItem"
		// and becomes "ndItem".
		camelCaseResult = Introspector.decapitalize(removeStartingNonAlphaCharacters(camelCaseResult));

		// A label of only digits and symbols, e.g. "1 2", ends empty here and gets the
		// placeholder.
		if(camelCaseResult.isEmpty()) {
			return EMPTY_NAME_PLACEHOLDER;
		}

		camelCaseResult = Introspector.decapitalize(removeStartingNonAlphaCharacters(camelCaseResult));

		return escapeKeywords(camelCaseResult);
	}

	public static String removeStartingNonAlphaCharacters(String camelCaseResult) {
		// Removes the whole leading run of characters outside ASCII a-z and A-Z, including digits,
		// underscores and accented letters, e.g. "_9ab" gives "ab"; a string with no such letter
		// becomes empty.
		Pattern pattern = Pattern.compile("^[^a-zA-Z]*");
		Matcher matcher = pattern.matcher(camelCaseResult);

		return matcher.replaceAll("");
	}

	private static String getSingleHeaderString(String camelCaseHeader) {
		// Unlike the multi-word path this keeps inner capitals, e.g. "maxValue" stays "maxValue".
		String header = camelCaseHeader.replaceAll("[^A-Za-z0-9]", "");
		header = Introspector.decapitalize(removeStartingNonAlphaCharacters(header));

		if(header.isEmpty()) {
			return EMPTY_NAME_PLACEHOLDER;
		}

		// Needed because decapitalize leaves names whose first two characters are uppercase
		// untouched: "URL" passes through it unchanged and becomes "uRL" here.
		header = Character.toLowerCase(header.charAt(0)) +
			header.substring(1, header.length());

		header = escapeKeywords(header);

		return header;
	}

	private static String escapeKeywords(String name) {
		// For example "class" becomes "class_".
		if(keywords.contains(name.trim().toLowerCase())) {
			return name + "_";
		}

		return name;
	}

	private static String convertToFirstLetterUpperCaseRestLowerCaseRemoveNonAlphanumerics(
					String string) {
		// Lowercasing before capitalising leaves only the first letter uppercase, e.g.
		// "hELLO-world" gives "Helloworld".
		String result = string.toLowerCase().replaceAll("[^A-Za-z0-9]","");

		return StringUtil.capitalize(result);
	}

	/**
	 * Copies each item definition's plain name into its unique name, for every clause of the
	 * table.
	 */
	private static void setUniqueNamesForItemDefinitions(DmnDecisionTable table) {
		for (DmnClause clause : table.getAllClauses()) {
			DmnItemDefinition itemDefinition = clause.getItemDefinition();
			itemDefinition.setUniqueName(itemDefinition.getName());
		}
	}

	/**
	 * One renamer receives all tables, so duplicates across tables are seen together.
	 */
	private static void renameDuplicateTableNames(List<DmnDecisionTable> decisionTables){
		EnumColumnRenamer enumColumnRenamer = new EnumColumnRenamer(decisionTables);
		enumColumnRenamer.resolveDuplicationIssues();
	}

	/**
	 * Decisions without a table are skipped; list order follows the set's iteration order.
	 */
	private static List<DmnDecisionTable> toDecisionTables(Set<DmnDefaultDecision> allSubdecisions) {
		List<DmnDecisionTable> result = new ArrayList<DmnDecisionTable>();

		for(DmnDefaultDecision dmnDecision : allSubdecisions) {
			if(dmnDecision.hasDecisionTable()) {
				result.add(dmnDecision.getDecisionTable());
			}
		}

		return result;
	}

	/**
	 * Keeps only letters, digits and underscores, e.g. "A-B c" gives "ABc"; input of only symbols
	 * yields an empty string.
	 */
	public static String escapeEnumEntryName(String originalName) {
		String escapedName = removeAllNonAlphaNumerics(originalName);

		return escapedName;
	}

	public static String escapeJavaString(String originalString) {
		return originalString;
	}

	private static String removeAllNonAlphaNumerics(String originalName) {
		return originalName.replaceAll("[\\W]", "");
	}

	public static List<EnumItemWithEscapedName> makeEnumItemNamesUnique(
					List<EnumItemWithEscapedName> items) {

		List<String> takenNames = new ArrayList<String>();
		List<EnumItemWithEscapedName> uniqueItems = new ArrayList<EnumItemWithEscapedName>();

		// Every item is escaped before any duplicate check, so names that differ only by symbols,
		// such as "a-b" and "a b", collide and the second becomes "ab2".
		makeEnumTitlesJavaCompliant(items);

		// Items are handled in input order, so the first holder of a name keeps it; the returned
		// list holds the same item objects, renamed in place.
		for(EnumItemWithEscapedName enumItem : items) {
			makeEnumNameUnique(takenNames, uniqueItems, enumItem);
		}

		return uniqueItems;
	}

	private static void makeEnumTitlesJavaCompliant(List<EnumItemWithEscapedName> items) {
		for(EnumItemWithEscapedName item : items) {
			String escapedName = item.getEscapedName();
			escapedName = removeAllNonAlphaNumerics(escapedName);

			// Rejects the list at the first item with no word characters; items before it have
			// already been rewritten.
			if(escapedName.isEmpty()) {
				throw new IllegalArgumentException("Illegal item name: " + item.getName());
			}

			item.setEscapedName(escapedName);
		}
	}

	private static void makeEnumNameUnique(List<String> takenNames,
					List<EnumItemWithEscapedName> uniqueItems,
					EnumItemWithEscapedName enumItem) {
		final String name = enumItem.getEscapedName();
		// Duplicates start at suffix 2, so the second "a" becomes "a2".
		int lowestSuffix = 2;

		if(!takenNames.contains(name)) {
			takenNames.add(name);
			uniqueItems.add(enumItem);
		}
		else {
			makeItemUniqueAndAdd(takenNames, uniqueItems, enumItem, name, lowestSuffix);
		}
	}

		private static void makeItemUniqueAndAdd(List<String> takenNames,
						List<EnumItemWithEscapedName> uniqueItems,
						EnumItemWithEscapedName enumItem, final String title, int lowestSuffix) {

		// The suffix is checked only against names taken so far: for "a", "a", "a2" the second
		// becomes "a2", so the third, itself "a2", becomes "a22".
		String uniqueTitle = createUniqueName(title, takenNames, lowestSuffix);
		enumItem.setEscapedName(uniqueTitle);
		takenNames.add(uniqueTitle);
		uniqueItems.add(enumItem);
	}

	/**
	 * Example: "Cars/Sports_Cars/" loses its inner underscore, becomes "Cars_SportsCars_" and then
	 * "Cars_SportsCars".
	 */
	public static String escapeHierarchyEnumItemPath(String originalPath) {
		// Both patterns are regular expressions, but "_" and "/" have no special meaning there and
		// match literally.
		String escapedPath = originalPath.replaceAll(ESCAPED_LEVEL_SEPARATOR,"");
		escapedPath = escapedPath.replaceAll(HIERARCHY_SEPARATOR, ESCAPED_LEVEL_SEPARATOR);
		escapedPath = removeAllNonWordCharacters(escapedPath);
		// Also drops a leading underscore, so "/a/b" ends as "a_b".
		escapedPath = removeStartingNonAlphaCharacters(escapedPath);

		// Only one trailing underscore is removed: "a//" becomes "a__" and then "a_".
		if(stringIsNotEmptyAndLastCharacterIsUnderscore(escapedPath)) {
			escapedPath = escapedPath.substring(0, escapedPath.length() - 1);
		}

		return escapedPath;
	}

	private static boolean stringIsNotEmptyAndLastCharacterIsUnderscore(String toEvaluate) {
		return !toEvaluate.isEmpty() &&
			toEvaluate.lastIndexOf(ESCAPED_LEVEL_SEPARATOR) == (toEvaluate.length() - 1);
	}

	private static String removeAllNonWordCharacters(String toRemoveFrom) {
		return toRemoveFrom.replaceAll("[^\\w]","");
	}

	/**
	 * The collection's iteration order decides which definition keeps a shared unique name; later
	 * ones get the lowest free suffix from 2, and each new name is reserved so later duplicates
	 * cannot reuse it.
	 */
	public void renameDuplicateDefinitions(Collection<DmnItemDefinition> itemDefinitions) {
		List<String> takenNames = new ArrayList<String>();

		for(DmnItemDefinition itemDefinition : itemDefinitions) {
			int lowestSuffix = 2;

			if(!takenNames.contains(itemDefinition.getUniqueName())) {
				takenNames.add(itemDefinition.getUniqueName());
			}
			else {
				String uniqueName =
					createUniqueName(itemDefinition.getUniqueName(), takenNames, lowestSuffix);
				itemDefinition.setUniqueName(uniqueName);
				takenNames.add(uniqueName);
			}
		}
	}

	private static String createUniqueName(
					String nameToChange, List<String> takenNames, int suffix) {

		// Recurses with the next suffix until a free one is found, so depth grows with the run of
		// taken suffixes; the number is appended with no separator.
		if(!takenNames.contains(nameToChange + suffix)) {
			return nameToChange + suffix;
		}
		else {
			return createUniqueName(nameToChange, takenNames, suffix + 1);
		}
	}

}
