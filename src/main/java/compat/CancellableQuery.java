package compat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;

/**
 * Runs a content query that can be aborted through the task's cancellation signal, and reports an
 * aborted query as androidx.core's OperationCanceledException.
 */
public final class CancellableQuery {

  public static Cursor query(
      final ContentResolver cr,
      final Uri                        uri,
      final String[]            projection,
      final String                selection,
      final String[]            selectionArgs,
      final String                sortOrder,
      final CancellationSignal task) {
    try {
      android.os.CancellationSignal signal = null;
      if (task != null) {
        // The framework signal is created at most once per task, under the task's lock, so
        // repeated calls share one signal; a task cancelled before that starts it cancelled, and
        // the query aborts at once.
        signal = (android.os.CancellationSignal) task.getCancellationSignalObject();
      }
      return cr.query(uri, projection, selection, selectionArgs, sortOrder, signal);
    } catch (final Exception e) {
      // Only an aborted query is turned into androidx.core's OperationCanceledException; every
      // other failure is rethrown unchanged.
      if (e instanceof android.os.OperationCanceledException) {
        throw new OperationCanceledException();
      }
      throw e;
    }
  }
}
