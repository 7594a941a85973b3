/*
 * Scans one file with the given MIME type once the connection is up, then disconnects when the
 * scan completes; scanner must be set before connect().
 */
package kr.teltevex.magnifier;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
  private final String path;

  private final String mime;

  MediaScannerConnection scanner;

  MediaScanClient(String path, String mime) {
    this.path = path;
    this.mime = mime;
  }

  @Override public void onMediaScannerConnected() {
    scanner.scanFile(path, mime);
  }

  @Override public void onScanCompleted(String path, Uri uri) {
    scanner.disconnect();
  }
}
