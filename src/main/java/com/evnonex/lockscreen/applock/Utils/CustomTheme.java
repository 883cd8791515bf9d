package com.evnonex.lockscreen.applock.Utils;

import android.content.Context;

/**
 * Gson model for one custom theme kept in the THEMELIST preference; the path fields point to image
 * files.
 */
public class CustomTheme {

    private Context context;
    //theme id
    private int themeId;
    //theme name
    private String themeName;
    //image path of big icon in lock screen as a background image of lockscreen
    private String normalImgPath;
    //image path of blur image  as a background image of lockscreen
    private String blurImgPath;
    //small thumbnail imag path for theme
    private String thumbnailPath;
    //small icon path for app lock screen
    private String iconPath;
    //small pattern icon path for app lock screen
    private String patternIconPath;

    /**
     * No-argument constructor used when Gson builds themes from JSON.
     */
    public CustomTheme() {
        // Assigns the field to itself, so context is always null here.
        this.context = context;
    }

    public int getThemeId() {
        return themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getNormalImgPath() {
        return normalImgPath;
    }

    public String getBlurImgPath() {
        return blurImgPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getPatternIconPath() {
        return patternIconPath;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setNormalImgPath(String normalImgPath) {
        this.normalImgPath = normalImgPath;
    }

    public void setBlurImgPath(String blurImgPath) {
        this.blurImgPath = blurImgPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setPatternIconPath(String patternIconPath) {
        this.patternIconPath = patternIconPath;
    }
}
