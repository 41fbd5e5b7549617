package com.PrivaVia.YouCutVideoEditor.model;

import android.graphics.Bitmap;

/**
 * One clip: its file, its duration in ms, its displayed size (already swapped for 90 and 270
 * degree rotation), its rotation and its blurred 720x720 background frame, or null.
 */
public class VideoDetail {
    public String path;
    public int duration;
    public int width;
    public int height;
    public int rotation;
    public Bitmap bitmap;

    public VideoDetail(String path, int duration, int width, int height, int rotation, Bitmap bitmap) {
        this.path = path;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.bitmap = bitmap;
    }
}
