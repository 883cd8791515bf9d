package com.evnonex.lockscreen.wallpaperactivites;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.evnonex.lockscreen.MainActivity;
import com.evnonex.lockscreen.R;
import com.evnonex.lockscreen.Utils.LockScreenUtils;

import moe.banana.support.ToastCompat;

/**
 * Picks an image to show as the lock-screen background. The image is stored as a file, its path
 * under WALLPAPERPATH, and WALLPAPERID becomes 1, until applying a theme sets it back to 0.
 */
public class WallpaperActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 1;
    private View mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        mainLayout = findViewById(R.id.mainLayout);
        findViewById(R.id.button_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LockScreenUtils.setCustomTheme(getApplicationContext(), mainLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap image = MainActivity.uriToBitmap(this, data.getData());
        String path = image == null ? null : MainActivity.saveImage(this, "WALLPAPER", 100, image, "wallpaper");
        if (path != null) {
            SharedPreferences.Editor editor = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).edit();
            editor.putInt("WALLPAPERID", 1);
            editor.putString("WALLPAPERPATH", path);
            editor.apply();
            ToastCompat.makeText(this, "Wallpaper applied successfully.", Toast.LENGTH_SHORT).show();
        }
    }
}
