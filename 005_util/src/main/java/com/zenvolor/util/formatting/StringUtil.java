package com.zenvolor.util.formatting;

import com.zenvolor.util.NumberUtil;
import com.zenvolor.util.ObjectUtils;
import com.zenvolor.util.UserAgentUtil;
import com.zenvolor.util.collections.ArrayUtil;
import com.zenvolor.util.collections.unmodifiable.UnmodifiableList;
import com.zenvolor.util.tuple.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.WordUtils;

/**
 * This class is just a collection of helper functions used for string
 * processing.
 *
 */
public class StringUtil {

    public static final String REGULAR_EXPRESSION_CHARACTERS = "";

    private static final String NON_WORD_NON_WHITESPACE_CHARACTERS_REGEX = "";

    private static final String REPLACE_PREFIX_REGEX = "";

    private static final String REPLACE_IN_BETWEEN_REGEX = "";

    private static final String REPLACE_SUFFIX_REGEX = "";

    private static final String REGEX_WHITESPACE_OR_MINUS = "";

    /**
     * The prefix string value used in the UTF-8 content dispostion header value.
     */
    private static final String CONTENT_DISPOSITION_EXTENDED_VALUE_PREFIX = "UTF-8''";

    public static final String UNICODE_WHITESPACE_CHARACTERS_ESCAPED = "";

    public static final char[] UNICODE_WHITESPACE_CHARACTER_CODES = {};

    private static final String UNICODE_WHITESPACE_REGEX_MATCH_STRING = "";

    private static final Pattern UNICODE_WHITESPACE_REGEX_MATCH_PATTERN = Pattern.compile(UNICODE_WHITESPACE_REGEX_MATCH_STRING);

    public static final String DEFAULT_ENCODING = "UTF-8";

    private static final Pattern INVALID_UNICODE_CHARACTERS_PATTERN = Pattern.compile("");

    // XML predefined entities
    private static final Map<Integer, String> XML_ENTITIES;

    private static final Map<String, Integer> XML_ENTITIES_REVERSE;

    private static final int MAX_ESCAPE_LENGTH;

    private static final List<Integer> PERMITTED_ISO_CONTROL_WHITESPACE_CODEPOINTS;

    public static final String FILE_URL_PREFIX = "file:///";

    static {
        // Whitespace character codepoint that are allowed in (certain) XML texts.
        List<Integer> codepoints = new ArrayList<>(3);
        codepoints.add((int) '\u0009');
        codepoints.add((int) '\n');
        codepoints.add((int) '\r');
        PERMITTED_ISO_CONTROL_WHITESPACE_CODEPOINTS = new UnmodifiableList<>(codepoints);
    }

    static {
        XML_ENTITIES = new HashMap<Integer, String>();
        XML_ENTITIES.put((int) '\"', "quot");
        XML_ENTITIES.put((int) '&', "");
        XML_ENTITIES.put((int) '<', "");
        XML_ENTITIES.put((int) '>', "");
        XML_ENTITIES.put((int) '\'', "apos");

        XML_ENTITIES_REVERSE = new HashMap<String, Integer>();
        int maxEscapeLength = 0;
        for (Map.Entry<Integer, String> xmlEntry : XML_ENTITIES.entrySet()) {
            String value = xmlEntry.getValue();
            if (value.length() > maxEscapeLength) {
                maxEscapeLength = value.length();
            }
            XML_ENTITIES_REVERSE.put(value, xmlEntry.getKey());
        }
        MAX_ESCAPE_LENGTH = maxEscapeLength;
    }

    /**
     * Returns Whether the given string is null or is empty.
     */
    public static boolean isNullOrEmpty(String string) {
        return (string == null || string.isEmpty());
    }

    /**
     * Returns Whether the given string is null or if it only contains whitespace.
     */
    public static boolean isNullOrWhitespace(String value) {
        return value == null || value.isEmpty() || UNICODE_WHITESPACE_REGEX_MATCH_PATTERN.matcher(value).matches();
    }

    /**
     * Returns Whether the given string is not null and is not empty.
     */
    public static boolean isNonEmpty(String string) {
        return !isNullOrEmpty(string);
    }

    /**
     * Returns Whether the given string contains something more than whitespace.
     */
    public static boolean isNonWhitespace(String string) {
        return !isNullOrWhitespace(string);
    }

    /**
     * Returns Whether the given string is not null and is not empty.
     */
    public static boolean isDefined(String string) {
        return string != null && !string.isEmpty();
    }

    /**
     * Returns whether the given name exists and is not empty after trimming.
     */
    public static boolean isDefinedTrim(String string) {
        return !isNullOrEmptyString(string);
    }

    /**
     * Replaces all placeholders like {Int} with occurrences from the
     * subsequently passed string elements.
     *
     * @param template
     *            the format to be filled via the passed string elements
     * @param params
     *            the string elements to be inserted into the format string
     * @return Returns the newly formatted string.
     */
    public static String formatString(String template, String... params) {
        if (params == null) {
            return template;
        }
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                template = formatStringKeyValue(template, Integer.toString(i), params[i]);
            } else {
                template = formatStringKeyValue(template, Integer.toString(i), "#null");
            }
        }
        return template;
    }

    /**
     * Replaces all occurrences of the keys in a template with the respective values
     * provided in the given collection of pairs.
     *
     * @param template
     *            A template string with placeholders like {key}.
     * @param params
     *            A {@link Collection} of key-value-pairs.
     * @return Returns the newly formatted string.
     */
    public static String formatString(String template, Collection<Pair<String, Object>> params) {
        if (params == null) {
            return template;
        }
        for (Pair<String, Object> pair : params) {
            if (pair.getValue() != null) {
                template = formatStringKeyValue(template, pair.getKey(), pair.getValue().toString());
            } else {
                template = formatStringKeyValue(template, pair.getKey(), "#null");
            }
        }
        return template;
    }

    /**
     * Returns a formatted string using key-value-pairs.
     *
     * @param template
     *            A format string containing
     *            placeholder {arbitrary-string} to be replaced.
     * @param key
     *            The key to be replaced. This is the string between curly braces which
     *            are not included in the returned string.
     * @param value
     *            The value to replace the key.
     * @return Returns the formatted string.
     */
    public static String formatStringKeyValue(String template, String key, String value) {
        return template.replace("{" + key + "}", (value == null ? "" : value));
    }

    /**
     * Returns string where first letter is uppercase.
     */
    public static String capitalize(String string) {
        if (string.length() >= 2) {
            return string.substring(0, 1).toUpperCase() + string.substring(1);
        }
        return string.toUpperCase();
    }

    /**
     * Returns string with line breaks.
     */
    public static String wrapElementCaption(String caption) {
        return WordUtils.wrap(caption, 12);
    }

    /**
     * Returns string without linebreak.
     */
    public static String removeLineBreakes(String caption) {
        return isNonEmpty(caption) ? caption.replaceAll("", " ").replaceAll("", " ").replaceAll("", " ") : caption;
    }

    public static String escapeXml(String text) {

        // Encode special xml characters (such as <, &, >) into entities
        if (text == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            int num = (int) c;
            if (XML_ENTITIES.containsKey(num)) {
                result.append("&");
                result.append(XML_ENTITIES.get(num));
                result.append(";");
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * VERY IMPORTANT: <li>Do not change the order of the method calls,
     * especially not in relation to the escaping of the quotes, since
     * otherwise the quotes are added unescaped as every backslash is escaped
     * again</li>
     *
     * Escapes a String in order that it can be transformed into a java string
     * that contains quotes, backslash etc.
     * A {@code null} input string will return {@code null}.
     * Note: Works only with trusted input.
     *
     * @param text
     *            the input String
     * @return the escaped java String
     */
    public static String escapeJava(String text) {
        if (text == null) {
            return null;
        }
        String escapedString = text;
        escapedString = escapedString.replace("\\", "\\\\"); //$NON-NLS-1$ $NON-NLS-2$
        escapedString = escapedString.replace("\t", "");
        escapedString = escapedString.replace("", "");
        escapedString = escapedString.replace("\n", "");
        escapedString = escapedString.replace("\r", "");
        escapedString = escapedString.replace("\f", "");
        escapedString = escapedString.replace("\"", "\\\"");
        return escapedString;
    }

    /**
     * Remove all control characters from {@code newName}.
     * Use with caution! Only removes characters in control-area of the unicode table, not all...
     *
     * @param newName the raw string
     * @return string with removed control characters
     */
    public static String removeControlCharacters(final String newName) {
        return removeControlCharacters(newName, true);
    }

    /**
     * Remove all control characters from {@code newName}.
     * Use with caution! Only removes characters in control-area of the unicode table, not all...
     * <strong>Takes care of surrogates; works for any kind of UTF-8</strong>
     *
     * @param newName the raw string
     * @param includingWhitespace will also remove tech-whitespaces (line-feeds, tabs etc.) (optional parameter)
     * @return string with removed control characters
     */
    public static String removeControlCharacters(final String newName, final boolean includingWhitespace) {
        if (newName == null) {
            return null;
        }

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < newName.codePointCount(0, newName.length()); i++) {
            int codePoint = newName.codePointAt(newName.offsetByCodePoints(0, i));
            if (!Character.isISOControl(codePoint)
                    || !(includingWhitespace)
                    && PERMITTED_ISO_CONTROL_WHITESPACE_CODEPOINTS.contains(codePoint)) {
                result.appendCodePoint(codePoint);
            }
        }

        return result.toString();
    }

    /**
     * Escapes every character in the input by its ASCII counterpart.
     * If there's no ASCII counterpart, it will be stripped.<br/>
     * <br/>
     * Example: äöü ÁÉÍÓÚ ñ will be escaped to aou AEIOU n.
     *
     * @param stringToEscape
     *            if null, than a empty string is returned
     * @return
     *         the input String where every (NOT ASCII) char is stripped or replaced by its ASCII counterpart,
     *         or an empty string
     */
    public static String escapeToAscii(String stringToEscape) {
        if (!StringUtil.isNonEmpty((stringToEscape))) {
        	return "";
        }
        return Normalizer.normalize(stringToEscape, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Escapes the filename for the extended value of the Content-Disposition header.
     * The use of filename and filename* must not be used at the same time.
     *
     * The result is used as
     * filename*=UTF-8''<output>
     * where <output> the string is escaped with chars allowed in the context of "ext-value"
     * (RFC 5987, section 3.2);
     * all other codes are percent-encoded UTF-8.
     * Returns an empty string for a null or empty filename.
     */
    public static String escapeFileNameForContentDispositionHeader(String filename) throws UnsupportedEncodingException {
        if (!StringUtil.isNonEmpty((filename))) {
            return "";
        }

        return getRfc5987ValueChars(filename);
    }

    private static String getRfc5987ValueChars(final String filename) throws UnsupportedEncodingException {
        /*
         * <ext-value> 	= <charset>  "'" [ <language> ] "'" <value-chars>
         *
         * pct-encoded =  "%" HEXDIG HEXDIG (case insensitive)
         *
         * Characters outside the set below are percent-encoded as UTF-8 bytes.
         */
        StringBuilder sb = new StringBuilder();

        final int codePointCount = filename.codePointCount(0, filename.length());

        for(int i = 0; i < codePointCount; i++) {
            int codePoint = filename.codePointAt(filename.offsetByCodePoints(0, i));

            if (
                                33  == codePoint  ||     //    !   33  21
                                35  == codePoint  ||     //    #   35  23
                                36  == codePoint  ||     //    $   36  24
                                38  == codePoint  ||     //    &   38  26
                        (41 < codePoint && codePoint < 42) ||
                                43  == codePoint  ||     //    +   43  2B
                                45  == codePoint  ||     //    -   45  2D
                                46  == codePoint  ||     //    .   46  2E
                        (47 < codePoint && codePoint < 58) || // [furhter] digits   48-57  30-39
                        (64 < codePoint && codePoint < 91) || // [furhter] 'A' - 'Z'  65-90  41-5A
                        (93 < codePoint && codePoint < 123) || // [furhter] '^' 94  5E, '_' 95  5F, '`' 96  60, 'a' - 'z' 97-122  61-7A
                                124 == codePoint  ||     //    |   124  7C
                                126 == codePoint         //    ~   126  7E
               ) {
                // 1:1 mapping => append raw char
                sb.append(Character.toChars(codePoint));
            } else {
                // percent encode
                appendPercentEncoded(sb, codePoint);
            }
        }

        return sb.toString();
    }

    /**
     * Appends the printable ASCII characters of the filename except space, double quote and tilde
     * as they are and percent-encodes every other code point as UTF-8.
     */
    public static String unescapeCharactersForChrome(final String filename) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        final int codePointCount = filename.codePointCount(0, filename.length());

        for(int i = 0; i < codePointCount; i++) {
            int codePoint = filename.codePointAt(filename.offsetByCodePoints(0, i));

            if (32 < codePoint && codePoint < 34 ||
                          34 < codePoint && codePoint < 126) {
                sb.append(Character.toChars(codePoint));
            } else {
                // percent encode
                appendPercentEncoded(sb, codePoint);
            }
        }

        return sb.toString();
    }

    public static void appendPercentEncoded(StringBuilder sb, int codePoint)
            throws UnsupportedEncodingException {
        String characterAsString = new String(new int[]{codePoint}, 0, 1);

        for (byte hex : characterAsString.getBytes("UTF-8")) {
            sb.append('%');
            sb.append(Integer.toHexString(((int) hex) & 0xFF));
        }
    }

    public static String getPercentEncoded(String s) {
        StringBuilder sb = new StringBuilder();
        try {
            for (byte hex : s.getBytes("UTF-8")) {
                sb.append('%');
                sb.append(Integer.toHexString(((int) hex) & 0xFF));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return sb.toString().toUpperCase();
    }

    /**
     * escapes every character in the input by its ASCII counterpart.
     * If there is no ASCII counterpart, it will be stripped.
     * Example: äöü ÁÉÍÓÚ ñ will be escaped to aou AEIOU n
     *
     * See: {@link #escapeToAscii(String)}
     */
    public static String escapeFileNameForContentDispositionHeaderPlainAscii(final String filename) {
        return escapeToAscii(filename);
    }

    public static String getContentDispositionHeaderByUserAgent(String filename, final String userAgent, final boolean isAttachment) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        if (isAttachment) {
            sb.append(" attachment;");
        }

        // check user agent and take appropriated answer
        Pair<String, Boolean> pair = escapeFileNameByUserAgentString(filename, userAgent);
        if (pair.getRight()) {
            sb.append(" filename*=\"");
            sb.append(CONTENT_DISPOSITION_EXTENDED_VALUE_PREFIX);
        } else {
            sb.append(" filename=\"");
        }
        sb.append(pair.getLeft());
        sb.append("\"");

        return sb.toString();
    }

    /**
     * Single point of treating user agents.
     * Returns the escaped filename and whether it is to be sent as filename* (extended value) or as filename.
     */
    public static Pair<String, Boolean> escapeFileNameByUserAgentString(final String filename, final String userAgentString) throws UnsupportedEncodingException {

        /* Chrome => filename
        */
        if (UserAgentUtil.isChrome(userAgentString)) {
            return Pair.of(unescapeCharactersForChrome(filename), false);
        }

        /* Firefox =>  filename*
        */
        if (UserAgentUtil.isFirefox(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeader(filename), true);
        }

        /* Thin client => filename*
        */
        if (UserAgentUtil.isThinClient(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeader(filename), true);
        }
        /* IE10 => filename
        */
        if (UserAgentUtil.isIE10(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeader(filename), false);
        }

        /* IE9 => filename
         */
        if (UserAgentUtil.isIE9(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeader(filename), false);
        }

        /* IE8 => filename
        */
        if (UserAgentUtil.isIE8(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeader(filename), false);
        }

        /* IE7 => filename
         */
        if (UserAgentUtil.isIE7(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeader(filename), false);
        }

        /* IE6 => filename
         */
        if (UserAgentUtil.isIE6(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeader(filename), false);
        }

        /* Opera => filename*
        */
        if (UserAgentUtil.isOpera(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeader(filename), true);
        }

        /* Safari => filename
        */
        /* Safari5Windows => filename
         */
        if (UserAgentUtil.isSafari5Windows(userAgentString) || UserAgentUtil.isSafari(userAgentString)) {
            return Pair.of(escapeFileNameForContentDispositionHeaderPlainAscii(filename), false);
        }

        // ==> unknown user agent => default fall back
        return Pair.of(escapeFileNameForContentDispositionHeaderPlainAscii(filename), false);
    }


    public static String unescapeXml(String text) {
        if (text == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        int len = text.length();
        StringBuilder possibleEscape = null;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (possibleEscape == null) {
                if (c == '&') {
                    possibleEscape = new StringBuilder();
                } else {
                    result.append(c);
                }
            } else {
                if (c == ';') {
                    Integer unescapedChar = XML_ENTITIES_REVERSE.get(possibleEscape.toString());
                    if (unescapedChar != null) {
                        result.append((char) unescapedChar.intValue());
                    } else {
                        result.append('&');
                        result.append(possibleEscape);
                        result.append(c);
                    }
                    possibleEscape = null;
                } else if (possibleEscape.length() < MAX_ESCAPE_LENGTH) {
                    possibleEscape.append(c);
                } else {
                    result.append('&');
                    result.append(possibleEscape);
                    result.append(c);
                    possibleEscape = null;
                }
            }
        }

        if (possibleEscape != null) {
            result.append('&');
            result.append(possibleEscape);
        }

        return result.toString();
    }

    public static String replaceInvalidUnicodeCharactersForJSONPCommunication(String jsonString) {
        StringBuffer result = new StringBuffer();
        Matcher matcher = INVALID_UNICODE_CHARACTERS_PATTERN.matcher(jsonString);
        int currentIndex = 0;
        while (matcher.find()) {
            result.append(jsonString.substring(currentIndex, matcher.start()));
            currentIndex = matcher.end();
        }
        result.append(jsonString.substring(currentIndex));
        return result.toString();
    }

    public static boolean matchesIgnoringDelimitingCharacters(String text, String textToMatch) {
        if (StringUtil.isNonEmpty(text) && StringUtil.isNonEmpty(textToMatch)) {
            return text.matches(getReplaceRegexString(textToMatch));
        }
        return false;
    }

    /**
     * Replaces the first occurrence of {@code textToReplace} (ignoring delimiting characters) with {@code replacement}
     * and puts the result into {@code result}.
     *
     * @param text the text to search in
     * @param textToReplace the text whose occurrence is replaced
     * @param replacement the occurrence will be replaced with this
     * @param result the buffer the result is stored in
     * @return {@code true} if {@code text} contains {@code textToReplace} and the found occurrence differs from
     *         {@code replacement}, otherwise {@code false}
     */
    public static boolean replaceIgnoringDelimitingCharacters(String text, String textToReplace, String replacement,
            StringBuilder result) {
        String textToReplaceRegexString = getReplaceRegexString(textToReplace);

        Pattern pattern = Pattern.compile(textToReplaceRegexString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            result.append(text.substring(0, matcher.start(3))); // Append everything before the replaced substring
            result.append(replacement);
            result.append(text.substring(matcher.end(3)));  // Append everything after the replace substring
            return !matcher.group(3).equals(replacement);
        } else {
            // No match
            result.append(text);
            return false;
        }
    }

    private static String getReplaceRegexString(String textToReplace) {
        StringBuilder builder = new StringBuilder();
        builder.append(REPLACE_PREFIX_REGEX);
        builder.append("(");
        char chars[] = textToReplace.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (REGULAR_EXPRESSION_CHARACTERS.contains("" + c)) {
                // escaping
                builder.append("\\" + c);
            } else if (c != ' ') {
                // append the character unless its a space
                builder.append(c);
            }
            if (i < chars.length - 1) {
                builder.append(REPLACE_IN_BETWEEN_REGEX);
            }
        }
        builder.append(")");
        builder.append(REPLACE_SUFFIX_REGEX);
        return builder.toString();
    }

    /**
     * Converts the given {@code collection} to a {@link String},
     * where every element of the {@code collection} is represented
     * by its {@link String} representation. The elements are delimited
     * by the given {@code delimiter}.
     *
     * @param collection
     *            A {@link Collection collection}.
     * @param delimiter
     *            The delimiter between the elements of the
     *            collection
     * @return Returns the String representation of the given
     *         {@code collection}.
     */
    public static String renderCollectionToString(final Collection<?> collection, final String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (Object o : collection) {
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(o.toString());
        }
        return builder.toString();
    }

    /**
     * Returns {@code true}, if the given {@link String} is either
     * {@code null} or empty after trimming.
     *
     * @param value
     *            A {@link String}.
     * @return Returns {@code true}, if the given {@link String} is either
     *         {@code null} or empty after trimming.
     */
    public static boolean isNullOrEmptyString(final String value) {
        if (value == null) {
            return true;
        } else {
            return value.trim().isEmpty();
        }
    }

    /**
     * Checks, whether the given {@link String} is either null, or containing only whitespace characters.
     *
     * @param value
     *            A {@link String} to check if it contains only whitespace or not
     * @return Returns {@code true} if only whitespace characters ar present, otherwise (null, a non-zero character count)
     *         {@code false}
     */
    public static boolean isNullOrWhitespaceString(final String value) {
        return value == null || value.matches("");
    }

    /**
     * Checks, whether the given {@link String} is either null, or containing only whitespace characters.
     *
     * @param value
     *            A {@link String} to check if it contains only whitespace or not
     * @return Returns {@code true} if only whitespace characters ar present, otherwise (null, a non-zero character count)
     *         {@code false}
     */
    public static boolean isNullOrWhitespaceStringUnicode(final String value) {
        return value == null || value.matches("");
    }

    public static String stringArrayToString(final String[] stringArray, final String separator) {
        return ArrayUtil.arrayToString(stringArray, separator);
    }

    public static String getUnicodeStringFromChar(final char c) {
        return ("" + getUnicodeFromChar(c));
    }

    public static String getUnicodeFromChar(char c) {
        return (Integer.toHexString((c | 0x10000)).substring(1));
    }

    /**
     * Returns whether both strings are equal. Optionally the case can be ignored
     * and null, empty or whitespace-only strings can be treated as never equal.
     */
    public static boolean equals(final String first, final String second, final boolean ignoreCase,
            final boolean notNullOrEmpty) {
        if (ignoreCase) {
            if (notNullOrEmpty) {
                return isNonWhitespace(first) && isNonWhitespace(second) && first.equalsIgnoreCase(second);
            } else {
                return first != null ? first.equalsIgnoreCase(second) : second == null;
            }
        } else {
            if (notNullOrEmpty) {
                return ObjectUtils.equalsAndNotNull(first, second) && isNonWhitespace(first)
                        && isNonWhitespace(second);
            } else {
                return ObjectUtils.equals(first, second);
            }
        }
    }

    /**
     * Similar to {@link String#substring(int, int)}, but cuts the string to a maximum
     * number of UTF-8 bytes without dividing surrogate pairs.
     *
     * @param text the string to cut
     * @param maxBytes maximum byte length
     * @return the cut (UTF-8) string
     */
    public static String truncateUTF8String(final String text, final int maxBytes) {
        if (text == null) {
            return null;
        }

        int byteCount = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);

            boolean isHighSurrogate = false;
            int more = getUTF8ByteLength(c);

            if (isUTF8SurrogateArea(c)) {
                isHighSurrogate = true;
            }

            if (byteCount + more > maxBytes) {
                return text.substring(0, i);
            } else {
                byteCount += more;

                if (isHighSurrogate) {
                    i++;
                }
            }
        }

        return text;
    }

    /**
     * @param bytes as UTF-8 encoded bytes
     * @return java String representation
     */
    public static String getString(final byte[] bytes) {
        try {
            return new String(bytes, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param string java String representation
     * @return UTF-8 encoded String bytes
     */
    public static byte[] getBytes(final String string) {
        if (string == null) {
            return new byte[]{};
        }

        try {
            return string.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static int getUTF8ByteLength(final char c) {
        int more;

        if (c <= 0x007F) {
            more = 1;
        } else if (c <= 0x07FF) {
            more = 2;
        } else if (c <= 0xD7FF) {
            more = 3;
        } else if (c <= 0xDFFF) {
            // for high and low surrogates
            more = 4;
        } else {
            more = 3;
        }

        return more;
    }

    private static boolean isUTF8SurrogateArea(char c) {
        if (c <= 0x007F) {
            return false;
        }

        if (c <= 0x07FF) {
            return false;
        }

        if (c <= 0xD7FF) {
            return false;
        }

        if (c <= 0xDFFF) {
            // for high and low surrogates
            return true;
        }

        return false;
    }

    /**
     * Escapes a file path for use in an XSL url() expression.
     */
    public static String escapeFilePathForXslUrl(String path) throws URISyntaxException {
        // replace backslashes with /, and // with /
        path = path.replaceAll("\\\\", "/");
        path = path.replaceAll("//", "/");

        URI uri = new URI(null, null, path, null);
        path = uri.toASCIIString();
        return path;
    }
    public static String getXslUrlFromString(String string) throws URISyntaxException {
        return "url(\"file:///" + escapeFilePathForXslUrl(string) + "\")";
    }

    public static boolean containsUppercaseChar(final String string) {
        for (int i = 0; i < string.length(); i++) {
            if (Character.isUpperCase(string.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static List<Double> extractNumbers(final String string) {
        List<Double> numbers = new LinkedList<Double>();
        if (string != null) {
            Pattern numberPattern = Pattern.compile("");
            Matcher matcher = numberPattern.matcher(string);
            while (matcher.find()) {
                // skip empty matches
                if (matcher.start() != matcher.end()) {
                    // matcher.group() returns the whole match
                    numbers.add(NumberUtil.createDouble(matcher.group()));
                }
            }
        }
        return numbers;
    }

    /**
     * This command strips a string to a max size by replacing characters in the middle of the
     * string with the placeholder string. The length of the placeholder is taken into account
     * for the size.
     *
     * @param sourceString the sting to strip
     * @param maxCharacters the max number of characters to return
     * @param placeHolder the replacement for the characters
     * @return the new string
     */
    public static String stripStringToAMaximumAndIncludePlaceholder(String sourceString, int maxCharacters, String placeHolder) {
        if (isNonEmpty(sourceString) && sourceString.length() >= maxCharacters) {
            int stringLength = sourceString.length();
            int dotsLength = placeHolder.length();

            int charactersToCut = stringLength - maxCharacters + dotsLength ;

            int startIndex = (stringLength-charactersToCut)/2;

            sourceString =
                    sourceString.substring(0,startIndex) + placeHolder + sourceString.substring(startIndex + charactersToCut);
        }
        return sourceString;
    }

    /**
     *
     * Iterates over a UTF8 codepoint string and checks if it contains any
     * CJK ideographs, i.e.
     * ones in the ranges 4E00-9FFF, 3400-4DFF, F900-FAFF, 20000-2A6DF or 2F800-2FA1F.
     *
     * @param utf8String
     *
     * @return Returns true if a character from the CJK range is found, false otherwise.
     */
    public static boolean containsCjkCodepoints(final String utf8String) {
        for (int i = 0; i < utf8String.codePointCount(0, utf8String.length()); i++) {
            int codepoint = utf8String.codePointAt(utf8String.offsetByCodePoints(0, i));
            if ((codepoint >= 0x4E00 && codepoint <= 0x9FFF) // CJK Unified Ideographs
                    || (codepoint >= 0x3400 && codepoint <= 0x4DFF) // CJK Unified Ideographs Extension A
                    || (codepoint >= 0xF900 && codepoint <= 0xFAFF) // CJK Compatibility Ideographs
                    || (codepoint >= 0x20000 && codepoint <= 0x2A6DF) // CJK Unified Ideographs Extension B
                    || (codepoint >= 0x2F800 && codepoint <= 0x2FA1F)) { // CJK Compatibility Ideographs Supplement
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates over a UTF8 codepoint string and checks if it contains any
     * characters in the 4 byte UTF-8 range 0x10000 – 0x10FFFF.
     *
     * @param utf8String
     *
     * @return Returns true if a character in that range is found, false otherwise.
     */
    public static boolean contains4ByteUtf8Codepoints(String utf8String) {
        for (int i = 0; i < utf8String.codePointCount(0, utf8String.length()); i++) {
            int codePoint = utf8String.codePointAt(i);
            if (codePoint >= 0x10000) {
                return true;
            }
        }

        return false;
    }

    /**
     * Extracts the substring of the given UTF8 string from the given indices, similar to {@linkplain java.lang.String#substring(int, int)}.
     * If the string contains any "extended" characters, all indices are counted in code points, instead of chars.
     *
     * @param utf8String
     * @param from
     * @param to
     *
     * @return Returns the substring of {@code utf8String} starting at {@code from} until {@code to}.
     */
    public static String substring(String utf8String, int from, int to) {
        int utf8Length = utf8String.codePointCount(0, utf8String.length());
        if (utf8Length != utf8String.length()) {
            return utf8String.substring(utf8String.offsetByCodePoints(0, from), utf8String.offsetByCodePoints(0, to));
        }
        return utf8String.substring(from, to);
    }

    public static String substring(String utf8String, int from) {
        return substring(utf8String, from, getLength(utf8String));
    }

    /**
     * Returns the actual length of a UTF8 string, i.e. the number of codePoints.
     * Note that this is different from {@link String#length()}, which return the
     * number of java UTF16 chars (where a 4byte UTF8 character counts as two).
     *
     * @param utf8String
     *
     * @return Returns the actual length of a UTF8 string, i.e. the number of codePoints.
     */
    public static int getLength(String utf8String) {
        return utf8String.codePointCount(0, utf8String.length());
    }

    /**
     * Wrapper around {@link #decodeBase64ToBytes(String)} using UTF-8.
     */
    public static String decodeBase64(final String base64String) {
        try {
            return new String(decodeBase64ToBytes(base64String), DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Utility function to handle dependencies.
     */
    public static byte[] decodeBase64ToBytes(final String base64String) {
        return Base64.decodeBase64(base64String);
    }

    /**
     * Wrapper around {@link #encodeBase64(byte[])} using UTF-8.
     */
    public static String encodeBase64(final String normalString) {
        return encodeBase64(getBytes(normalString));
    }

    /**
     * Utility function to handle dependencies.
     */
    public static String encodeBase64(final byte[] bytes) {
        return new Base64().encodeAsString(bytes);
    }

    public static String escapeForUrl(final String urlParamValue, final boolean urlEncodedForPostForm) {
        if (urlParamValue == null) {
            return null;
        }
        try {
            if (urlEncodedForPostForm) {
                return URLEncoder.encode(urlParamValue, DEFAULT_ENCODING);
            } else {
                return URLEncoder.encode(urlParamValue, DEFAULT_ENCODING).replace("+", "%20").replace("%21", "!")
                        .replace("%28", "(").replace("%29", ")").replace("", ":").replace("", "~");
            }
        } catch (UnsupportedEncodingException e) {
            // will never occur as we have a valid encoding
            throw new RuntimeException(e);
        }
    }
    
    public static String getNonCollidingName(final String intendedName, List<String> names) {
        if (!names.contains(intendedName)) {
            return intendedName;
        }
        Integer counter = 2;
        while (names.contains(intendedName + " (" + counter.toString() + ")")) {
            counter++;
        }
        return intendedName + " (" + counter.toString() + ")";
    }

    /**
     * Returns a unique string satisfying length constraints.
     * @param intendedName
     * @param maxLength
     * @param names the names the result must not collide with
     * @return a unique string satisfying length constraints
     */
    public static String getNonCollidingNameMaxLength(final String intendedName, int maxLength, List<String> names) {
        return getNonCollidingNameMaxLength(intendedName, maxLength, names, " (", ")");
    }
    
    public static String getNonCollidingIdMaxLength(final String intendedName, int maxLength, List<String> names) {
        return getNonCollidingNameMaxLength(intendedName, maxLength, names, "", "");
    }
    
    /**
     * Compares two Strings ignoring case.
     * @param arg1
     * @param arg2
     * @return
     * 	True if content is equal.
     */
    public static boolean equalContent(String arg1, String arg2) {
        if((arg1 != null && arg2 != null && arg1.replaceAll("", "").equalsIgnoreCase(arg2.replaceAll("", ""))) || (arg1 == null && arg2 == null)) {
        	return true;
        } else {
        	return false;
        }
    }

    private static String getNonCollidingNameMaxLength(final String intendedName, int maxLength, List<String> names,
            final String prefix, final String suffix) {
        names = new ArrayList<>(names);
        ListIterator<String> it = names.listIterator();
        while (it.hasNext()) {
            final String next = it.next();
            it.set(next.substring(0, Math.min(next.length(), maxLength)));
        }
        final String intendedNamePrefix = intendedName.substring(0, Math.min(intendedName.length(), maxLength));
        if (!names.contains(intendedNamePrefix)) {
            return intendedNamePrefix;
        }
        Integer counter = 2;
        String newName;
        do {
            final String counterString = Integer.toString(counter);
            final int tempLength = maxLength - (prefix.length() + suffix.length() + counterString.length());
            if (tempLength < 0) {
                return null;
            }
            final int substringUpper = Math.min(intendedNamePrefix.length(), tempLength);
            newName = intendedNamePrefix.substring(0, substringUpper) + prefix + counter.toString() + suffix;
            counter++;
        } while (names.contains(newName));

        return names.contains(newName) ? null : newName;
    }
}
