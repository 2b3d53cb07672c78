/*
 * Runs FeedbackMarkdown.selfTest against the Robolectric application and requires its sample table
 * to report no failures and exactly nineteen passes, printing the failures array as the assertion
 * message when any fail.
 */
package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FeedbackMarkdown's own table of samples (AI replies in the support chat). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMarkdownTest {
    @Test public void selfTestTablePasses() throws Exception {
        JSONObject result = FeedbackMarkdown.selfTest(RuntimeEnvironment.getApplication());
        assertEquals(result.optJSONArray("failures").toString(2), 0, result.getInt("fail"));
        assertEquals(19, result.getInt("pass"));
    }
}
