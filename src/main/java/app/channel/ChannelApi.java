/*
 * Contract for writing a channel marker file and resolving this app's install source.
 */
package app.channel;

import android.content.Context;

import java.util.List;

public interface ChannelApi {
    public void createChannelFile(Context context, String channel);

    public String getChannel(Context context, List<String> channellist);
}
