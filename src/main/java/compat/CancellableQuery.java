package compat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import b0.a_2;
import b0.b_2;

/**
 * Runs a content query that can be aborted through the task's cancellation signal, and reports an
 * aborted query as b_2.
 */
public final class CancellableQuery {

  public static Cursor query(
      final ContentResolver cr,
      final Uri                        uri,
      final String[]            projection,
      final String                selection,
      final String[]            selectionArgs,
      final String                sortOrder,
      final a_2 task) {
    try {
      CancellationSignal signal = null;
      if (task != null) {
        // The signal is created at most once per task and stored in task.c under the task's lock,
        // so repeated calls share one signal.
        synchronized (task) {
          if (task.c == null) {
            CancellationSignal newSignal = new CancellationSignal();
            task.c = newSignal;
            // If the task was already flagged before the signal existed, the new signal starts
            // cancelled so the query aborts at once.
            if (task.a) {
              newSignal.cancel();
            }
          }
          signal = (CancellationSignal) task.c;
        }
      }
      return cr.query(uri, projection, selection, selectionArgs, sortOrder, signal);
    } catch (final Exception e) {
      // Only an aborted query is turned into b_2; every other failure is rethrown unchanged.
      if (e instanceof OperationCanceledException) {
        throw new b_2();
      }
      throw e;
    }
  }
}
