/*
 * Drives HomeActivity's VideoListFragment under Robolectric against the stub VideoServer, which is
 * reached by pointing the JVM's HTTP proxy at its port. Each test launches the activity and waits
 * for the fragment's background loads by polling gamesLoading while idling the main looper. It
 * then checks the adapter's rows, the intents started, the click counters, the ad banners and the
 * toasts. show swaps in a fresh fragment for a category, and answer adds fixed server responses.
 * setUp must come before launch, because the loads go through the proxy it sets.
 */
package by.selmeria.topvideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import by.selmeria.topvideo.zombie.R;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.VideoServer;

@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest {

    /**
     * Page 0 of the default category as rows(): an ad row follows each third video of a page, so
     * eight videos give two ads.
     */
    static final List<String> FIRST_PAGE = Arrays.asList("Zombie Run", "Dead Town", "Night Horde", "AD",
            "Grave Diggers", "Brain Farm", "Last Bus", "AD", "Mall Siege", "Cold Bite");

    HttpServer server;
    HomeActivity activity;
    VideoListFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the proxy then sends every request there, whatever
        // host it names.
        server = VideoServer.start(0);
        proxy(server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The default ProxySelector reads these properties on each request, so changing them mid-test
     * redirects the loads that follow.
     */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts HomeActivity as the app does and waits for its list's first load. */
    void launch() throws InterruptedException {
        // setup() creates, starts, resumes and makes the activity visible, so the fragment and its
        // views exist before the lookup.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        fragment = (VideoListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitLoaded();
    }

    /** Lets the deferred first load start, runs the main looper until no load is in flight, then lays out the list. */
    void waitLoaded() throws InterruptedException {
        // idleFor advances the paused looper's fake clock and runs posts that fall due within 500
        // ms; no real time passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Loads run off the main thread, so real sleeps are needed, and each idle delivers a
        // finished result. The cap of 1000 tries, about 10 s, keeps a hung load from blocking
        // forever; the test then fails on its assertions.
        for (int i = 0; i < 1000 && fragment.gamesLoading; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Videos map to their titles and every other item to "AD", giving a list comparable with
     * FIRST_PAGE.
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fragment.gAdapter.getCount(); i++) {
            VideoListFragment.GamesListItem item = fragment.gAdapter.getItem(i);
            rows.add(item instanceof VideoListFragment.Game ? ((VideoListFragment.Game) item).title : "AD");
        }
        return rows;
    }

    /**
     * Binding the last position through getView, without scrolling, is what makes the fragment ask
     * for the next page in these tests.
     */
    void bindLastRow() {
        fragment.gAdapter.getView(fragment.gAdapter.getCount() - 1, null, fragment.lv);
    }

    /**
     * ListView children exist only for visible rows and are indexed from the first visible one, so
     * position is shifted; a row off screen gives null.
     */
    View row(int position) {
        return fragment.lv.getChildAt(position - fragment.lv.getFirstVisiblePosition());
    }

    /**
     * getNextStartedActivity consumes the intent, so each started activity can be checked only
     * once.
     */
    void assertViewStarted(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void firstPageShowsVideosInOrderWithAnAdRowAfterEveryThird() throws Exception {
        launch();
        assertEquals(FIRST_PAGE, rows());
        // Checks the bound row view as well as the adapter data.
        assertEquals("Zombie Run", ((TextView) row(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void lastRowLoadsNextPageUntilThreeEmptyPages() throws Exception {
        launch();
        bindLastRow();
        waitLoaded();
        List<String> expected = new ArrayList<>(FIRST_PAGE);
        // Page 1 brings two videos and no ad row: ads are counted within a page, and this page has
        // fewer than three videos.
        expected.addAll(Arrays.asList("Rooftop", "Final Wave"));
        assertEquals(expected, rows());

        // One binding is enough to load all three empty pages, since the fragment chains them
        // itself and waitLoaded polls until the chain ends.
        bindLastRow();
        waitLoaded();
        // pages 0 and 1, then three empty pages
        assertEquals(5, fragment.pagesLoaded);
        bindLastRow();
        // After the third empty page, binding the last row starts no further load.
        assertFalse(fragment.gamesLoading);

        // a page of three videos ends the list with an ad row
        answer("/three", "{\"games\":[{\"title\":\"A\",\"youtube_link\":\"a\"},"
                + "{\"title\":\"B\",\"youtube_link\":\"b\"},{\"title\":\"C\",\"youtube_link\":\"c\"}]}");
        show("three");
        assertEquals(Arrays.asList("A", "B", "C", "AD"), rows());
        bindLastRow();
        waitLoaded();
        // Page 1 of "three" is empty, so the count reaches 2, short of the stop after three empty
        // pages.
        assertEquals(2, fragment.pagesLoaded);
    }

    @Test
    public void pullToRefreshAsksFirstPageAgainAndReplacesRows() throws Exception {
        launch();
        bindLastRow();
        waitLoaded();
        // 12 rows: page 0's 10 plus page 1's 2, which the refresh must drop.
        assertEquals(12, rows().size());

        // A drag only starts the spinner's animation, which Robolectric never draws to its end: call the listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, so reflection must open it.
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.lRefresh);
        refresh.onRefresh();
        waitLoaded();
        // The page count restarts at the refresh, so paging begins again from page 0.
        assertEquals(1, fragment.pagesLoaded);
        assertEquals(FIRST_PAGE, rows());

        // a refresh while the next page is still loading: its request runs at once, its result waits on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindLastRow();
        // Restores the normal executor, so the refresh's own load runs off the main thread as
        // usual.
        ShadowPausedAsyncTask.reset();
        // The refresh comes before the stale page-1 result is delivered. The asserts show that
        // result neither adds rows nor counts a page.
        refresh.onRefresh();
        waitLoaded();
        assertEquals(1, fragment.pagesLoaded);
        assertEquals(FIRST_PAGE, rows());
    }

    @Test
    public void playButtonOpensTheVideoOnYouTubeAndCountsTheClick() throws Exception {
        launch();
        row(0).findViewById(R.id.btnPlay).performClick();
        // The v= value is the first video's youtube_link from the server data.
        assertViewStarted("http://www.youtube.com/watch?v=zRun0000001");
        assertEquals(1, activity.playVideoClicks);
    }

    @Test
    public void downloadOpensTheGooglePlayLinkAndCountsOnlyRowsThatHaveOne() throws Exception {
        launch();
        row(0).findViewById(R.id.btnDownload).performClick();
        assertViewStarted("https://play.google.com/store/apps/details?id=example.zombie.run");
        assertEquals(1, activity.googlePlayLinkClicks);

        // Dead Town has no gp_link
        row(1).findViewById(R.id.btnDownload).performClick();
        // No intent is started at all, not even one with an empty URL, and the counter stays at 1.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, activity.googlePlayLinkClicks);
    }

    @Test
    public void adRowInViewShowsItsBannerWhenScrollingStops() throws Exception {
        launch();
        // Scrolls the first ad row, position 3, into view; that row's view is the AdView itself.
        fragment.lv.setSelection(3);
        waitLoaded();
        AdView ad = (AdView) row(3);
        // Still GONE after waitLoaded idled the looper; the banner shows only after the
        // idle-scroll event below.
        assertEquals(View.GONE, ad.getVisibility());

        // The scroll listener is called directly because Robolectric does no real fling. The idle
        // afterwards runs whatever the listener posted.
        shadowOf(fragment.lv).getOnScrollListener().onScrollStateChanged(fragment.lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void loadErrorsAreReported() throws Exception {
        // Binds a free port and closes it again, so the proxy points at a port nothing listens on
        // and the first load cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxy(closed.getLocalPort());
        }
        launch();
        assertEquals("Connection error", ShadowToast.getTextOfLatestToast());

        // Points back at the stub server; later loads read the proxy properties afresh.
        proxy(server.getAddress().getPort());
        // A category with no data file gets a 404, which the toast reports with its status and
        // reason.
        show("unknown");
        assertEquals("Error 404: Not Found", ShadowToast.getTextOfLatestToast());

        // A 200 answer whose body is not JSON.
        answer("/broken", "<html>no list</html>");
        show("broken");
        assertEquals("Failed to load list", ShadowToast.getTextOfLatestToast());

        // Valid JSON with no videos on page 0 has its own message, distinct from a load failure.
        answer("/empty", "{\"games\":[]}");
        show("empty");
        assertEquals("There are no videos to load", ShadowToast.getTextOfLatestToast());

        // the user leaves the list before its load ends
        fragment = VideoListFragment.newInstance(0, "unknown");
        // commitNow attaches the fragment at once and starts its load; removing it right after
        // leaves that load in flight.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Polls the removed fragment's gamesLoading. The toast shows the detached fragment still
        // reports its result, and delivering it throws nothing.
        waitLoaded();
        assertEquals("Error 404: Not Found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Also repoints fragment at the new instance, so later helpers and waitLoaded act on it.
     */
    void show(String category) throws InterruptedException {
        fragment = VideoListFragment.newInstance(0, category);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        waitLoaded();
    }

    /**
     * HttpServer routes each request to the longest matching path prefix, so this context beats
     * VideoServer's "/" handler for path. It lasts until the server stops in tearDown.
     */
    void answer(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent so the client knows where the body ends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
