/*
 * Shows a paged, pull-to-refresh list of video entries for one category, fetched as JSON pages of
 * ten from a web service, with banner ad rows mixed in. A background task fetches the page number
 * held in pagesLoaded. On the main thread it appends the parsed entries to the shared games list
 * behind the adapter and advances the counter. A swipe resets the counter to zero, so the next
 * result replaces the list. The adapter starts the next fetch when the last row is drawn, and the
 * scroll listener reloads the most recently bound banner when scrolling stops with that row on
 * screen. gamesLoading keeps one fetch running at a time, and everythingLoaded stops paging after
 * repeated empty pages.
 */
package by.selmeria.topvideo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import by.selmeria.topvideo.zombie.R;
import by.selmeria.utils.RequestGet;
import by.selmeria.utils.Utils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment extends Fragment {

    /**
     * Host activity, cast in onCreate and used for toasts and click counters, so the fragment must
     * be attached to a HomeActivity or the cast throws.
     */
    private HomeActivity activity;

    /**
     * Number of pages appended since the last reset; it is the page index sent with the next
     * request and a swipe refresh sets it back to 0.
     */
    int pagesLoaded = 0;
    SwipeRefreshLayout lRefresh;
    /**
     * True from onPreExecute until onPostExecute of a fetch; each start point checks it so that
     * only one fetch runs at a time.
     */
    boolean gamesLoading = false;
    /**
     * Stops paging from the last-row trigger; set after three empty pages, cleared by a refresh or
     * by onResume.
     */
    boolean everythingLoaded = false;

    /**
     * Empty pages received since the last onResume; neither a refresh nor a page with entries
     * resets it.
     */
    int loadingAttempts = 0;

    /**
     * Backing list of the adapter, holding Game and Ad rows in display order; it is only changed
     * in onPostExecute, on the main thread.
     */
    ArrayList<GamesListItem> games;
    GamesAdapter gAdapter;
    ListView lv;
    private String category;
    private int playingItemPosition=0;
    /**
     * Position and view of the ad row the adapter bound most recently; only this one banner is
     * tracked by the scroll listener.
     */
    private int mCurrentAdViewPosition;
    private AdView mCurrentAdView;
    /**
     * Ad row position at the previous idle check, so stopping on the same row again within the
     * interval does not request a new banner.
     */
    private int mPrevAdViewPosition;
    private long lastBannerAdUpdateMillis;
    /**
     * Minimum gap between reloads of the same banner row, in milliseconds (30 s).
     */
    private static final int BANNERS_UPDATE_RATE = 30000;

    /**
     * Arguments go in a Bundle so they survive re-creation; of the two, only the title is read, as
     * the category path segment of the request.
     */
    public static VideoListFragment newInstance(int page, String title) {
        VideoListFragment fragmentFirst = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity) getActivity();
        // getArguments() is non-null only when the fragment was built through newInstance; a plain
        // constructor would make this line throw.
        category = getArguments().getString("someTitle");
    }

    @Override
    public void onResume() {
        // Coming back to the fragment clears the loading flags and the empty-page count, so paging
        // that had stopped can start again; pagesLoaded is kept, so the next fetch continues from
        // the next page.
        gamesLoading = false;
        loadingAttempts = 0;
        everythingLoaded = false;
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        lRefresh = (SwipeRefreshLayout) view.findViewById(R.id.lRefresh);

        lRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting pagesLoaded makes the next result clear the list; if a fetch is
                // already running, none starts here, and onPostExecute sees pagesLoaded 0 with a
                // later page and requests page 0 itself.
                everythingLoaded = false;
                pagesLoaded = 0;
                if (!gamesLoading)
                    new GetVideosTask().execute();
            }
        });

        lv = (ListView) view.findViewById(R.id.listView);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Banner work is done only when scrolling stops, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    System.out.println("scroll stop");
                    // Checks whether the tracked ad row lies within the visible range of adapter
                    // positions.
                    if (mCurrentAdViewPosition >= lv.getFirstVisiblePosition() && mCurrentAdViewPosition <= lv.getLastVisiblePosition()) {
                        System.out.println("---AD VIEW---");
                        if (mCurrentAdView != null) {
                            // Reload the banner when a different ad row is shown or the current one is stale
                            if (mCurrentAdViewPosition != mPrevAdViewPosition || System.currentTimeMillis() - lastBannerAdUpdateMillis >= BANNERS_UPDATE_RATE) {
                                System.out.println("---AD REQUEST---");
                                // For example, stopping on the same ad row 12 s after its last
                                // request loads nothing, while stopping there after 30 s or more
                                // loads a new banner.
                                AdRequest adRequest = new AdRequest.Builder().build();
                                mCurrentAdView.loadAd(adRequest);
                                // The listener only toggles visibility: the row shows when a
                                // banner arrives and is hidden when loading fails.
                                mCurrentAdView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        mCurrentAdView.setVisibility(View.VISIBLE);
                                        super.onAdLoaded();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(int i) {
                                        mCurrentAdView.setVisibility(View.GONE);
                                        super.onAdFailedToLoad(i);
                                    }
                                });
                                lastBannerAdUpdateMillis = System.currentTimeMillis();
                            }
                            // Recorded even when no request was made, so the next idle check
                            // compares against the row seen at this stop.
                            mPrevAdViewPosition = mCurrentAdViewPosition;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });


        // A new, empty list on each view creation; the adapter holds this same list object, so
        // later changes go through games and notifyDataSetChanged.
        games = new ArrayList<>();
        gAdapter = new GamesAdapter(getActivity().getApplicationContext(), R.layout.list_item, games);
        lv.setAdapter(gAdapter);

        // The first fetch is posted half a second later on the main thread; the gamesLoading check
        // skips it if a refresh has already started one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!gamesLoading)
                    new GetVideosTask().execute();
            }
        }, 500);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * status, message and page are written on the worker thread and read in onPostExecute. AsyncTask
     * makes those writes visible there.
     */
    class GetVideosTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * status 0 means no response arrived; otherwise it holds the HTTP status code, and message
         * holds the text shown for a non-2xx reply.
         */
        String message = "";
        int status = 0;
        int page = 0;

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the worker starts, so any other start point sees the
            // flag at once.
            gamesLoading = true;
            lRefresh.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            System.out.println("apges " + pagesLoaded);
            // The page index is captured at start, so onPostExecute can tell whether a refresh
            // reset pagesLoaded in the meantime.
            page = pagesLoaded;

            List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
            // Ten entries per page; the page index starts at 0 after a reset.
            requestParams.add(new BasicNameValuePair("items_per_page", "10"));
            requestParams.add(new BasicNameValuePair("page", String.valueOf(page)));

            RequestGet getRequest = new RequestGet("http://videos.example/" + category, requestParams);
            HttpResponse result = getRequest.execute();

            try {
                status = result.getStatusLine().getStatusCode();
                // The error text is built for every response but shown only when the status is
                // outside 200 to 299.
                message = "Error " + result.getStatusLine().getStatusCode() + ": " + result.getStatusLine().getReasonPhrase();
            } catch (NullPointerException e) {
                // A null response lands in this catch; returning with status 0 makes onPostExecute
                // show the connection message.
                e.printStackTrace();
                status = 0;
                message = "Connection error";
                return null;
            }
            return Utils.getJSONObjectFromHttpResponse(result);
        }

        @Override
        protected void onPostExecute(JSONObject responseJSON) {
            // Cleared before the branches below, so the retries they start pass their gamesLoading
            // checks.
            gamesLoading = false;
            lRefresh.setRefreshing(false);

            // A refresh came while a later page was loading: drop that page and ask for the first one
            if (pagesLoaded == 0 && page > 0) {
                new GetVideosTask().execute();
            } else if (status >= 200 && status < 300) {
                try {
                    // Expects a top-level array named games; a missing key throws JSONException,
                    // which is caught below and shown as a toast.
                    JSONArray jsonGames = responseJSON.getJSONArray("games");
                    int gamesCount = jsonGames.length();

                    // An empty page counts as an attempt: the first and second ask again, and the
                    // third stops paging.
                    if (gamesCount == 0) {
                        loadingAttempts++;
                        if (loadingAttempts >= 3) {
                            everythingLoaded = true;
                        } else if (!gamesLoading) {
                            new GetVideosTask().execute();
                        }
                    }

                    // Page 0 replaces the list, which is how a refresh drops the old rows.
                    if (pagesLoaded == 0) {
                        games.clear();
                        gAdapter.notifyDataSetChanged();
                    }

                    int gamesCounter = 0;

                    for (int i = 0; i < gamesCount; i++) {
                        JSONObject game = jsonGames.getJSONObject(i);

                        // optString returns an empty string for a missing field, so absent fields
                        // do not become null here.
                        Game newGame = new Game(game.optString("title"), game.optString("description"), game.optString("icon_url"), game.optString("youtube_link"),
                                game.optString("yt_screen"), game.optString("gp_link"));

                        // contains uses Game.equals, matching title and video id; entries without
                        // a video id are skipped, since the preview image and play link are built
                        // from it.
                        if (!games.contains(newGame) && !TextUtils.isEmpty(newGame.videoId)) {
                            games.add(newGame);
                            gamesCounter++;
                            // Insert an ad row after every third game
                            if (gamesCounter > 0 && gamesCounter % 3 == 0) {
                                // gamesCounter counts only the entries added from this page, so
                                // with 7 new entries ads follow the 3rd and 6th, and the count
                                // starts again with the next page.
                                Ad newAd = new Ad();
                                games.add(newAd);
                            }
                        }
                    }

                    gAdapter.notifyDataSetChanged();
                    // The counter advances on every 2xx page, empty or not.
                    pagesLoaded++;

                    // The toast appears only when this page was empty and nothing is listed.
                    if (gamesCount == 0 && games.size() == 0) {
                        Toast.makeText(activity, "There are no videos to load", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Failed to load list", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A non-2xx reply or a connection failure leaves pagesLoaded unchanged, so the
                // next attempt asks for the same page.
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(responseJSON);
        }
    }

    /**
     * Binds two kinds of row, games and ad banners, from the shared games list, and starts paging
     * from getView.
     */
    class GamesAdapter extends ArrayAdapter<GamesListItem> {

        LayoutInflater lInflater;
        DisplayImageOptions options;

        public GamesAdapter(Context context, int resource, List<GamesListItem> objects) {
            super(context, resource, objects);
            lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One options object serves all rows: images are cached in memory and on disk and
            // scaled to fit their views exactly.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }

        @Override
        public int getViewTypeCount() {
            // One view type per ItemType, so ListView hands a recycled view only to a row of the
            // same kind; GAME 0 and AD 1 give a count of 2.
            return GamesListItem.ItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemType().getValue();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public GamesListItem getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            View view = convertView;
            final int type = getItemViewType(position);

            if (type == GamesListItem.ItemType.GAME.getValue()) {

                final Game game = (Game) getItem(position);
                // A fresh view is inflated and its child lookups are cached in a ViewHolder; a
                // recycled view of the same type brings its holder in its tag.
                if (view == null) {
                    view = lInflater.inflate(R.layout.list_item, parent, false);
                    holder = new ViewHolder();
                    holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                    holder.imagePreview = (ImageView) view.findViewById(R.id.imagePreview);
                    holder.imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
                    holder.btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
                    holder.titleRow = view.findViewById(R.id.layoutTitleRow);
                    holder.btnDownload = view.findViewById(R.id.btnDownload);
                    view.setTag(holder);
                } else
                    holder = (ViewHolder) view.getTag();

                // Listeners are set on every bind, replacing those of the entry that last used
                // this recycled view, so clicks act on the game at this position.
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens for an entry without a store link.
                        if (!TextUtils.isEmpty(game.googlePlayUrl)) {
                            activity.increaseGooglePlayLinkClicks();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.googlePlayUrl)));
                        }
                    }
                });

                holder.tvTitle.setText(game.title);
                ImageLoader.getInstance().displayImage(game.iconUrl, holder.imageIcon, options);
                // The preview address is built from the video id rather than from the yt_screen
                // field.
                ImageLoader.getInstance().displayImage("http://img.youtube.com/vi/" + game.videoId + "/0.jpg", holder.imagePreview, options);

                holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("Btn click over " + game.title);

                        int[] coords = new int[2];
                        holder.imagePreview.getLocationOnScreen(coords);

                        // The activity counts the click before the video opens in an external
                        // viewer through ACTION_VIEW.
                        activity.increasePlayVideoClicks();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + game.videoId)));

                        playingItemPosition = position;
                    }
                });

                System.out.println("gamesLoading = " + gamesLoading);
                System.out.println("everythingLoaded = " + everythingLoaded);
            } else if (type == GamesListItem.ItemType.AD.getValue()) {
                if (view == null) {
                    view = lInflater.inflate(R.layout.ads_item, parent, false);
                }

                // Each bind of an ad row overwrites the tracked banner, so the scroll listener
                // works on the ad row bound last.
                mCurrentAdView = (AdView) view.findViewById(R.id.adView);
                mCurrentAdViewPosition=position;
            }

            // Load the next page once the last row is shown
            if (!gamesLoading && !everythingLoaded && position == (getCount() - 1)) {
                // Ad rows count as well, so a page ending in an ad row still starts the next fetch
                // when that row is drawn.
                new GetVideosTask().execute();
            }

            return view;
        }
    }

    /**
     * Common type of list rows; the ItemType value doubles as the adapter view type.
     */
    interface GamesListItem {
        public ItemType getItemType();

        enum ItemType {
            /**
             * Values must stay 0 and 1, below getViewTypeCount, because ListView requires each
             * view type to be less than that count.
             */
            GAME(0), AD(1);

            private final int value;

            ItemType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    /**
     * One video entry parsed from the JSON reply; the fields hold the raw strings from the reply.
     */
    class Game implements GamesListItem {
        String title;
        String description;
        String iconUrl;
        String videoId;
        String videoPreviewUrl;
        String googlePlayUrl;

        public Game(String title, String description, String iconUrl, String youtubeVideo, String videoPreviewUrl, String googlePlayUrl) {
            this.title = title;
            this.description = description;
            this.iconUrl = iconUrl;
            this.videoId = youtubeVideo;
            this.videoPreviewUrl = videoPreviewUrl;
            this.googlePlayUrl = googlePlayUrl;
        }

        /**
         * Equality uses only title and video id, which is what the duplicate check in
         * onPostExecute relies on.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            if (!(obj instanceof Game)) {
                return false;
            }

            Game other = (Game) obj;
            return other.title.equals(title) && other.videoId.equals(videoId);
        }

        @Override
        public ItemType getItemType() {
            return ItemType.GAME;
        }
    }

    /**
     * Marker row with no data; the banner itself is the AdView inside its row layout.
     */
    class Ad implements GamesListItem {
        @Override
        public ItemType getItemType() {
            return ItemType.AD;
        }
    }

    /**
     * Child views of a game row, cached in the view's tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        View btnDownload;
        TextView tvTitle;
        ImageView imagePreview;
        ImageView imageIcon;
        View titleRow;
        ImageButton btnPlay;
        boolean initCalled = false;
    }
}
