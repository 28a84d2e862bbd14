package app.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void expandStringFillsBindingsFromTheContext() throws Exception {
        JSONObject ctx = new JSONObject("{\"title\":\"Pack ${name}\",\"name\":\"Cats\"}");
        assertEquals("Pack Cats", JsonUtils.expandString("title", ctx, ctx));
    }
}
