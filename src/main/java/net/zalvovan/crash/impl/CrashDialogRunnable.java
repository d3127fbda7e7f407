package net.zalvovan.crash.impl;

import android.app.AlertDialog;

/**
 * Shows the previous run's crash in a dialog on the reporter's activity; posted to its UI thread.
 */
class CrashDialogRunnable implements Runnable {

    private final CrashReporterImpl owner;
    private final String message;

    CrashDialogRunnable(CrashReporterImpl owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(owner.context)
                .setTitle("Crash Report")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
