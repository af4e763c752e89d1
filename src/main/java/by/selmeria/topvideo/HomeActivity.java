/*
 * Hosts the video list. On first creation it initialises the shared ImageLoader if no one has yet,
 * then puts a VideoListFragment for page 0 of the configured category into the container. The two
 * counters are bumped from outside through the increase methods; nothing in the activity reads
 * them.
 */
package by.selmeria.topvideo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import by.selmeria.topvideo.zombie.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HomeActivity extends FragmentActivity {

    /**
     * Plain fields, not written to the Bundle, so both restart at zero whenever the activity is
     * recreated.
     */
    int playVideoClicks = 0;
    int googlePlayLinkClicks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list's adapter calls ImageLoader.getInstance(), which throws until it is initialised
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        setContentView(R.layout.activity_home);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and adding another would stack a second list in the same container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, VideoListFragment.newInstance(0, getString(R.string.category)))
                    .commit();
        }
    }

    public void increasePlayVideoClicks() {
        playVideoClicks++;
    }

    public void increaseGooglePlayLinkClicks() {
        googlePlayLinkClicks++;
    }
}
