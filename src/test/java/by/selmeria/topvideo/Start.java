/*
 * Calls VideoListFragmentTest's setup, launch and teardown by hand, in the order JUnit would. The
 * fixture's @Before and @After do not run for an instance created inside another test.
 */
package by.selmeria.topvideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, against the stub video server (see README):
 * HomeActivity loads its first page and the rows it lists are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        VideoListFragmentTest app = new VideoListFragmentTest();
        app.setUp();
        app.launch();
        System.out.println("Rows listed: " + app.rows());
        app.tearDown();
    }
}
