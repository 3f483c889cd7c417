package com.ga.flat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The start screen: a plain background, a progress bar and the percent.
 */
public class LoadingView extends FrameLayout {
    /**
     * Indexed by the type argument of updateProgress, so the order must match types 0 to 3.
     */
    private static final String[] STEPS = {"正在启动引擎", "正在加载游戏", "正在加载更新", "正在下载更新"};
    public int appPercent = 0;
    private final ProgressBar progressBar;
    private final TextView percentText;

    public LoadingView(Context context) {
        super(context);
        setBackgroundColor(0xFF1E3A5F);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        box.addView(progressBar, new LinearLayout.LayoutParams(-1, -2));
        percentText = new TextView(context);
        percentText.setTextColor(Color.WHITE);
        percentText.setTextSize(16);
        box.addView(percentText, new LinearLayout.LayoutParams(-2, -2));
        LayoutParams lp = new LayoutParams(-1, -2, Gravity.CENTER);
        lp.leftMargin = lp.rightMargin = 60;
        addView(box, lp);
        updateProgress(0, 0);
    }

    /**
     * type: 0 web engine start, 1 first page load, 2 load after a home update, 3 home download.
     */
    public void updateProgress(int percent, int type) {
        // Clamped to 0..100, e.g. 130 shows 100% and -5 shows 0%.
        appPercent = Math.max(0, Math.min(100, percent));
        progressBar.setProgress(appPercent);
        // A type outside 0..3 throws ArrayIndexOutOfBoundsException.
        percentText.setText(STEPS[type] + " " + appPercent + "%");
    }

    public void onWebViewInited() {
        // Keeps the current percent and switches the label to the page-load step.
        updateProgress(appPercent, 1);
    }

    public void timeCancel() {
        // this view runs no timer of its own
    }
}
