/*
 * Callback through which a screen hands the chosen channel and stream link to its host activity.
 */
package com.lanvarel.tv;

public interface OnChannelSelectedListener {
    void onLinkSelected(Channel channel, StreamLink streamLink);
}
