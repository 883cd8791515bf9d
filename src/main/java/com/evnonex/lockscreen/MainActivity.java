/*
 * Main launcher screen. On a first launch as task root it stores the screen size, wires four menu
 * entries to other screens, and converts two lock-screen flags saved as strings into booleans. It
 * also handles an ACTION_SEND_MULTIPLE share of theme images, where the theme is identified by its
 * EXTRA_SUBJECT name. If that theme's resized original image already exists under the app's files
 * dir, the stored theme is reapplied. Otherwise a confirm dialog starts ApplyTheme, which runs
 * handleSendMultipleImages off the UI thread to save each image, append a CustomTheme to the JSON
 * list under THEMELIST and make it current. Each root launch then checks overlay permission,
 * either starting LockerService or showing an access dialog that reappears until permission is
 * granted.
 */
package com.evnonex.lockscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.evnonex.lockscreen.Utils.LockScreenUtils;
import com.evnonex.lockscreen.Utils.ResizeImage;
import com.evnonex.lockscreen.Utils.SharedPreferencesUtil;
import com.evnonex.lockscreen.applock.PasswordSetActivity;
import com.evnonex.lockscreen.applock.PasswordVerifyActivity;
import com.evnonex.lockscreen.applock.Utils.CustomTheme;
import com.evnonex.lockscreen.service.LockerService;
import com.evnonex.lockscreen.themeactivities.ThemeActivity;
import com.evnonex.lockscreen.wallpaperactivites.WallpaperActivity;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import moe.banana.support.ToastCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by showExitDialog and showApplyThemeDialog; each call replaces it, and the button
     * listeners dismiss whatever dialog it holds when clicked.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Set by showAccessDialog and dismissed once LockerService is started; stays null if
     * permission was already granted.
     */
    private Dialog dialogAccess;

    private TextView appLock, screenLock,
            themes, wallpaper;
    private LockScreenUtils lsu;
    private int height, width;
    /**
     * Request code for the overlay settings screen; onActivityResult only acts on results carrying
     * this code.
     */
    public static final int REQUEST_CODE = 65535;
    private LinearLayout mainLayout;
    private String type;
    /**
     * Paths filled in by handleSendMultipleImages during an import; originalImgPath points at the
     * temporary full-size copy and is cleared once the resized copy is written.
     */
    private String originalImgPath, iconImgPath, themeSmallImgPath, blurImgPath, newBlurImgpath;
    private String neworiginalImgpath, themePatternImgPath;
    private CustomTheme customTheme;
    private Boolean notificationonoff = false,
            vibrationonoff = false;
    /**
     * iconBmp is reused for every image decoded during an import and recycled before each reuse,
     * so at most one full decoded image is held at a time.
     */
    private Bitmap originalBmp = null, blurredBmp = null, iconBmp = null, themeSmallBmp = null, resizedBitmap = null;
    private ArrayList<CustomTheme> GetThemeObjects;
    /**
     * Writes myImage to <filesDir>/<foldername>/<fileName>.jpg and returns that path, or null when
     * either the folder or the file resolves outside filesDir. For example, folder
     * "BlueICON_FOLDER" and name "Blueicon_image" give
     * filesDir/BlueICON_FOLDER/Blueicon_image.jpg. Once the path is built, I/O errors and a null
     * bitmap are caught, so a non-null result only means the path passed the directory check.
     */
    public static String saveImage(Context context, String foldername, int quality, Bitmap myImage, String fileName) {
        String path = null;
        File baseDir = context.getFilesDir();
        String extStorageDirectory = baseDir.getAbsolutePath() + File.separator + foldername + File.separator;
        File folder = new File(extStorageDirectory);
        // Both checks are needed because foldername and fileName are built from the shared
        // intent's subject, and a value containing ".." could otherwise resolve outside filesDir.
        if (!isInsideDirectory(baseDir, folder)
                || !isInsideDirectory(baseDir, new File(extStorageDirectory + fileName + ".jpg"))) {
            return null;
        }
        // Creates missing parent folders before the file is created and opened.
        folder.mkdirs();
        FileOutputStream outStream = null;
        try {
            try {
                path = extStorageDirectory + fileName + ".jpg";
                File myFile = new File(path);
                // An existing file is deleted and recreated, so an earlier image saved under the
                // same name is replaced.
                if (!myFile.exists()) {
                    try {
                        myFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    myFile.delete();
                    try {
                        myFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                outStream = new FileOutputStream(myFile);

                try {
                    BufferedOutputStream bos = new BufferedOutputStream(outStream);
                    try {
                        // Encodes into the buffered stream and flushes before closing, so buffered
                        // bytes reach the file.
                        myImage.compress(Bitmap.CompressFormat.PNG, quality, bos);
                        bos.flush();
                    } catch (NullPointerException e) {

                    }
                    bos.close();
                } catch (FileNotFoundException e) {

                }

            } catch (FileNotFoundException e) {
                return path;
            }
        } catch (IOException e) {
        }
        return path;
    }
    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so a sibling folder with the same prefix does not match: with base /data/files, the file
     * /data/files2/a gives "/data/files2/a", which does not start with "/data/files/". baseDir
     * itself also fails the test. If canonicalization throws, the file is treated as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Decodes the full image behind uri through the content resolver. It returns null for a null
     * context or uri and on IOException, and callers pass that null straight on to saveImage.
     */
    public static Bitmap uriToBitmap(Context c,Uri uri ){
        Bitmap bitmap = null;
        if(c != null && uri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(c.getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        // A second instance started into an existing task finishes at once; all setup lives in the
        // else branch, so such an instance does nothing more.
        if (!isTaskRoot()) {
            finish();
        } else {
            SharedPreferencesUtil.init(this);
            initViews();

            // The display size is stored in two separate preference files with synchronous
            // commits; the width field is later passed to ResizeImage when an imported original
            // image is processed.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;

            SharedPreferences pref1 = getSharedPreferences("AppLockScreenHeight",Context.MODE_PRIVATE);
            pref1.edit().putInt("ScreenHeight", height).commit();
            SharedPreferences pref2 = getSharedPreferences("AppLockScreenWidth",Context.MODE_PRIVATE);
            pref2.edit().putInt("ScreenWidth", width).commit();


            // Three entries open their screens directly; the app lock entry goes through
            // startAppLockModule, which chooses between setting and verifying a password.
            screenLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent screenLockIntent = new Intent(MainActivity.this, CheckLock.class);
                    MainActivity.this.startActivity(screenLockIntent);

                }
            });

            themes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent screenLockIntent = new Intent(MainActivity.this, ThemeActivity.class);
                    MainActivity.this.startActivity(screenLockIntent);
                }
            });

            appLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAppLockModule();
                }
            });

            wallpaper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent screenLockIntent = new Intent(MainActivity.this, WallpaperActivity.class);
                    MainActivity.this.startActivity(screenLockIntent);
                }
            });

            // getBoolean throws ClassCastException when the key holds a string. The catch reads
            // that string, removes the key, and writes a boolean in its place: "on" becomes true
            // and any other string becomes false. It then reads the value back, so later launches
            // take the plain getBoolean path.
            try{
                notificationonoff = this.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("NOTTFICATIONONOFF", false);
            }catch(ClassCastException cce){
                String _name = "NOTTFICATIONONOFF";
                SharedPreferences.Editor editor1 = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
                String notificationonoff_temp1 = this.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getString("NOTTFICATIONONOFF", null);

                // The removal is committed before the boolean is written through a second editor,
                // so the string and boolean values are never pending under the same key.
                editor1.remove(_name);
                editor1.commit();

                SharedPreferences.Editor editor2 = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
                if(notificationonoff_temp1.equals("on")){
                    editor2.putBoolean("NOTTFICATIONONOFF",true);
                }
                else{
                    editor2.putBoolean("NOTTFICATIONONOFF",false);
                }
                editor2.commit();

                notificationonoff = this.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("NOTTFICATIONONOFF", false);
            }

            // Same string-to-boolean conversion for the vibration flag, using the same "on" rule.
            try{
                vibrationonoff = this.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("VIBRATIONONOFF", false);
            }catch(ClassCastException cce){
                String _name = "VIBRATIONONOFF";
                SharedPreferences.Editor editor1 = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
                String vibrationonoff_temp1 = this.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getString("VIBRATIONONOFF", null);

                editor1.remove(_name);
                editor1.commit();

                SharedPreferences.Editor editor2 = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
                if(vibrationonoff_temp1.equals("on")){
                    editor2.putBoolean("VIBRATIONONOFF",true);
                }
                else{
                    editor2.putBoolean("VIBRATIONONOFF",false);
                }
                editor2.commit();

                vibrationonoff = this.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("VIBRATIONONOFF", false);
            }

            // onResume creates its own LockScreenUtils before applying the theme, so this instance
            // only serves the share handling below.
            lsu = new LockScreenUtils();

            Intent intent = getIntent();
            String action = intent.getAction();
            type = intent.getType();
            if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                if (type.startsWith("*/*")) {

                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    String themeName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                    // The resized "original_image" file is written only by a completed import, so
                    // its presence means the theme is already stored. For example, subject "Blue"
                    // checks filesDir/BlueICON_FOLDER/Blueoriginal_image.jpg.
                    if (searchForThemeFile(themeName + "ICON_FOLDER" + File.separator + themeName + "original_image.jpg")) {
                        // Every stored theme whose name matches gets its blurred image applied and
                        // its id saved as THEMEID, so with duplicate names the last match wins.
                        // WALLPAPERID is reset to 0.
                        GetThemeObjects = lsu.ReteriveThemeDetails(getApplicationContext());
                        for (int i = 0; i < GetThemeObjects.size(); i++) {
                            if (GetThemeObjects.get(i).getThemeName().equals(themeName)) {
                                Drawable d = Drawable.createFromPath(GetThemeObjects.get(i).getBlurImgPath());
                                // Clears the layout's resource background before the theme
                                // drawable is set.
                                mainLayout.setBackgroundResource(0);
                                mainLayout.setBackground(d);
                                SharedPreferences.Editor newEditor = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
                                newEditor.putInt("THEMEID", GetThemeObjects.get(i).getThemeId());
                                newEditor.putInt("WALLPAPERID", 0);
                                newEditor.apply();
                                ToastCompat.makeText(this, "Theme applied successfully.", Toast.LENGTH_SHORT).show();

                            }
                        }

                    } else if (imageUris != null && imageUris.size() >= 3) {
                        // Decodes the third shared image on the UI thread and saves it under the
                        // icon_image name, storing the path in ICONIMAGE so the confirm dialog can
                        // preview it. handleSendMultipleImages later writes the second image to
                        // this same file.
                        Uri iconImgUri = imageUris.get(2);
                        try {
                            if (iconBmp != null) {
                                iconBmp.recycle();
                            }
                            iconBmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), iconImgUri);
                            iconImgPath = saveImage(this, themeName + "ICON_FOLDER", 100, iconBmp, themeName + "icon_image");
                            SharedPreferences.Editor newEditor = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
                            newEditor.putString("ICONIMAGE", iconImgPath);
                            newEditor.apply();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Arguments follow the parameter order title, message, nostring,
                        // yesstring, so "Cancel" and "Enable" go to the cancel and enable buttons.
                        showApplyThemeDialog("Confirm", "Do you want to apply this theme ?", "Cancel", "Enable",intent);

                    }
                }
            }
            // Runs on every root launch, whether or not a theme was shared.
            checkDrawOverlayPermission();

       }
    }

    /**
     * If the is_password_set key is absent, the password counts as not set. The user is then sent
     * to PasswordSetActivity with FirstTimePWSet true; otherwise to PasswordVerifyActivity.
     */
    private void startAppLockModule() {
        //check if password Set
        boolean isPasswordSet = false;
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("is_password_set")) {
            isPasswordSet = pref.getBoolean("is_password_set", false);
        }

        if (isPasswordSet) {
            //redirect to Password verify screen
            Intent i = new Intent(this, PasswordVerifyActivity.class);
            startActivity(i);
        } else {
            //redirect to password set screen
            Intent i = new Intent(this, PasswordSetActivity.class);
            i.putExtra("FirstTimePWSet",true);
            startActivity(i);
        }
    }

    /**
     * Reapplies the current theme to the layout each time the screen returns, so changes made in
     * the theme, wallpaper or import flows show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lsu = new LockScreenUtils();
        lsu.setCustomTheme(getApplicationContext(), mainLayout);
    }

    /**
     * Must run before the click listeners are attached and before onResume passes mainLayout to
     * LockScreenUtils.
     */
    private void initViews() {

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        appLock = (TextView) findViewById(R.id.applock);
        screenLock = (TextView) findViewById(R.id.screenlock);
        themes = (TextView) findViewById(R.id.themes);
        wallpaper = (TextView) findViewById(R.id.wallpaper);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A repeat count of 0 limits the exit dialog to the first key-down, so holding Back does
        // not stack dialogs. That Back is consumed, so only the dialog's choices close the app.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            showExitDialog(
                    "Thanks for using this app",
                    "Would you like to try more?",
                    "No", "Yes", KeyEvent.KEYCODE_BACK);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The third and fourth arguments label the pic_dialog_yes and pic_dialog_no buttons in that
     * order. onKeyDown passes "No" and "Yes", so the button showing "No" just closes the app, and
     * the one showing "Yes" opens a store search and then closes it.
     */
    public void showExitDialog(String title, String stringmessage,
                           String yesstring, String nostring, int id) {
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.pic_reset_dialog, null);
        dialogBuilder.setView(dialogView);
        alertDialog = dialogBuilder.create();
        TextView text = (TextView) dialogView.findViewById(R.id.pic_reset_txt);
        TextView alerttitle = (TextView) dialogView
                .findViewById(R.id.pic_reset_confirm);
        text.setText(stringmessage);
        alerttitle.setText(title);
        TextView dialog_yesbtn = (TextView) dialogView
                .findViewById(R.id.pic_dialog_yes);
        TextView dialog_nobtn = (TextView) dialogView
                .findViewById(R.id.pic_dialog_no);
        dialog_yesbtn.setText(yesstring);
        dialog_nobtn.setText(nostring);


        // Dismisses before finishing, so the dialog is not left attached to a finished activity.
        dialog_yesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                MainActivity.this.finish();

            }
        });

        dialog_nobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // actionView opens this store search only when a network is connected; otherwise
                // it shows a toast, and the activity finishes either way.
                actionView("market://search?q=pub:Sample Studio");
                MainActivity.this.finish();

            }
        });

        alertDialog.show();
    }

    /**
     * The preview image comes from the ICONIMAGE path saved in onCreate. Enable runs a new
     * ApplyTheme with the original share intent; Cancel only dismisses and leaves the saved icon
     * file in place.
     */
    public void showApplyThemeDialog(String title, String stringmessage,
                                   String nostring, String yesstring, final Intent intent) {
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.theme_reset_dialog, null);
        dialogBuilder.setView(dialogView);
        alertDialog = dialogBuilder.create();
        TextView text = (TextView) dialogView.findViewById(R.id.pic_reset_txt);
        ImageView iv = (ImageView) dialogView.findViewById(R.id.iconImg);
        String path = getApplicationContext().getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getString("ICONIMAGE", null);
        if (path != null) {
            Drawable d = Drawable.createFromPath(path);
            iv.setBackground(d);
        }
        TextView alerttitle = (TextView) dialogView
                .findViewById(R.id.pic_reset_confirm);
        text.setText(stringmessage);
        alerttitle.setText(title);
        TextView dialog_Enablebtn = (TextView) dialogView
                .findViewById(R.id.pic_dialog_yes);
        TextView dialog_Cancelbtn = (TextView) dialogView
                .findViewById(R.id.pic_dialog_no);
        dialog_Enablebtn.setText(yesstring);
        dialog_Cancelbtn.setText(nostring);


        dialog_Enablebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // A new task is built on each click, since one AsyncTask instance can be executed
                // only once.
                new ApplyTheme(intent).execute();
            }
        });

        dialog_Cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();


            }
        });

        alertDialog.show();
    }

    /**
     * Any exception from starting the VIEW intent, such as no app handling the URL's scheme, is
     * swallowed without feedback.
     */
    private void actionView(final String url) {

        if (isConnectedToInternet()) {
            try {
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(url));
                startActivity(viewIntent);
            } catch (Exception e) {
            }
        } else
            ToastCompat.makeText(MainActivity.this,
                    "Please Check Internet Connection..", Toast.LENGTH_SHORT)
                    .show();
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A missing service, a null array or
     * any exception gives false.
     */
    private boolean isConnectedToInternet() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null)
                    for (int i = 0; i < info.length; i++)
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The progress dialog is created in the constructor on the UI thread and shown,
     * non-cancelable, in onPreExecute. doInBackground returns false on every path that returns,
     * including after an IOException, so onPostExecute dismisses the dialog, reapplies the theme
     * and shows the success toast.
     */
    private class ApplyTheme extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        private Intent intent;
        public ApplyTheme(Intent intent) {
            this.intent = intent;
            progressDialog = new ProgressDialog(MainActivity.this);
        }


        @Override
        protected Boolean doInBackground(String... aurl) {
            try {
                // The boolean returned by handleSendMultipleImages is discarded.
                handleSendMultipleImages(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(String... text) {


        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Applying theme, please wait..");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean unused) {
            if (!unused) {
                progressDialog.dismiss();
                // Reads the THEMEID and theme list written in the background, so the layout shows
                // the newly applied theme.
                lsu.setCustomTheme(getApplicationContext(), mainLayout);
                ToastCompat.makeText(MainActivity.this, "Theme applied successfully.", Toast.LENGTH_SHORT).show();
                System.gc();

            }
        }
    }

    /**
     * Runs on ApplyTheme's background thread. For a theme already stored, it posts the UI changes
     * through runOnUiThread, because views can't be touched from this thread, and returns true.
     * For a new theme it saves the shared images by position, registers the theme with a new id
     * and returns false.
     */
    private boolean handleSendMultipleImages(Intent intent) throws IOException {
        // A one-element array so it could be written from inner classes; here only this method
        // writes it.
        final boolean[] wait = {false};
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        final String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        wait[0] = false;
        if (searchForThemeFile(subject + "ICON_FOLDER" + File.separator + subject + "original_image.jpg")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(MainActivity.this, "Theme applied successfully.", Toast.LENGTH_SHORT).show();
                    GetThemeObjects = lsu.ReteriveThemeDetails(getApplicationContext());
                    for (int i = 0; i < GetThemeObjects.size(); i++) {
                        if (GetThemeObjects.get(i).getThemeName().equals(subject)) {
                            Drawable d = Drawable.createFromPath(GetThemeObjects.get(i).getBlurImgPath());
                            mainLayout.setBackgroundResource(0);
                            mainLayout.setBackground(d);
                            SharedPreferences.Editor newEditor = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
                            newEditor.putInt("THEMEID", GetThemeObjects.get(i).getThemeId());
                            newEditor.putInt("WALLPAPERID", 0);
                            newEditor.apply();
                        }
                    }

                }
            });
            wait[0] = true;

        } else {

            customTheme = new CustomTheme();
            customTheme.setThemeName(subject);
            if (imageUris != null) {
                Uri originalImgUri = null, iconImgUri = null, themeSmallImgUri = null;
                Uri patternImgUri = null;
                // Exactly three URIs means no pattern image. Any other size reads index 3 as the
                // pattern and ignores entries after it, so at least four are needed in that
                // branch.
                if (imageUris.size() == 3) {
                    originalImgUri = imageUris.get(0);
                    iconImgUri = imageUris.get(1);
                    themeSmallImgUri = imageUris.get(2);
                } else {
                    originalImgUri = imageUris.get(0);
                    iconImgUri = imageUris.get(1);
                    themeSmallImgUri = imageUris.get(2);
                    patternImgUri = imageUris.get(3);
                }

                // Each image goes through the same decode, save and recycle cycle on iconBmp,
                // keeping memory to one full bitmap at a time.
                if (iconBmp != null) {
                    iconBmp.recycle();
                    iconBmp = null;
                }
                iconBmp = uriToBitmap(this,iconImgUri);
                iconImgPath = saveImage(this, subject + "ICON_FOLDER", 100, iconBmp, subject + "icon_image");
                if (iconBmp != null) {
                    iconBmp.recycle();
                    iconBmp = null;
                }
                // The original is first saved full-size as temp_original_image, then reloaded
                // through ResizeImage and saved again as original_image.
                iconBmp = uriToBitmap(this,originalImgUri);
                originalImgPath = saveImage(this, subject + "ICON_FOLDER", 100, iconBmp, subject + "temp_original_image");

                if (iconBmp != null) {
                    iconBmp.recycle();
                    iconBmp = null;
                }
                iconBmp = uriToBitmap(this,themeSmallImgUri);
                themeSmallImgPath = saveImage(this, subject + "ICON_FOLDER", 100, iconBmp, subject + "themeSmall_image");

                if (iconBmp != null) {
                    iconBmp.recycle();
                    iconBmp = null;
                }
                if (patternImgUri != null) {
                    iconBmp = uriToBitmap(this,patternImgUri);
                    themePatternImgPath = saveImage(this, subject + "ICON_FOLDER", 100, iconBmp, subject + "themePattern_image");
                    if (iconBmp != null) {
                        iconBmp.recycle();
                        iconBmp = null;
                    }
                }


                // ResizeImage gets the temp file path and the screen width recorded in onCreate.
                // Only when it returns a bitmap is the resized copy saved and the temp file
                // deleted; otherwise the temp file remains.
                resizedBitmap = new ResizeImage(getApplicationContext()).getBitmap(originalImgPath, width);
                if (resizedBitmap != null) {
                    neworiginalImgpath = saveImage(this, subject + "ICON_FOLDER", 100, resizedBitmap, subject + "original_image");
                    File myFile = new File(originalImgPath);
                    if (myFile != null) {
                        myFile.delete();
                    }
                    originalImgPath = null;
                }
                if (resizedBitmap != null) {
                    resizedBitmap.recycle();
                    resizedBitmap = null;
                }
                customTheme.setIconPath(iconImgPath);
                customTheme.setNormalImgPath(neworiginalImgpath);
                customTheme.setThumbnailPath(themeSmallImgPath);
                if (themePatternImgPath != null) {
                    customTheme.setPatternIconPath(themePatternImgPath);
                }
                // THEMECOUNT defaults to 6, and the new theme takes count + 1 as both its id and
                // the new count. For example, with no stored count the first import gets id 7 and
                // stores THEMECOUNT 7 and THEMEID 7. WALLPAPERID 0 clears any wallpaper selection.
                SharedPreferences themeCountPref = getApplicationContext().getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
                int themeCount = themeCountPref.getInt("THEMECOUNT", 6);
                SharedPreferences.Editor newEditor = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
                newEditor.putInt("THEMECOUNT", themeCount + 1);
                newEditor.putInt("THEMEID", themeCount + 1);
                newEditor.putInt("WALLPAPERID", 0);
                newEditor.apply();
                customTheme.setThemeId(themeCount + 1);
                // The stored list is read, the new theme is appended and the whole list is
                // rewritten; if no list exists yet, one holding only this theme is saved.
                ArrayList<CustomTheme> GetUpdatedThemeObjects = lsu.ReteriveThemeDetails(getApplicationContext());
                if (GetUpdatedThemeObjects != null) {
                    GetUpdatedThemeObjects.add(customTheme);
                    SaveThemeDetails(GetUpdatedThemeObjects);
                } else {
                    ArrayList<CustomTheme> GetUpdatedThemeObjects1 = new ArrayList<>();
                    GetUpdatedThemeObjects1.add(customTheme);
                    SaveThemeDetails(GetUpdatedThemeObjects1);
                }
            }
            wait[0] = false;
        }
        return wait[0];
    }
    /**
     * fldName is relative to filesDir. The result is true only when the resolved path stays inside
     * filesDir and exists, whether it is a file or a folder.
     */
    private boolean searchForThemeFile(String fldName)
    {
        boolean b = false;
        String extStore = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator+ fldName;
        File myFile = new File(extStore);
        if(isInsideDirectory(getApplicationContext().getFilesDir(), myFile) && myFile.exists()){
            b=true;
            Log.i("TAG", "searchForThemeFile: folder exist");
        }
        else{
            b=false;
            Log.i("TAG", "searchForThemeFile: folder does not exist");
        }
        return b;
    }

    /**
     * Serializes the full list with Gson and replaces THEMELIST. apply() writes asynchronously,
     * but later reads through this SharedPreferences see the new value.
     */
    private void SaveThemeDetails(List<CustomTheme> customThemes) {
        SharedPreferences.Editor newEditor = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(customThemes);
        newEditor.putString("THEMELIST", json);
        newEditor.apply();
    }

     /* check for SYSTEM_ALERT_WINDOW permission
       Get permission for Android M
     */

    public void checkDrawOverlayPermission() {
        /* check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Whenever the service is started, any access dialog still open from an earlier call
            // is dismissed too.
            if (!Settings.canDrawOverlays(this)) {
                /* if not construct intent to request permission */
                showAccessDialog();
            } else
                /* start service*/ {
                startService(new Intent(this, LockerService.class));
                if (dialogAccess != null) {dialogAccess.dismiss();}
            }
        } else
            /* permission has already been granted, start service*/ {
            startService(new Intent(this, LockerService.class));
            if (dialogAccess != null) {dialogAccess.dismiss();}
        }
    }

    /* request overlay permission result */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /* check if received result code  is equal our requested code for draw permission  */
        if (requestCode == REQUEST_CODE) {
            // resultCode is not consulted; the permission is queried again directly, and if it is
            // still missing the access dialog is shown again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    startService(new Intent(this, LockerService.class));
                    dialogAccess.dismiss();
                } else {
                    showAccessDialog();
                }
            }
        }
    }

    /**
     * setCancelable(false) makes Back and outside touches ineffective despite
     * setCanceledOnTouchOutside(true). Cancel rebuilds a fresh dialog, so the only way forward is
     * Turn On, which opens this app's overlay settings page and reports back through REQUEST_CODE.
     */
    private void showAccessDialog(){
        dialogAccess = new Dialog(this);
        dialogAccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAccess.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialogAccess.getWindow().setGravity(Gravity.CENTER);
        dialogAccess.setCanceledOnTouchOutside(true);

        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.allow_access_dialog, null);

        TextView tv1 = (TextView) dialogView.findViewById(R.id.firsttextview);
        TextView tv2 = (TextView) dialogView.findViewById(R.id.secondtextview);

        // The first text view is hidden, so only the second message is shown.
        tv1.setText("");
        tv1.setVisibility(View.GONE);
        tv2.setText("Please turn on 'OVERLAY PERMISSION' to enjoy LockApp.");
        dialogView.setBackgroundColor(Color.WHITE);


        dialogAccess.setContentView(dialogView);
        dialogAccess.setCancelable(false);

        // The buttons are found through the dialog after setContentView, since the inflated view
        // is now its content.
        Button btnTurnOn = (Button)dialogAccess.findViewById(R.id.btnTurnOnAccess);
        Button btnCancel = (Button)dialogAccess.findViewById(R.id.btnTurnOnCancel);


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAccess.dismiss();
                // Replaces dialogAccess with a new dialog, so later dismiss calls act on the one
                // now shown.
                showAccessDialog();
            }
        });

        btnTurnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAccess.dismiss();
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        dialogAccess.show();
    }
}
