package com.sf.flat;

public class AssistView {
    private static boolean needBlock = false;

    public static void setNeedBlock(boolean block) {
        needBlock = block;
    }
}
