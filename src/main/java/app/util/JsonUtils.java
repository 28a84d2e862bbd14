/*
 * Helpers over org.json objects: expansion of ${...} bind variables, recursive merging of one
 * object into another, and null-tolerant walking of nested objects.
 */
package app.util;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import errors.BindFormatException;

public abstract class JsonUtils {
    /**
     * Takes the string stored under key value in context and replaces each ${...} bind with the
     * expansion of the first '|'-separated alternative whose key exists; an alternative may start
     * with [name] steps walking nested objects from ancestor. Example: "Hi ${[user]name|guest}"
     * uses ancestor.user.name if present, else ancestor.guest, else nothing. On a format error the
     * raw string is returned.
     */
    static public String expandString(String value, JSONObject context, JSONObject ancestor) {
        String result = context.optString(value);
        if ((result.length() < 4) || (0 > result.indexOf('$'))) {
            return result;
        }
        try {
            final char[] chars = result.toCharArray();
            int begin;
            int end;
            int last;
            int tokenEnd;
            int contextPathBegin;
            int contextPathEnd;
            String path;
            int pathEnd;
            JSONObject current;
            final StringBuilder builder = new StringBuilder();
            last = 0;
            // A bind needs '$', '{', one character and '}', so '$' is sought only up to three
            // characters before the end; the tail is copied after the loop.
            final int limit = chars.length - 3;
            for (begin = last; begin < limit; ++begin) {
                end = begin;
                while ((end < limit) && (('$' != chars[end]) || ('{' != chars[end + 1]))) {
                    ++end;
                }
                if (end >= limit) {
                    break;
                }
                if (begin < end) {
                    builder.append(chars, begin, (end - begin));
                }
                begin = end + 2;
                for(end = begin; (end < chars.length) && ('}' != chars[end]); ++end);
                if (end >= chars.length) {
                    end -= 2;
                    throw new BindFormatException("Unterminated bind variable at " + end);
                }
                
                // Alternatives are tried left to right; break stops at the first whose key exists
                // in current, and if none matches the bind adds nothing.
                do {
                    for (tokenEnd = begin; (tokenEnd < end) && ('|' != chars[tokenEnd]); ++tokenEnd);
                    // each alternative resolves its [context] path starting from the ancestor object
                    current = ancestor;
                    contextPathBegin = begin;
                    while ((contextPathBegin < tokenEnd) && ('[' == chars[contextPathBegin])) {
                        contextPathEnd = contextPathBegin + 1;
                        while ((contextPathEnd < tokenEnd) && (']' != chars[contextPathEnd])) {
                            ++contextPathEnd;
                        }
                        if (contextPathEnd >= tokenEnd) {
                            throw new BindFormatException("Unterminated context at " + contextPathBegin);
                        }
                        // An empty [] step is skipped and leaves current unchanged.
                        if (contextPathBegin + 1 < contextPathEnd) {
                            pathEnd = (contextPathEnd - (contextPathBegin + 1));
                            current = current.optJSONObject(new String(chars, (contextPathBegin + 1), pathEnd));
                            if (null == current) {
                                throw new BindFormatException("Missing context at " + contextPathBegin);
                            }
                        }
                        contextPathBegin = contextPathEnd + 1;
                    }
                    if (contextPathBegin < tokenEnd) {
                        path = new String(chars, contextPathBegin, (tokenEnd - contextPathBegin));
                        if (current.has(path)) {
                            // Recursion expands binds inside the resolved value, again resolving
                            // context paths from the same ancestor.
                            builder.append(expandString(path, current, ancestor));
                            break;
                        }
                    }
                    begin = tokenEnd + 1;
                } while (begin < end);
                // begin lands on the closing brace, and the loop's increment steps past it.
                begin = end;
            }
            if (begin < chars.length) {
                builder.append(chars, begin, (chars.length - begin));
            }
            result = builder.toString();
        } catch (BindFormatException exception) {
            Log.e("JSONUtils", "getExpandedString: Format exception key(" + value + ") - " + exception.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Copies every key of to into from and returns from. Where both hold objects under a key they
     * are merged recursively; otherwise a value is written only if overwrite is set or from lacks
     * the key. If either side is null, from is returned as is, possibly null.
     */
    static public JSONObject merge(JSONObject from, JSONObject to, boolean overwrite) {
        if ((null == from) || (null == to)) {
            return from;
        }
        String key;
        JSONObject fromObject;
        Iterator<String> keys = to.keys();
        while(keys.hasNext()) {
            key = keys.next();
            Object value = to.opt(key);
            if ((value instanceof JSONObject) && (from.opt(key) instanceof JSONObject)) {
                merge(from.optJSONObject(key), (JSONObject)value, overwrite);
            } else if (overwrite || !from.has(key)) {
                try {
                    // Nested JSONObjects from to are copied level by level into a fresh object, so
                    // from does not share them with to.
                    if (value instanceof JSONObject) {
                        value = merge(new JSONObject(), (JSONObject)value, overwrite);
                    }
                    from.put(key, value);
                } catch(JSONException e) { };
            }
        }
        return from;
    }

    /**
     * Follows the path keys one level at a time; a missing or non-object step yields a new empty
     * object, so the result is never null. optNested(o, "a", "b") returns o.a.b.
     */
    static public JSONObject optNested(JSONObject object, String... path) {
        String key;
        for (int j = path.length; (null != object) && (0 < j); --j) {
            key = path[path.length - j];
            object = object.optJSONObject(key);
        }
        return object != null ? object : new JSONObject();
    }
}
