/*
 * Binds a list of AppInfo entries into rows that show each app's name, its icon and a lock on/off
 * image, and tapping a row toggles that app's lock flag through AppLockSharedPreference. The image
 * is drawn from the stored flag on every bind and every click, not from any adapter field. On API
 * 21 and above, locking needs usage access, checked with AppLockUtils.checkUsaseState. Without it,
 * a dialog offers to open the usage-access settings screen, so the context passed in must be an
 * AppCompatActivity. Unlocking never needs the permission.
 */
package com.evnonex.lockscreen.applock.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnonex.lockscreen.applock.Data.AppInfo;
import com.evnonex.lockscreen.applock.R;
import com.evnonex.lockscreen.applock.Utils.AppLockSharedPreference;
import com.evnonex.lockscreen.applock.Utils.AppLockUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent as a list and represent a list of all apps.
 */

public class ApplicationListAdapter extends RecyclerView.Adapter<ApplicationListAdapter.ViewHolder> {

    /**
     * The constructor stores the caller's list itself, not a copy, so getItemCount and
     * onBindViewHolder read whatever that list holds at the time.
     */
    private List<AppInfo> installedApps = new ArrayList<>();
    /**
     * Used for every preference read and write, and cast to AppCompatActivity when the access
     * dialog is built.
     */
    private Context context;

    /**
     * Instantiates a new Application list adapter.
     *
     * @param appInfoList installed apps list
     * @param context     the context
     */
    public ApplicationListAdapter(List<AppInfo> appInfoList, Context context) {
        installedApps = appInfoList;
        this.context = context;
    }

    @Override
    public ApplicationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Attaching it here
        // would add it twice.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_lock_item_list, parent, false);
        return new ApplicationListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ApplicationListAdapter.ViewHolder holder, final int position) {
        final AppInfo app = installedApps.get(position);

        holder.applicationName.setText(app.getName());
        holder.icon.setBackground(app.getIcon());
        // Holders are recycled, so the listener left by a previous binding, which captured a
        // different app, is dropped before the row is reset.
        holder.cardView.setOnClickListener(null);
        // The image is set in both branches so that a recycled row never keeps the previous app's
        // state.
        if (checkLockedItem(app.getPackageName())) {
            holder.switchView.setImageResource(R.mipmap.app_lock_on);
        } else {
            holder.switchView.setImageResource(R.mipmap.app_lock_off);
        }
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The state is read again at click time rather than taken from bind time, so
                // repeated taps on the same row keep toggling correctly.
                if (checkLockedItem(app.getPackageName())) {

                    holder.switchView.setImageResource(R.mipmap.app_lock_off);
                    AppLockSharedPreference.getInstance().setUnlockToApp(app.getPackageName(), context);


                } else {

                    // KITKAT_WATCH is API 20, so the usage-access check runs from API 21. Older
                    // releases store the lock directly in the else branch.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        if (AppLockUtils.checkUsaseState(context)) {

                            holder.switchView.setImageResource(R.mipmap.app_lock_on);
                            AppLockSharedPreference.getInstance().setLockToApp(app.getPackageName(), context);
                        } else {
                            // Neither the image nor the stored flag changes here, so the user has
                            // to tap the row again after granting access.
                            showAccessDialog();


                        }
                    } else {

                        holder.switchView.setImageResource(R.mipmap.app_lock_on);
                        AppLockSharedPreference.getInstance().setLockToApp(app.getPackageName(), context);
                    }

                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return installedApps.size();
    }


    /**
     * This call checks the latest status of application either its locked or unlocked.
     *
     * @param appPackageName package name of that application.
     * @return tru if app is locked else false
     */
    public boolean checkLockedItem(String appPackageName) {

        // True whenever the package key exists in the lock preferences, whatever value it holds.
        return AppLockSharedPreference.getInstance().checkLockStatusOfApp(appPackageName, context);
    }


    /**
     * This method is responsible for showing dialog for Access permision of app.
     **/

    private void showAccessDialog() {
        final Dialog dialogAccess = new Dialog(context);

        // This must come before setContentView, which is called below, because requesting a window
        // feature after the content is set throws.
        dialogAccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAccess.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogAccess.getWindow().setGravity(Gravity.CENTER);
        dialogAccess.setCanceledOnTouchOutside(true);
        // Throws ClassCastException if the adapter was built with a context that is not an
        // AppCompatActivity.
        View dialogView = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.allow_access_dialog, null);

        dialogView.setBackgroundColor(Color.WHITE);
        dialogAccess.setContentView(dialogView);
        // Called after setCanceledOnTouchOutside, so neither back presses nor outside touches
        // close the dialog. Only the two buttons dismiss it.
        dialogAccess.setCancelable(false);
        Button btnTurnOn = (Button) dialogAccess.findViewById(R.id.btnTurnOnAccess);
        Button btnCancel = (Button) dialogAccess.findViewById(R.id.btnTurnOnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAccess.dismiss();
            }
        });
        btnTurnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system usage-access settings. Request code 100 comes back to the
                // hosting activity's onActivityResult.
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                ((AppCompatActivity) context).startActivityForResult(intent, 100);
                dialogAccess.dismiss();

            }
        });
        dialogAccess.show();


    }

    /**
     * The type View holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The Application name.
         */
        public TextView applicationName;
        /**
         * The Card view.
         */
        public LinearLayout cardView;
        /**
         * The Icon of application.
         */
        public ImageView icon;
        /**
         * The Switch view.
         */
        public ImageView switchView;


        /**
         * Instantiates a new View holder.
         *
         * @param v the v
         */

        public ViewHolder(View v) {
            super(v);
            // Each view is looked up once per inflated row, so rebinding a recycled holder needs
            // no further findViewById calls.
            applicationName = (TextView) v.findViewById(R.id.applicationName);
            cardView = (LinearLayout) v.findViewById(R.id.card_view);
            icon = (ImageView) v.findViewById(R.id.icon);
            switchView = (ImageView) v.findViewById(R.id.switchView);
        }
    }

}
