/*
 * Checks under Robolectric that enrolling against a stopped server returns "no_internet" and
 * leaves the static ServerAPI.hasConnection flag false.
 */
package in.renroza.kardamom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import in.renroza.kardamom.JobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server link's error path: a server that does not answer. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    @Test
    public void serverDownLeavesHasConnectionFalse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server is stopped as soon as it starts, so the enroll call below runs with no server
        // answering.
        JobSupport.startServer(context).stop();

        assertEquals("no_internet", JobSupport.enroll(context, "", ""));
        assertFalse(ServerAPI.hasConnection);
    }
}
