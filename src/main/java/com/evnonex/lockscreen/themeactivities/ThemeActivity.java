/*
 * Lists lock-screen themes in a staggered grid and opens a detail screen for the tapped one. Each
 * onResume re-reads stored themes through LockScreenUtils, rebuilds themePaths and themeIds from
 * them, and builds a fresh ThemeAdapter from those themes plus the strings from PopulateThemeData.
 * It also reapplies the user's theme to the root layout at that point. A tap forwards the grid
 * position and, when stored themes exist, both lists to ThemeDetailsActivity. An interstitial ad
 * is loaded in onCreate, reloaded each time one is closed, and shown on back press if it is ready.
 */
package com.evnonex.lockscreen.themeactivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evnonex.lockscreen.R;
import com.evnonex.lockscreen.Utils.LockScreenUtils;
import com.evnonex.lockscreen.Utils.PopulateThemeData;
import com.evnonex.lockscreen.Utils.ThemeAdapter;
import com.evnonex.lockscreen.applock.Utils.CustomTheme;

import java.util.ArrayList;

public class ThemeActivity extends Activity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "StaggeredGridActivity";
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    private StaggeredGridView mGridView;
    private SharedPreferences mPrefs;
    private ThemeAdapter mAdapter;
    private ArrayList<String> mData;
    /**
     * Stored themes from the last onResume; themePaths and themeIds are filled from it in the same
     * order, so index i of both lists describes the same theme.
     */
    private ArrayList<CustomTheme> GetThemeObjects = new ArrayList<>();
    private LockScreenUtils lsu;
    private RelativeLayout mainLayout;
    private InterstitialAd mInterstitialAd;
    private ArrayList<String> themePaths = new ArrayList<>();
    private ArrayList<Integer> themeIds = new ArrayList<>();
    private LinearLayout backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_theme);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        mGridView = (StaggeredGridView) findViewById(R.id.grid_view);

        // set header view
        View header = getLayoutInflater().inflate(R.layout.list_item_header_footer, null);
        TextView headerText = (TextView) header.findViewById(R.id.tittle);
        headerText.setText("Themes");
        backBtn = (LinearLayout) header.findViewById(R.id.back);
        // Adding the header makes it grid position 0, which is why onItemClick ignores position 0
        // and real items start at position 1.
        mGridView.addHeaderView(header);
        mPrefs = getPreferences(Context.MODE_PRIVATE);

        // Instantiate an InterstitialAd object.
        mInterstitialAd = new InterstitialAd(this);
        // The ad unit ID for the ad.
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Reloading on close means a later back press can find a loaded ad again.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next ad once this one is dismissed.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d(TAG, "onScrollStateChanged:" + scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.d(TAG, "onScroll firstVisibleItem:" + firstVisibleItem +
                " visibleItemCount:" + visibleItemCount +
                " totalItemCount:" + totalItemCount);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the header. The raw position, header included, is sent as "title", so the
        // first item arrives as 1, which ThemeDetailsActivity shows as its default theme image.
        if (position!=0) {
            Intent intentDetails = new Intent(ThemeActivity.this, ThemeDetailsActivity.class);
            intentDetails.putExtra("title", position);
            // The lists are attached only when stored themes exist; without them
            // ThemeDetailsActivity finds no "themepaths" extra and limits swiping to its six
            // built-in images.
            if (GetThemeObjects != null && GetThemeObjects.size() != 0) {
                intentDetails.putStringArrayListExtra("themepaths", themePaths);
                intentDetails.putIntegerArrayListExtra("themeids", themeIds);
            }
            startActivity(intentDetails);
            Log.i(TAG, "within if: " + position);
        }
        Log.i(TAG, "outside if: " + position);
    }


    @Override
    protected void onResume() {

        // populate gridview ---------------
        lsu = new LockScreenUtils();
        // Re-read on every resume so the grid reflects themes stored since the last visit, not
        // just those present at onCreate.
        GetThemeObjects = lsu.ReteriveThemeDetails(getApplicationContext());

        // Clearing first keeps the path and id lists from growing with duplicates across repeated
        // resumes.
        themePaths.clear();
        themeIds.clear();
        if (GetThemeObjects != null && GetThemeObjects.size() != 0) {

            for (CustomTheme ct : GetThemeObjects) {
                themePaths.add(ct.getNormalImgPath());
                themeIds.add(ct.getThemeId());
            }
        }

        // A new adapter is built on each resume, so items added below never stack onto a previous
        // adapter's contents.
        mAdapter = new ThemeAdapter(ThemeActivity.this, R.id.txt_line1, GetThemeObjects);
        mData = PopulateThemeData.generateSampleData(getApplicationContext());

        for (String data : mData) {
            mAdapter.add(data);
        }

        mGridView.setAdapter(mAdapter);

        // theme according to user prefs--------
        lsu = new LockScreenUtils();
        // Applied after the adapter is set, using the user's saved theme to style the root layout.
        lsu.setCustomTheme(getApplicationContext(), mainLayout);

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Show the ad if it's ready.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        // Back navigation proceeds whether or not an ad was ready.
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: called");
        super.onPause();
    }
}
