package com.android.col.buzz;

public class GameInfo {
    /**
     * Set by PPC.init; null until then.
     */
    public static GameInfo current;
    public String gameKey;
}
