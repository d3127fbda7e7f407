/*
 * Turns an ANR snapshot of thread stacks into one text report and hands it to
 * CrashReporterImpl.handleAnr, which saves and sends it. When the snapshot has a map, the main
 * thread is written first as Thread 1, then every other thread in the map's iteration order.
 * Nothing is reported before the owner's initialized flag is set.
 */
package net.zalvovan.crash.impl;

import android.os.Looper;

import java.util.Map;
import java.util.Set;

class AnrReportListener implements AnrListener {

  final CrashReporterImpl owner;

  AnrReportListener(CrashReporterImpl owner) {

    this.owner = owner;
  }

  @Override
  public void onAnr(final AnrSnapshot snapshot) {

    Map stackTraces = snapshot.getStackTraces();

    if (!owner.initialized.get()) {
      return;
    }

    if (stackTraces != null) {
      StringBuilder excBuilder = new StringBuilder();
      excBuilder.append("Application Not Responding\n\n");
      // The thread state is read now, while the text is built, not taken from the snapshot.
      Thread mainThread = Looper.getMainLooper().getThread();
      int tIdx = 1;
      StackTraceElement[] mainSte = (StackTraceElement[]) stackTraces.get(mainThread);
      excBuilder.append("Thread " + tIdx++ + ":\n");
      excBuilder.append("Thread Name : " + mainThread.getName() + " / Thread state : " + mainThread.getState().name() + "\n");
      if (mainSte != null) {
        for (StackTraceElement ste : mainSte) {
          excBuilder.append(ste.toString() + "\n");
        }
      }
      // Removed from the snapshot's map so the loop below does not print the main thread a second
      // time.
      stackTraces.remove(mainThread);
      excBuilder.append("\n");
      for (Map.Entry<Thread, StackTraceElement[]> entry : ((Set< Map.Entry<Thread,
          StackTraceElement[]>>) stackTraces.entrySet())) {
        Thread t = entry.getKey();
        excBuilder.append("Thread " + tIdx++ + ":\n");
        excBuilder.append("Thread Name : " + t.getName() + " / Thread state : " + t.getState().name()
            + "\n");
        for (StackTraceElement ste : entry.getValue()) {
          excBuilder.append(ste.toString() + "\n");
        }
        excBuilder.append("\n");
      }
      // forceSave is true, so the report is sent at once instead of waiting on
      // isCrashReportImmediately.
      owner.handleAnr(excBuilder.toString(), CrashType.ANR, true);
    }
  }

}
