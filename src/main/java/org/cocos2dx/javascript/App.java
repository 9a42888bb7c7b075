/*
 * Sets up the process at start. It stores the application for static access, initialises AppHolder
 * and the video library, and gives the image loader a disk cache in the images folder under the
 * cache directory. It also holds a static channel config that reads the video library's channel
 * value.
 */
package org.cocos2dx.javascript;

import android.app.Application;

import com.melnodex.video.DuoVideoLib;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import app.core.base.AppHolder;

public class App extends Application {
    private static App instance;
    private static final ChannelConfig channelConfig = new ChannelConfig();

    public static App getInstance() {
        return instance;
    }

    public static ChannelConfig getChannelConfig() {
        return channelConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line has run.
        instance = this;
        AppHolder.init(this);
        DuoVideoLib.init(this);
        // The folder exists before any image is saved, as NativeInteraction.chgJsog writes there.
        File images = new File(getCacheDir(), "images");
        images.mkdirs();
        // An UnlimitedDiskCache has no size limit, so cached images are never evicted to make
        // room.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(images))
                .build());
    }

    /**
     * The build's distribution channel: the one value that DuoVideoLib.UMENG_CHANNEL holds.
     */
    public static class ChannelConfig {
        public String getChannel() {
            return DuoVideoLib.UMENG_CHANNEL;
        }
    }
}
