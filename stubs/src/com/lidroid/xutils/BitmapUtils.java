/*
 * Stand-in for xUtils 2's BitmapUtils (no registry serves xUtils): shows a local file or an http
 * image in an ImageView, decoding off the main thread and keeping fetched images in a disk cache.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads a file path or http image on the shared HttpUtils pool, then sets it on the main thread
 * only if the view's tag still equals the URI, so a reused view keeps its newest image.
 */
public class BitmapUtils {
    private final File diskCacheDir;
    private boolean diskCacheEnabled = true;
    private BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();

    public BitmapUtils(Context context) {
        this(context, new File(context.getCacheDir(), "xBitmapCache").getAbsolutePath());
    }

    public BitmapUtils(Context context, String diskCachePath) {
        diskCacheDir = new File(diskCachePath);
    }

    public BitmapUtils configDefaultDisplayConfig(BitmapDisplayConfig config) {
        displayConfig = config;
        return this;
    }

    public BitmapUtils configDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
        return this;
    }

    public void display(final ImageView view, final String uri) {
        view.setTag(uri);
        if (displayConfig.getLoadingDrawable() != null) {
            view.setImageDrawable(displayConfig.getLoadingDrawable());
        }
        HttpUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri);
                HttpUtils.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri == null || !uri.equals(view.getTag())) {
                            return;
                        }
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        } else if (displayConfig.getLoadFailedDrawable() != null) {
                            view.setImageDrawable(displayConfig.getLoadFailedDrawable());
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike xUtils, this stub has no memory cache, so every call decodes again.
     */
    private Bitmap load(String uri) {
        if (uri == null) {
            return null;
        }
        if (!uri.startsWith("http")) {
            return BitmapFactory.decodeFile(uri);
        }
        File cached = new File(diskCacheDir, Integer.toHexString(uri.hashCode()));
        if (diskCacheEnabled && cached.exists()) {
            return BitmapFactory.decodeFile(cached.getAbsolutePath());
        }
        try {
            byte[] data = HttpUtils.fetch("GET", uri);
            if (diskCacheEnabled && (diskCacheDir.isDirectory() || diskCacheDir.mkdirs())) {
                FileOutputStream out = new FileOutputStream(cached);
                out.write(data);
                out.close();
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }
}
