// Stand-in for the HciCloud speech SDK's TTSPlayerListener: the player's callbacks.
package com.sinovoice.hcicloudsdk.player;

public interface TTSPlayerListener {

    void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent event, int errorCode);

    void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent event, int beginPos, int endPos);

    void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent event);
}
