package com.sf.flat.da;

public class DAConfig {
    public static int screenWidth;
    public static int screenHigh;
    public static int screenWidthDp;
    public static int screenHighDp;
    public static float mDensity;
}
