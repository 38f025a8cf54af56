/*
 * Serves received media to other apps through a read-only content provider, where each URI has a
 * single path segment naming the file. openFile first looks for a file this device owns through
 * RelayControlServer, and otherwise uses the matching IncomingStreamCache entry, whose open()
 * reads the entire cache before it returns a descriptor. query reports only the name and length,
 * and every write operation throws.
 */
package com.evvevel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/** Read-only provider for cached incoming media. */
public final class IncomingStreamProvider extends ContentProvider {
  private IncomingStreamCache.Entry entry(Uri uri) throws FileNotFoundException {
    // Only a single-segment path maps to an entry name, so nested paths are rejected before any
    // lookup.
    if (uri.getPathSegments().size() != 1) {
      throw new FileNotFoundException("media not found");
    }
    String name = uri.getLastPathSegment();
    IncomingStreamCache.Entry entry = IncomingStreamCache.providerEntry(name);
    // Cancelled entries can stay in the map until their I/O finishes, so inactive ones are
    // filtered out here.
    if (entry == null || !entry.active) {
      throw new FileNotFoundException("media retired");
    }
    return entry;
  }

  @Override public boolean onCreate() { return true; }
  @Override public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    if (name == null) {
      return "application/octet-stream";
    }
    // With no dot, lastIndexOf gives -1 and the whole name becomes the extension; "stream_x.mp4"
    // yields "mp4".
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return type == null ? "application/octet-stream" : type;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only the exact mode "r" passes; "rw", "w" and "rwt" are refused.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("read only");
    }
    // A file this device owns (the self target of a cast) is served as it is.
    java.io.File owned = uri.getPathSegments().size() != 1 ? null
        : RelayControlServer.ownedFile(uri.getLastPathSegment());
    if (owned != null) {
      return ParcelFileDescriptor.open(owned, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    try {
      // This call can block until every byte of the entry's length has been cached.
      return entry(uri).open();
    } catch (IOException e) {
      // The provider signature allows only FileNotFoundException, so the IOException is kept as
      // its cause.
      FileNotFoundException wrapped = new FileNotFoundException("stream unavailable");
      wrapped.initCause(e);
      throw wrapped;
    }
  }

  @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Offset 0 with UNKNOWN_LENGTH exposes the whole descriptor.
    return new AssetFileDescriptor(openFile(uri, mode), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sort) {
    try {
      IncomingStreamCache.Entry entry = entry(uri);
      if (projection == null) {
        projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      }
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
          row[i] = entry.name;
        } else if (OpenableColumns.SIZE.equals(projection[i])) {
          // Requested columns other than these two stay null in the row.
          row[i] = entry.length;
        }
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException e) {
      // A missing or retired entry yields a null cursor rather than an exception.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read only");
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read only");
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    throw new UnsupportedOperationException("read only");
  }
}
