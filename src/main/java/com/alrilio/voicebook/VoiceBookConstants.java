package com.alrilio.voicebook;

/**
 * Reading page looks, indexed by the "BackGround" setting: 0 white, 1 yellow, 2 green, 3 black.
 */
public class VoiceBookConstants {

    /** Page background of each look. */
    public static final int[] READ_BACKGROUND_IMAGES = { R.drawable.ic_read_bg_1, R.drawable.ic_read_bg_2,
            R.drawable.ic_read_bg_3, R.drawable.ic_read_bg_4 };

    /** Text colour (ARGB) of each look. */
    public static final int[] READ_FONT_COLOR = { 0xFF222222, 0xFF3B2A10, 0xFF1E3A1E, 0xFFBBBBBB };

    /** Colour (ARGB) of the sentence being read aloud in each look. */
    public static final int[] READ_TRACK_COLOR = { 0xFFD04010, 0xFFB03000, 0xFFC03060, 0xFF40A0E0 };
}
