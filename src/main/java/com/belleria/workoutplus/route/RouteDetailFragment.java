/*
 * Shows one stored route: a map fills the screen, and a sliding-up panel holds a three-tab pager
 * with route info, an altitude chart and records. onCreateView builds the pager and a MapView and
 * asks for the GoogleMap asynchronously. onMapReady then hands the map to the wrapper, checks
 * location permission, reads the route named by the "_id" and "_type" arguments and starts the
 * wrapper's route task. Vertices passed to setRouteVertices are parsed on a background task into
 * mRouteData and given to the chart tab. Each lifecycle callback is forwarded to the map wrapper,
 * and the options menu starts navigation, returns the route for an event, toggles favorite or
 * shares a copy of the route file.
 */
package com.belleria.workoutplus.route;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapView;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.PermissionUtil;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.event.CreateEventActivity;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.ride.ImportActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.view.CustomViewPager;
import com.belleria.workoutplus.view.MyDialogFragment;
import com.belleria.workoutplus.view.MyLineChart;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class RouteDetailFragment extends Fragment implements OnMapReadyCallback,
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Tag looked up in the parent fragment manager: if a fragment with this tag exists,
     * onCreateView creates no new map, and onDestroyView removes that fragment when the activity
     * is not finishing.
     */
    private static final String TAG_Fragment_Map = "RouteDetail_Map";
    public static final String TAG = RouteDetailFragment.class.getSimpleName();
    TabLayout tabLayout;
    CustomViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;

    private SlidingUpPanelLayout mSlidingLayout;

    private ImageButton mbtnMoreState;
    private TextView mtvUnitX;
    private TextView mtvUnitY;
    private ImageButton mbtnSourceType;

    private MyLineChart mChartAlt;

    public MyRoute mRoute;
    public RouteData mRouteData;
    private SetRouteDataTask mSetRouteDataTask;

    private Menu menu;

    // Google Map
    private Map map;

    private ImageButton mimgbtnGo;

    /**
     * Collapsed panel height plus the tab strip height, measured after the first layout pass and
     * used as the map's bottom padding so the route is not drawn under the panel; it stays 0 until
     * that pass runs.
     */
    private int mSlidingPanelHeight;
    /**
     * Key under which the MapView's own state bundle is nested inside the fragment's saved state.
     */
    private final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_routedetail, container, false);

        viewPager = v.findViewById(R.id.viewpager);
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), getArguments());
        // With three pages and an offscreen limit of 2, every page stays alive from any position
        // once created, so getFragment(0) and getFragment(1) can reach the info and chart tabs
        // later.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(viewPagerAdapter);

        tabLayout = v.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // A new map is built only when no tagged map fragment exists and the map switch type is
        // not "OSM".
        if (getFragmentManager().findFragmentByTag(RouteDetailFragment.TAG_Fragment_Map) == null &&
                !Utils.getMapSwitchType(getActivity()).contentEquals("OSM"))
        {
            map = GMap.newInstance();

            // The MapView is made in code and added to fill maplayout; getMapAsync later delivers
            // the map to onMapReady.
            MapView mapView2 = new MapView(getActivity());
            ((FrameLayout) v.findViewById(R.id.maplayout)).addView(mapView2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mapView2.getMapAsync(this);
            map.setMapView(mapView2);

            // On first creation there is no saved state, so the map is created with a null bundle;
            // after recreation it gets the bundle that onSaveInstanceState nested under
            // MAPVIEW_BUNDLE_KEY.
            Bundle mapViewBundle = null;
            if (savedInstanceState != null) {
                mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
            }
            map.onCreate(mapViewBundle);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is kept across configuration changes, so mRoute and mRouteData
        // survive while the views are rebuilt.
        setRetainInstance(true);
        setViewListener();
        init();
    }

    private void init() {

    }

    private void findContentView()
    {
        mSlidingLayout = getView().findViewById(R.id.slidingLayout);
        mbtnMoreState = getView().findViewById(R.id.btnMoreState);
        mimgbtnGo = getView().findViewById(R.id.imgbtnGo);

        // The tab height is unknown until layout, so the panel height is adjusted in a global
        // layout listener.
        ViewTreeObserver observer = tabLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so it runs once; if it ran on every
                        // layout pass, the tab height would be added to the panel height again
                        // each time.
                        tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int tabLayoutHeight = tabLayout.getHeight();
                        Log.d(TAG, "tabLayout onGlobalLayout ~ " + tabLayoutHeight);
                        // Example: a panel height of 200 px and a tab strip of 96 px give 296 px,
                        // which becomes both the new panel height and the map's bottom padding.
                        mSlidingPanelHeight = mSlidingLayout.getPanelHeight() + tabLayoutHeight;
                        mSlidingLayout.setPanelHeight(mSlidingPanelHeight);
                        Log.d(TAG, " mSlidingPanelHeight: " + mSlidingPanelHeight);

                        float bottomPadding = mSlidingPanelHeight;
                        // The top margin is read from a dimension resource in pixels and truncated
                        // to int for the padding call.
                        float topPadding = getResources().getDimension(R.dimen.map_top_margin);
                        map.setPadding(0, (int) topPadding, 0, (int) bottomPadding);
                        Log.d(TAG, " map.setPadding(top)2: " + topPadding);
                        Log.d(TAG, " map.setPadding(bottom)2: " + bottomPadding);
                    }
                }
        );

    }

    private void setViewListener() {

        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isProgressing()) {
                    Toast.makeText(getActivity(), R.string.hint_route_detail_progressing, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(mSlidingLayout.getPanelState() == PanelState.COLLAPSED)
                {
                    // the content is collapsed, anchor it
                    mSlidingLayout.setPanelState(PanelState.ANCHORED);
                }
                else
                {
                    // the content is not collapsed, collapse it
                    mSlidingLayout.setPanelState(PanelState.COLLAPSED);
                }
            }

        };

        // Only the expanded and collapsed states swap the arrow icon; anchored or dragging states
        // keep whichever icon was shown last.
        mSlidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("SlidingLayout", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                Log.i("SlidingLayout", "onPanelStateChanged " + newState);
                if(newState == PanelState.EXPANDED)
                {
                    mbtnMoreState.setImageResource(R.drawable.btn_ymoreclos_seletor);
                }
                else if(newState == PanelState.COLLAPSED)
                {
                    mbtnMoreState.setImageResource(R.drawable.btn_ymoreopen_seletor);
                }
            }
        });

        // Tapping the faded area over the map while the panel is open collapses the panel.
        mSlidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSlidingLayout.setPanelState(PanelState.COLLAPSED);
            }
        });

        // The more button toggles between fully expanded and collapsed; from any state other than
        // collapsed, including anchored, it collapses.
        mbtnMoreState.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSlidingLayout.getPanelState() == PanelState.COLLAPSED)
                {
                    // the content is collapsed, expand it
                    mSlidingLayout.setPanelState(PanelState.EXPANDED);
                }
                else
                {
                    // the content is not collapsed, collapse it
                    mSlidingLayout.setPanelState(PanelState.COLLAPSED);
                }
            }
        });

        mimgbtnGo.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapView needs its host's lifecycle events, so each callback here and below passes the
        // same event on to the map wrapper.
        map.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        map.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An existing nested bundle is reused; otherwise a new one is attached to outState before
        // the map writes into it, so the map state is saved under MAPVIEW_BUNDLE_KEY.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }

        map.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The MapView belongs to this view hierarchy, so the map is destroyed with the view;
        // uninit then cancels the wrapper's route task.
        map.onDestroy();
        uninit();
        Fragment fragmentMap = getFragmentManager().findFragmentByTag(RouteDetailFragment.TAG_Fragment_Map);
        // When the activity is finishing, all its fragments are torn down anyway, so the tagged
        // map fragment is removed only when the activity stays.
        if (!getActivity().isFinishing() && fragmentMap != null) {
            getFragmentManager().beginTransaction().remove(fragmentMap).commit();
        }
    }

    private void uninit() {

        map.cancelGetRouteTask();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The GoogleMap is stored in the wrapper before initMap, which returns early while the
        // wrapper reports no map.
        map.setMap(googleMap);
        initMap();
    }

    private void initMap() {
        Log.d(TAG, "initMap");
        if (map.isNull())
        {
            return;
        }

        // Request code 1 matches the case in onRequestPermissionsResult, which runs initMap again
        // once the permission is granted. The steps after this block run whether or not the
        // permission was granted.
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 1)) {

            try {

                map.initMap();

                // If the layout listener has not run yet, mSlidingPanelHeight is still 0 here; the
                // listener sets the padding again once the real height is known.
                float bottomPadding = mSlidingPanelHeight;
                float topPadding = getResources().getDimension(R.dimen.map_top_margin);
                map.setPadding(0, (int) topPadding, 0, (int) bottomPadding);
                Log.d(TAG, " map.setPadding(top): " + topPadding);
                Log.d(TAG, " map.setPadding(bottom): " + bottomPadding);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Markers are made unclickable before the wrapper attaches its listeners.
        map.setMarkerClickEnable(false);
        map.initListener();

        Bundle bundle = getArguments();
        // The route is loaded only when both the "_id" and "_type" arguments are present;
        // otherwise the map stays empty and the tabs are not initialised here.
        if (bundle != null && bundle.containsKey("_id") && bundle.containsKey("_type")) {
            String id = bundle.getString("_id");
            String type = bundle.getString("_type");

            mRoute = DataBaseUtils.readMyRoute(getActivity(), id, type);
            // When no route is read, a non-cancelable dialog is shown: its positive button
            // finishes the host activity, and its negative callback does nothing.
            if (mRoute == null) {
                // no route!
                MyDialogFragment.TwoBtnDialogCallback callback = new MyDialogFragment.TwoBtnDialogCallback() {
                    @Override
                    public void clickPositiveButton() {
                        getActivity().finish();
                    }

                    @Override
                    public void clickNegativeButton() {
                    }
                };

                HashMap<String, String> texts = new HashMap<String, String>();
                texts.put("title_text", MainApplication.mContext.getString(R.string.prompt));
                texts.put("pos_btn_text", MainApplication.mContext.getString(R.string.ok));
                texts.put("msg_text", MainApplication.mContext.getString(R.string.hint_route_detail_error));

                MyDialogFragment dialog = new MyDialogFragment(callback, texts);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "Error");
                return;
            }
            // set map data
            map.doGetRouteTask(this);
            // update route information
            RouteInfoFragment routeInfoFragment = (RouteInfoFragment)viewPagerAdapter.getFragment(0);
            // The info tab may not have been created by the pager yet; in that case its init is
            // skipped here.
            if (routeInfoFragment != null) {
                routeInfoFragment.init();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Granting the permission repeats the whole of initMap, including the route
                    // lookup.
                    initMap();

                } else {

                    Toast.makeText(getActivity(), "permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* OnItemClickListener */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View view) {

        // While the progress fragment is present, the Go button only shows a hint toast.
        if (isProgressing()) {
            Toast.makeText(getActivity(), R.string.hint_route_detail_progressing, Toast.LENGTH_SHORT).show();
            return;
        }

        if (view == mimgbtnGo) {
            // Any exception is swallowed, so if mRoute is still null, for example before the route
            // is read, the click simply does nothing.
            try {
                Intent intent = new Intent(getActivity(), GoActivity.class);
                intent.putExtra("_id", mRoute.getId());
                intent.putExtra("_type", mRoute.getType());
                startActivity(intent);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Returns true when it used the back press to collapse an expanded or anchored panel, and
     * false so that the caller handles it otherwise.
     */
    public boolean onBackPressed() {
        boolean result = false;
        if (mSlidingLayout != null && (mSlidingLayout.getPanelState() == PanelState.EXPANDED || mSlidingLayout.getPanelState() == PanelState.ANCHORED)) {

            mSlidingLayout.setPanelState(PanelState.COLLAPSED);
            result = true;
        }
        return result;

    }

    /**
     * The progress fragment is tracked only by its tag in the parent fragment manager. Showing
     * adds it to layoutContainer only if none exists, and hiding removes it only if one exists, so
     * repeated calls with the same value do nothing. Removal uses commitAllowingStateLoss so
     * hiding still goes through after state has been saved.
     */
    public void showProgress(boolean show) {
        Loog.d(TAG, "showProgress~" + String.valueOf(show));
        Fragment fragment = getFragmentManager().findFragmentByTag(MyPregressFragment.TAG);
        if (fragment == null) {
            if (show && isAdded()) {
                fragment = new MyPregressFragment();
                getFragmentManager().beginTransaction().add(R.id.layoutContainer, fragment, MyPregressFragment.TAG).commit();
            }
        } else {
            if (!show && isAdded()) {
                getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Progress is inferred only from whether the tagged progress fragment is present.
     */
    private boolean isProgressing() {
        boolean result = false;
        Fragment fragment = getFragmentManager().findFragmentByTag(MyPregressFragment.TAG);
        if (fragment != null) {
            result = true;
        }
        Loog.d(TAG, "isProgressing~" + String.valueOf(result));
        return result;
    }

    public void setRouteVertices(List<HashMap<String, String>> vertices)
    {
        Log.d(TAG, "setRouteVertices");

        // Each call starts a new task and replaces the stored reference; mRoute must already be
        // set, because its id is read here.
        mSetRouteDataTask = new SetRouteDataTask();
        mSetRouteDataTask.setData(mRoute.getId(), vertices);
        mSetRouteDataTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_func, menu);
        // The menu is kept so that the favorite toggle can change the icon later.
        this.menu = menu;

        menu.findItem(R.id.action_teammember).setVisible(false);
        menu.findItem(R.id.action_teamride).setVisible(false);
        menu.findItem(R.id.action_training_modify).setVisible(false);
        if (mRoute != null) {
            if (!mRoute.getType().equals("X")) {
                menu.findItem(R.id.action_teamride).setVisible(false);
            }

            // btn_navi_03 marks a favorite route and btn_navi_05 a route that is not a favorite;
            // the toggle below uses the same pair.
            if (mRoute.isFavorite()) {
                menu.findItem(R.id.action_addfavorite).setIcon(R.drawable.btn_navi_03);
            } else {
                menu.findItem(R.id.action_addfavorite).setIcon(R.drawable.btn_navi_05);
            }
        }
        menu.findItem(R.id.action_sync_workout).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(true);

        Bundle bundle = getArguments();
        // getArguments is used without a null check here, so this fragment needs an arguments
        // bundle; when "ShowTeamRide" is true, go, favorite and share are hidden.
        if (bundle.containsKey("ShowTeamRide") && bundle.getBoolean("ShowTeamRide")) {
            menu.findItem(R.id.action_go).setVisible(false);
            menu.findItem(R.id.action_addfavorite).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_go || item.getItemId() == R.id.action_teamride) {
            if (item.getItemId() == R.id.action_teamride) {
                // For team ride, if the user must log in first, the method returns without
                // building an intent.
                if (ThirdPartyActivity.checkShouldGotoBelleriaLogin(getFragmentManager(), getActivity())) {
                    return super.onOptionsItemSelected(item);
                }
            }

            if (mRoute != null) {
                Intent intent = null;
                if (item.getItemId() == R.id.action_go) {
                    intent = new Intent(getActivity(), GoActivity.class);
                } else if (item.getItemId() == R.id.action_teamride) {
                    intent = new Intent(getActivity(), CreateEventActivity.class);
                }
                // Both actions pass the route's id and type; team ride also passes its name and
                // file path.
                intent.putExtra("_id", mRoute.getId());
                intent.putExtra("_type", mRoute.getType());
                if (item.getItemId() == R.id.action_teamride) {
                    intent.putExtra("Name", mRoute.getName());
                    intent.putExtra("FilePath", mRoute.getFilePath());

                    // Team ride does not start CreateEventActivity: it sets the intent as result
                    // code 1 on the host activity and closes it through back.
                    getActivity().setResult(1, intent);
                    getActivity().onBackPressed();
                } else {
                    startActivity(intent);
                }
            }
        } else if (item.getItemId() == R.id.action_addfavorite) {
            // toggle favorite
            if (mRoute != null) {
                // The flag is flipped in memory first and then written to the database. A non-zero
                // return counts as success, and only then are the icon updated and the refresh
                // broadcast sent.
                if (mRoute.isFavorite()) {
                    mRoute.setFavorite(0);
                } else {
                    mRoute.setFavorite(1);
                }

                int uid = DataBaseUtils.updateRouteFavorite(getActivity(), mRoute.getId(), mRoute.getType(), mRoute.isFavorite());
                if (uid != 0) {
                    if (mRoute.isFavorite()) {
                        menu.findItem(R.id.action_addfavorite).setIcon(R.drawable.btn_navi_03);
                    } else {
                        menu.findItem(R.id.action_addfavorite).setIcon(R.drawable.btn_navi_05);
                    }

                    Intent intent = new Intent("com.belleria.workoutplus.action.RefreshData");
                    getActivity().sendBroadcast(intent);
                }
            }
        } else if (item.getItemId() == R.id.action_share) {
            Log.d(TAG, "action_share");
            if (mRoute != null) {
                File fOrigin = new File(mRoute.getFilePath());
                String name = fOrigin.getName();
                // The extension is replaced by ".xpr", so "loop.gpx" becomes "loop.xpr" in the
                // shared cache folder.
                name = name.substring(0, name.lastIndexOf(".")) + ".xpr";
                File fShare = new File(ImportActivity.getSharedCachePath(getActivity()), name);
                // The share intent is built only when the copy into the cache succeeds.
                if (Utils.copyFile(mRoute.getFilePath(), fShare.getPath())) {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    Uri uri;
                    // Android 7.0 (API 24) and later need a content URI
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        Log.d(TAG, " Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");
                        // On API 24 and later, a content URI from the FileProvider with this
                        // authority is used, plus a read grant for the receiving app; older
                        // versions get a plain file URI.
                        uri = FileProvider.getUriForFile(getActivity(), "com.belleria.workoutplus.provider", fShare);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(fShare);
                    }
                    Log.d(TAG, " uri=" + uri.toString());
                    shareIntent.setDataAndType(uri, "application/*");
                    shareIntent.putExtra("android.intent.extra.STREAM", uri);

                    shareIntent = Intent.createChooser(shareIntent, "");
                    // Request code 10 makes onActivityResult clear the shared cache copy once the
                    // chosen app returns. The chooser hands that app this request, so it runs in
                    // this task; in a new task the result would come back at once.
                    startActivityForResult(shareIntent, 10);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "resultCode=" + resultCode);
        if (requestCode == 10) {
            // The shared cache is cleaned whatever resultCode the chosen app returns.
            ImportActivity.cleanSharedCache(getActivity());
        }
    }

    /**
     * Parses the vertex strings off the main thread, stores the result in the outer mRouteData
     * field, then hands it to the chart tab on the main thread in onPostExecute.
     */
    private class SetRouteDataTask extends AsyncTask<Void, Void, Void> {

        String routeId;
        List<HashMap<String, String>> vertices;

        public void setData(String routeId, List<HashMap<String, String>> vertices)
        {
            this.routeId = routeId;
            this.vertices = vertices;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG,"SetRouteDataTask start!");

            RouteData routeData = new RouteData();
            routeData.id = this.routeId;

            // Each vertex map must hold "lat", "lng" and "alt" as decimal strings, and
            // Double.parseDouble throws on a missing or malformed value. Example: lat "25.03", lng
            // "121.56", alt "12.4" adds position (25.03, 121.56) and altitude 12.4f.
            for(HashMap<String, String> vertex : vertices)
            {
                double lat = (double) Double.parseDouble(vertex.get("lat"));
                double lng = (double) Double.parseDouble(vertex.get("lng"));
                double alt = (double) Double.parseDouble(vertex.get("alt"));
                routeData.addVertexPos(lat, lng);
                routeData.addVertexAltM((float)alt);
            }

            mRouteData = routeData;

            return null;
        }

        @Override
        protected void onPostExecute(Void routeData) {
            super.onPostExecute(routeData);
            Log.d(TAG,"SetRouteDataTask end notify!");

            // The fragment may have been detached while the task ran, so the chart is updated only
            // while it is still added; the chart tab itself may not exist yet.
            if (isAdded()) {
                RouteChartFragment routeChartFragment = (RouteChartFragment)viewPagerAdapter.getFragment(1);
                if (routeChartFragment != null) {
                    routeChartFragment.setAltChart(mRouteData);
                }
            }
        }
    }

    /**
     * Serves three fixed pages and keeps a map from position to live page fragment, so the parent
     * can reach a page. getItem adds the entry and destroyItem removes it, so getFragment returns
     * null for any page not created through getItem on this adapter instance.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private static final int NUM_ITEMS = 3;
        Bundle bundle;
        HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<>();

        public ViewPagerAdapter(FragmentManager fm, Bundle bundle) {
            super(fm);
            this.bundle = bundle;
        }
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            if (position == 0) {
                fragment = RouteInfoFragment.newInstance();
            } else if (position == 1) {
                fragment = RouteChartFragment.newInstance(1);
            } else if (position == 2) {
                // The record tab receives the same arguments bundle as this fragment, including
                // "_id" and "_type".
                fragment = RouteRecordFragment.newInstance(bundle);
            }

            mPageReferenceMap.put(position, fragment);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 would give a null title or fragment, but getCount limits
            // the pager to those three.
            String title = null;
            if (position == 0) {
                title = RouteInfoFragment.tabTitle();
            } else if (position == 1) {
                title = RouteChartFragment.tabTitle();
            } else if (position == 2) {
                title = RouteRecordFragment.tabTitle();
            }

            return title;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        public Fragment getFragment(int position) {
            return mPageReferenceMap.get(position);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
    }
}
