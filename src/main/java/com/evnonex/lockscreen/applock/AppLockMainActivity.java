/*
 * Lists the installed apps and lets the user switch between all, locked and unlocked views, lock
 * or unlock every app at once, and search by name. onCreate loads the apps on a background task,
 * stores them in the static globalAllInstalledApps, and splits them into locked and unlocked lists
 * using the lock status that AppLockSharedPreference keeps for each package. The drawer, the
 * options menu and the search box each swap in a fresh ApplicationListAdapter over one of those
 * lists. strAppListType records the current view, so clearing a search returns to it. Above API
 * level 20, the end of the load and lock-all check for usage-stats access and show a dialog that
 * opens system settings when it is missing.
 */
package com.evnonex.lockscreen.applock;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evnonex.lockscreen.applock.Adapter.ApplicationListAdapter;
import com.evnonex.lockscreen.applock.Data.AppInfo;
import com.evnonex.lockscreen.applock.Utils.AppLockSharedPreference;
import com.evnonex.lockscreen.applock.Utils.AppLockUtils;
import com.evnonex.lockscreen.applock.Utils.GetAllAppsAsynTask;

import java.util.ArrayList;
import java.util.List;

public class AppLockMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {
    /**
     * Values held in strAppListType to name the current view; onQueryTextChange and
     * changeHintVisibility compare them with contentEquals.
     */
    private static final String ALL_APPS = "allApps";
    private static final String LOCKED_APPS = "lockedApps";
    private static final String UNLOCKED_APPS = "unLockedApps";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private Dialog dialogAccess;
    /**
     * Static, so it is shared by every instance of the activity; onCreate replaces it with an
     * empty list before the load, and the load task replaces it with its result when that result
     * is non-empty.
     */
    private static List<AppInfo> globalAllInstalledApps;
    /**
     * Assigned ALL_APPS when the load returns apps, and assigned again by every drawer or menu
     * action that switches the list.
     */
    private static String strAppListType;
    /**
     * Both lists are rebuilt only by separateLockedUnlockedApss, so they show lock status as of
     * that call; lock-all and unlock-all do not refresh them.
     */
    private static List<AppInfo> lockedFilteredAppList;
    private static List<AppInfo> unlockedFilteredAppList;
    /**
     * Non-cancelable spinner shown during the load; while it is showing, onBackPressed ignores
     * Back entirely.
     */
    private ProgressDialog ringProgressDialog;
    private Context context;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_activity_main);

        // The application context serves the preference, package-manager and app-ops calls below.
        context = getApplicationContext();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_add_id));
        // Starts loading the first ad now, so one may be ready when ShowAd runs on Back.
        requestNewInterstitial();

        AppLockUtils.setCustomTheme(context, findViewById(R.id.id_mainActivity));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts with an empty list so the menu actions and the search filter run over zero items
        // until the load finishes.
        globalAllInstalledApps = new ArrayList<>();
        GetAllAppsAsynTask getAllAppsAsynTask = new GetAllAppsAsynTask(this) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Only drops the old reference; a new spinner is created and shown on every run.
                if (ringProgressDialog != null) {
                    ringProgressDialog = null;
                }
                ringProgressDialog = ProgressDialog.show(AppLockMainActivity.this, "Please wait ...", "", true);
                ringProgressDialog.setCancelable(false);
            }

            @Override
            protected void onPostExecute(List<AppInfo> appInfos) {
                super.onPostExecute(appInfos);
                // dismiss can throw if the window is already gone; errors are swallowed, and the
                // finally block clears the reference so the Back gate in onBackPressed reopens in
                // every case.
                try {
                    if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                        ringProgressDialog.dismiss();
                    }
                } catch (final IllegalArgumentException e) {
                } catch (Exception e) {
                } finally {
                    ringProgressDialog = null;
                }
                // A null or empty result leaves the list, the adapter and strAppListType
                // unchanged.
                if (appInfos != null && !appInfos.isEmpty()) {
                    globalAllInstalledApps = appInfos;
                    mAdapter = new ApplicationListAdapter(appInfos, AppLockMainActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                    strAppListType = ALL_APPS;
                    // Prepares the locked and unlocked lists so the first switch to either view
                    // has data.
                    separateLockedUnlockedApss(globalAllInstalledApps);
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    if (!checkAccess()) {
                        // Shows the access dialog only if none is already visible, so repeated
                        // checks don't stack dialogs.
                        if (dialogAccess == null || !dialogAccess.isShowing()) {
                            showAccessDialog();
                        }
                    } else {
                        if (dialogAccess != null && dialogAccess.isShowing()) {
                            dialogAccess.dismiss();
                        }
                    }
                }
            }
        };
        getAllAppsAsynTask.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Writes a lock entry for every package in the full list, then redraws the full list so each
     * row shows its new state; the drawer views rebuild the locked and unlocked lists before they
     * show them.
     */
    private void lockAllApps() {
        AppLockSharedPreference prefInstance = AppLockSharedPreference.getInstance();
        for (int index = 0; index < globalAllInstalledApps.size(); index++) {
            prefInstance.setLockToApp(globalAllInstalledApps.get(index).getPackageName(), context);
        }
        strAppListType = ALL_APPS;
        mAdapter = new ApplicationListAdapter(globalAllInstalledApps, AppLockMainActivity.this);
        mRecyclerView.setAdapter(mAdapter);
        changeHintVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isReturned;
        int itemId = item.getItemId();
        // Above API level 20, lock-all needs usage access: without it only the dialog appears and
        // nothing is locked. Unlock-all below runs with no access check.
        if (itemId == R.id.menu_lock_all) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                if (!checkAccess()) {
                    if (dialogAccess == null || !dialogAccess.isShowing()) {
                        showAccessDialog();
                    }
                } else {
                    if (dialogAccess != null && dialogAccess.isShowing()) {
                        dialogAccess.dismiss();
                    }
                    lockAllApps();
                }
            } else {
                lockAllApps();
            }
            isReturned = true;
        } else if (itemId == R.id.menu_unlock_all) {
            // Clears the lock entry for every package, then shows the full list and updates the
            // empty-list hint.
            for (int index = 0; index < globalAllInstalledApps.size(); index++) {
                AppLockSharedPreference.getInstance().setUnlockToApp(globalAllInstalledApps.get(index).getPackageName(), context);
            }
            strAppListType = ALL_APPS;
            mAdapter = new ApplicationListAdapter(globalAllInstalledApps, AppLockMainActivity.this);
            mRecyclerView.setAdapter(mAdapter);
            changeHintVisibility();
            isReturned = true;
        } else {
            // Items not handled here, such as the drawer toggle, go to the default handling.
            isReturned = super.onOptionsItemSelected(item);
        }
        return isReturned;

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default; filtering already happens on each
        // keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Non-empty text always filters the full list, whatever the current view. For example, in
        // the locked view, typing "ca" also shows unlocked apps whose names start with "ca";
        // clearing the text shows the locked list again.
        if (newText != null) {
            if (!newText.contentEquals("")) {
                List<AppInfo> listFiltered = getFilteredList(newText);
                // getFilteredList never returns null, so the adapter is always replaced, even with
                // zero matches; the empty-list hint is not updated on this path.
                if (listFiltered != null) {
                    mAdapter = new ApplicationListAdapter(listFiltered, AppLockMainActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                    if (listFiltered.size() == 0) {
                    }
                }
            } else {
                if (strAppListType.contentEquals(ALL_APPS)) {
                    mAdapter = new ApplicationListAdapter(globalAllInstalledApps, AppLockMainActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                } else if (strAppListType.contentEquals(LOCKED_APPS)) {
                    mAdapter = new ApplicationListAdapter(lockedFilteredAppList, AppLockMainActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter = new ApplicationListAdapter(unlockedFilteredAppList, AppLockMainActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                }
            }

        }

        // Returning false keeps SearchView's own handling of the change.
        return false;
    }

    /**
     * A loaded interstitial is shown once, so ShowAd requests the next ad right after showing one.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    public void ShowAd() {
        // If no ad has finished loading, nothing is shown and no new request is made.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            requestNewInterstitial();
        }
    }

    @Override
    public void onBackPressed() {
        // While the load spinner is up, Back does nothing. Otherwise an ad may show first; then
        // Back closes an open drawer, or else leaves the activity.
        if (ringProgressDialog == null || !ringProgressDialog.isShowing()) {
            ShowAd();
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Asks AppOpsManager for this app's mode on the usage-stats operation, using its own uid and
     * package name. Only MODE_ALLOWED counts as access; any other mode, or a missing package,
     * gives false.
     */
    private boolean checkAccess() {
        boolean isAccessGiven = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats",
                    applicationInfo.uid, applicationInfo.packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) {
                isAccessGiven = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            isAccessGiven = false;
        }
        return isAccessGiven;
    }

    /**
     * Builds a new dialog on every call and stores it in dialogAccess; Cancel only dismisses it,
     * and Turn on opens the usage-access settings screen.
     */
    private void showAccessDialog() {
        dialogAccess = new Dialog(this);
        dialogAccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAccess.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogAccess.getWindow().setGravity(Gravity.CENTER);
        dialogAccess.setCanceledOnTouchOutside(true);
        LayoutInflater inflate = getLayoutInflater();
        View v = inflate.inflate(R.layout.allow_access_dialog, null);
        v.setBackgroundColor(Color.WHITE);
        dialogAccess.setContentView(v);
        dialogAccess.setCancelable(false);
        Button btnTurnOn = (Button) dialogAccess.findViewById(R.id.btnTurnOnAccess);
        Button btnCancel = (Button) dialogAccess.findViewById(R.id.btnTurnOnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAccess.dismiss();
            }
        });
        btnTurnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    // Request code 100 is matched in onActivityResult; a SecurityException from
                    // starting settings is reported with a toast.
                    startActivityForResult(intent, 100);
                } catch (SecurityException securityException) {
                    Toast.makeText(AppLockMainActivity.this, "you cannot navigate further", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogAccess.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not consulted; only the app-op state decides. With access granted the
        // dialog is dismissed; without it, the same dialog is shown again.
        if (requestCode == 100) {
            if (checkAccess()) {
                if (dialogAccess != null && dialogAccess.isShowing())
                    dialogAccess.dismiss();
            } else if (dialogAccess != null) {
                dialogAccess.show();
            }
        }
    }




    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The locked and unlocked items re-split the full list first, so lock changes made since
        // the last split appear.
        if (id == R.id.menu_id_allapp) {
            strAppListType = ALL_APPS;
            mAdapter = new ApplicationListAdapter(globalAllInstalledApps, AppLockMainActivity.this);
            mRecyclerView.setAdapter(mAdapter);
            changeHintVisibility();
        } else if (id == R.id.menu_id_lockedapp) {
            separateLockedUnlockedApss(globalAllInstalledApps);
            strAppListType = LOCKED_APPS;
            mAdapter = new ApplicationListAdapter(lockedFilteredAppList, AppLockMainActivity.this);
            mRecyclerView.setAdapter(mAdapter);
            changeHintVisibility();
        } else if (id == R.id.menu_id_unlockedapp) {
            separateLockedUnlockedApss(globalAllInstalledApps);
            strAppListType = UNLOCKED_APPS;
            mAdapter = new ApplicationListAdapter(unlockedFilteredAppList, AppLockMainActivity.this);
            mRecyclerView.setAdapter(mAdapter);
            changeHintVisibility();
        } else if (id == R.id.menu_id_changepw) {
            // Opens password change with no extras; the drawer still closes below.
            startActivity(new Intent(this, PasswordSetActivity.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the item count from the adapter now set. With zero items it shows the prompt, worded
     * for the current view; otherwise it hides the prompt.
     */
    private void changeHintVisibility() {
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            findViewById(R.id.tv_noAppLockedPrompt).setVisibility(View.VISIBLE);
            if (strAppListType.contentEquals(LOCKED_APPS)) {
                ((TextView) findViewById(R.id.tv_noAppLockedPrompt)).setText("No locked apps");
            } else if (strAppListType.contentEquals(UNLOCKED_APPS)) {
                ((TextView) findViewById(R.id.tv_noAppLockedPrompt)).setText("No unlocked apps");
            } else {
                ((TextView) findViewById(R.id.tv_noAppLockedPrompt)).setText("No apps");
            }
        } else {
            findViewById(R.id.tv_noAppLockedPrompt).setVisibility(View.GONE);
        }
    }

    /**
     * Puts each app in exactly one of two newly created lists, based on its stored lock status.
     * Adapters built from the earlier lists keep those old lists.
     */
    private void separateLockedUnlockedApss(List<AppInfo> installedApps) {
        lockedFilteredAppList = new ArrayList<>();
        unlockedFilteredAppList = new ArrayList<>();
        for (int i = 0; i < installedApps.size(); i++) {
            if (AppLockSharedPreference.getInstance().checkLockStatusOfApp(installedApps.get(i).getPackageName(), context)) {
                lockedFilteredAppList.add(installedApps.get(i));
            } else {
                unlockedFilteredAppList.add(installedApps.get(i));
            }
        }
    }

    /**
     * Case-insensitive prefix match on app names over the full list: "Cam" matches "camera" but
     * "era" does not. It returns an empty list when nothing matches or no apps are loaded.
     */
    private List<AppInfo> getFilteredList(String strFilterText) {
        List<AppInfo> listOfFilteredApp = new ArrayList<>();
        if (globalAllInstalledApps != null && !globalAllInstalledApps.isEmpty()) {
            for (int j = 0; j < globalAllInstalledApps.size(); j++) {
                if (globalAllInstalledApps.get(j).getName().toLowerCase().startsWith(strFilterText.toLowerCase())) {
                    listOfFilteredApp.add(globalAllInstalledApps.get(j));
                }
            }
        }
        return listOfFilteredApp;
    }


}
