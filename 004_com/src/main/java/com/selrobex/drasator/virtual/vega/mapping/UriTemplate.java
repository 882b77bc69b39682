package com.selrobex.drasator.virtual.vega.mapping;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An R2RML string template (<code>http://x/{ID}/{NAME}</code>) that can be matched against a value to find the
 * values of its variables. Braces in the fixed text are escaped with a backslash.
 * <p>
 * For an IRI template a variable's value holds no character that R2RML percent-encodes in IRIs (see
 * {@link EncodeForURI}), so a value such as <code>http://x/1/2</code> splits unambiguously; for a literal template
 * (<code>theLiteral</code>) a value may hold any character.
 * </p>
 */
public final class UriTemplate {

    /**
     * The characters that R2RML percent-encodes when it puts a value into an IRI (all ASCII characters but the
     * unreserved ones), keyed by their encoding. <code>%</code> comes first so that encoding in this order never
     * encodes an encoding again.
     */
    public static final class EncodeForURI {

        public static final Map<String, String> TABLE;

        static {
            Map<String, String> aTable = new LinkedHashMap<>();
            aTable.put("%25", "%");
            for (char c : " !\"#$&'()*+,/:;<=>?@[\\]^`{|}".toCharArray()) {
                aTable.put(String.format("%%%02X", (int) c), String.valueOf(c));
            }
            TABLE = Collections.unmodifiableMap(aTable);
        }

        private EncodeForURI() {
        }
    }

    private static final String IRI_SAFE_VALUE = "[^ !\"#$&'()*+,/:;<=>?@\\[\\\\\\]^`{|}]*";

    private final String mTemplate;

    private final List<String> mVariables = new ArrayList<>();

    private final Pattern mPattern;

    private final boolean mPercentDecode;

    public UriTemplate(String theTemplate, boolean theLiteral) {
        this(theTemplate, theLiteral, false);
    }

    /**
     * @param theTemplate      the template
     * @param theLiteral       whether the template yields literals, whose variable values may hold any character
     * @param thePercentDecode whether matched values are percent-decoded
     */
    public UriTemplate(String theTemplate, boolean theLiteral, boolean thePercentDecode) {
        mTemplate = theTemplate;
        mPercentDecode = thePercentDecode;

        StringBuilder aRegex = new StringBuilder("^");
        StringBuilder aText = new StringBuilder();
        StringBuilder aVar = null;
        for (int i = 0; i < theTemplate.length(); i++) {
            char c = theTemplate.charAt(i);
            if (c == '\\' && i + 1 < theTemplate.length() && aVar == null) {
                aText.append(theTemplate.charAt(++i));
            }
            else if (c == '{' && aVar == null) {
                aRegex.append(Pattern.quote(aText.toString()));
                aText.setLength(0);
                aVar = new StringBuilder();
            }
            else if (c == '}' && aVar != null) {
                mVariables.add(aVar.toString());
                aRegex.append('(').append(theLiteral ? ".*?" : IRI_SAFE_VALUE.replace("*", "*?")).append(')');
                aVar = null;
            }
            else if (aVar != null) {
                aVar.append(c);
            }
            else {
                aText.append(c);
            }
        }
        if (aVar != null) {
            throw new IllegalArgumentException("Unclosed variable in template: " + theTemplate);
        }
        if (aText.length() > 0) {
            aRegex.append(Pattern.quote(aText.toString()));
        }
        mPattern = Pattern.compile(aRegex.append('$').toString(), Pattern.DOTALL);
    }

    /**
     * The names of the template's variables in the order they appear; a variable used twice appears twice.
     */
    public List<String> getVariableNames() {
        return Collections.unmodifiableList(mVariables);
    }

    public boolean matches(String theValue) {
        return match(theValue).isPresent();
    }

    /**
     * The values of the variables for which the template yields the given value; empty if it yields no such value
     * (including when a variable used twice would need two values).
     */
    public Optional<Map<String, String>> match(String theValue) {
        Matcher aMatcher = mPattern.matcher(theValue);
        if (!aMatcher.matches()) {
            return Optional.empty();
        }
        Map<String, String> aResult = new LinkedHashMap<>();
        for (int i = 0; i < mVariables.size(); i++) {
            String aValue = aMatcher.group(i + 1);
            if (mPercentDecode) {
                aValue = percentDecode(aValue);
            }
            String aPrev = aResult.putIfAbsent(mVariables.get(i), aValue);
            if (aPrev != null && !aPrev.equals(aValue)) {
                return Optional.empty();
            }
        }
        return Optional.of(aResult);
    }

    private static String percentDecode(String theValue) {
        if (theValue.indexOf('%') < 0) {
            return theValue;
        }
        ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < theValue.length()) {
            if (theValue.charAt(i) == '%' && i + 2 < theValue.length()
                && isHex(theValue.charAt(i + 1)) && isHex(theValue.charAt(i + 2))) {
                aBytes.write(Integer.parseInt(theValue.substring(i + 1, i + 3), 16));
                i += 3;
            }
            else {
                int aCodePoint = theValue.codePointAt(i);
                byte[] aChar = new String(Character.toChars(aCodePoint)).getBytes(StandardCharsets.UTF_8);
                aBytes.write(aChar, 0, aChar.length);
                i += Character.charCount(aCodePoint);
            }
        }
        return new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    @Override
    public String toString() {
        return mTemplate;
    }
}
