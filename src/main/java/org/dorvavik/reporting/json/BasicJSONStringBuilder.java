/*
 * Builds JSON text piece by piece: a property is "name": value, a complex property nests
 * properties in an object, and encloseInRoot makes the finished object. Values given to these
 * methods are inserted as they are, so text from users passes through cleanString first.
 */
package org.dorvavik.reporting.json;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public abstract class BasicJSONStringBuilder {

    /**
     * Escapes a text for use inside a JSON string: quotes, backslashes, line breaks and other
     * control characters; null gives an empty text.
     */
    public static String cleanString(String text) {
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * @return "name": "value"
     */
    public static String createSingleProperty(String name, String value) {
        return "\"" + name + "\": \"" + value + "\"";
    }

    /**
     * @return "name": {property, property, ...}
     */
    public static String createComplexProperty(String name, String... properties) {
        return "\"" + name + "\": {" + String.join(", ", properties) + "}";
    }

    /**
     * @return "name": [{value}, {value}, ...], each value being the members of one object
     */
    public static String createArrayOfComplexValues(String name, List<String> values) {
        return "\"" + name + "\": [" + values.stream().map(value -> "{" + value + "}").collect(Collectors.joining(", ")) + "]";
    }

    /**
     * The comment body as a document with one paragraph holding the cleaned text.
     *
     * @return "body": {"type": "doc", ...}
     */
    public static String createBodyProperty(String cleanText) {
        return "\"body\": {\"type\": \"doc\", \"version\": 1, \"content\": [{\"type\": \"paragraph\", \"content\": [{\"type\": \"text\", \"text\": \""
                + cleanText + "\"}]}]}";
    }

    /**
     * @return {property}
     */
    public static String encloseInRoot(String property) {
        return "{" + property + "}";
    }
}
