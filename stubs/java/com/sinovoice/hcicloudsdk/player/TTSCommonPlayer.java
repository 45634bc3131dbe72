// Stand-in for the HciCloud speech SDK's TTSCommonPlayer: the player events it reports.
package com.sinovoice.hcicloudsdk.player;

public class TTSCommonPlayer {

    public enum PlayerEvent {
        PLAYER_EVENT_PROGRESS,
        PLAYER_EVENT_END
    }
}
