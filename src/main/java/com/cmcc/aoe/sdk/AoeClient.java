/*
 * Entry object an app builds to start the push SDK: the nested Builder collects settings, build
 * copies them into an AoeClient, and init starts AoiSDK and then saves the notification channel id
 * and foreground id to shared preferences. Settings the caller never sets keep Java defaults
 * (false, 0, null).
 */
package com.cmcc.aoe.sdk;

import android.content.Context;

import com.cmcc.aoe.state.AoiPushSetting;

public class AoeClient {
    private Context context;
    private boolean debug;
    private boolean initTPPush;
    //tp push need fields
    private int foregroundId;
    private String channelId;

    public AoeClient(Builder builder) {
        context = builder.context;
        debug = builder.debug;
        initTPPush = builder.initTPPush;
        foregroundId = builder.foregroundId;
        channelId =builder.channelId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Does nothing when the builder was given a null context; otherwise the SDK is started before
     * the channel and foreground ids are saved.
     */
    public void init() {
        if (context != null) {
            AoiSDK.start(context,initTPPush, debug);

            AoiPushSetting.PstSharedPreferences.saveChannelId(context, channelId);
            AoiPushSetting.PstSharedPreferences.saveForegroundId(context, foregroundId);

        }

    }

    /**
     * Every setter returns the same builder so calls can be chained before build.
     */
    public static class Builder {
        private Context context;
        private boolean debug;
        private boolean initTPPush;
        //tp push need fields
        private int foregroundId;
        private String channelId;
        public Builder(Context context) {
            this.context = context;
        }

        public AoeClient build() {
            return new AoeClient(this);
        }

        public Builder setDebug(final boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setInitTPPush(final boolean initTPPush) {
            this.initTPPush = initTPPush;
            return this;
        }

        public Builder setForegroundId(final int foregroundId) {
            this.foregroundId = foregroundId;
            return this;
        }

        public Builder setChannelId(final String channelId) {
            this.channelId = channelId;
            return this;
        }
    }
}
