/*
 * Checks how JsonUtils.expandString resolves ${...} bindings, and how JsonUtils.merge copies one
 * object's keys into another.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void expandStringTakesTheFirstPresentAlternativeAndNestedContexts() throws Exception {
        // ${missing|[pack]name} falls through to the second alternative, a bracketed path into
        // nested objects. The value found is expanded again, so "Cats ${n}" becomes "Cats 2", and
        // [pack][author]first reaches two levels down to "Ann".
        JSONObject root = new JSONObject(
                "{\"title\":\"${missing|[pack]name} by ${[pack][author]first}\","
                + "\"pack\":{\"name\":\"Cats ${n}\",\"author\":{\"first\":\"Ann\"}},\"n\":\"2\"}");
        assertEquals("Cats 2 by Ann", JsonUtils.expandString("title", root, root));
    }

    @Test
    public void expandStringLeavesAMalformedBindingAsItIs() throws Exception {
        // An unclosed ${ is kept as literal text instead of failing the whole string.
        JSONObject root = new JSONObject("{\"title\":\"Pack ${name\",\"name\":\"Cats\"}");
        assertEquals("Pack ${name", JsonUtils.expandString("title", root, root));
    }

    @Test
    public void mergeKeepsExistingValuesUnlessOverwritingAndMergesNestedObjects() throws Exception {
        JSONObject from = new JSONObject("{\"a\":1,\"n\":{\"x\":1}}");
        JSONObject to = new JSONObject("{\"a\":2,\"b\":3,\"n\":{\"x\":2,\"y\":2}}");
        // merge writes into its first argument. With overwrite false, only keys missing from from
        // are added ("b", and "n"'s "y"), and nested objects are merged key by key rather than
        // replaced.
        JsonUtils.merge(from, to, false);
        assertEquals(1, from.getInt("a"));
        assertEquals(3, from.getInt("b"));
        assertEquals(1, from.getJSONObject("n").getInt("x"));
        assertEquals(2, from.getJSONObject("n").getInt("y"));
        JsonUtils.merge(from, to, true);
        assertEquals(2, from.getInt("a"));
        assertEquals(2, from.getJSONObject("n").getInt("x"));
        // A key added to to afterwards does not appear in from, so merged nested objects are
        // copies, not shared.
        to.getJSONObject("n").put("z", 1);
        assertFalse(from.getJSONObject("n").has("z"));
    }
}
