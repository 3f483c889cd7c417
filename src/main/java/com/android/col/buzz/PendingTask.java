package com.android.col.buzz;

public abstract class PendingTask implements Runnable {
    public boolean pending = true;

    public abstract void execute();

    @Override
    public void run() {
        // Runs execute at most once, however often run is called; clearing pending beforehand
        // cancels it.
        if (pending) {
            pending = false;
            execute();
        }
    }
}
