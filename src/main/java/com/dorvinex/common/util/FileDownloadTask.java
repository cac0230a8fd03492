/*
 * Downloads one file on a background thread and reports its local path to a StringCallback.
 * execute must be given the URL as args[0] and the target directory as args[1]. doInBackground
 * streams the data into the directory and returns the path, or null on failure or cancellation.
 * onPostExecute then passes that result to the callback on the UI thread.
 */
package com.dorvinex.common.util;

import android.os.AsyncTask;

import com.dorvinex.common.notation.StringCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask extends AsyncTask {
  private static final String TAG = "c";
  private final StringCallback callback;

  public FileDownloadTask(StringCallback callback) {
    super();
    this.callback = callback;
  }

  private File downloadFile(String fileURL, String saveDir) {
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    FileOutputStream outFile = null;
    File file = null;
    // The local name is everything after the last '/', so ".../games/a b.pgn" is saved as "a
    // b.pgn". Only the request URL gets spaces encoded as %20.
    String fileName = fileURL.substring(fileURL.lastIndexOf('/') + 1);
    
    try {
      URL url = new URL(fileURL.replaceAll(" ", "%20"));
      URLConnection urlConnection = url.openConnection();
      in = new BufferedInputStream(urlConnection.getInputStream());
      file = new File(saveDir + File.separator + fileName);
      outFile = new FileOutputStream(file);
      out = new BufferedOutputStream(outFile, 1024);

      byte[] dataBytes = new byte[1024];

      int byteContent = 0;

      // read returns -1 at end of stream, which ends the loop. Data is copied in 1024-byte chunks,
      // and cancellation is checked before each write, returning null while the finally block
      // still closes the streams.
      while ((byteContent = in.read(dataBytes, 0, dataBytes.length)) >= 0) {
        if (this.isCancelled())
            return null;
        out.write(dataBytes, 0, byteContent);
      }

      out.flush();

    } catch (MalformedURLException e) {
      // The URL is parsed before file is assigned, so a malformed URL leaves file null and the
      // method returns null.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      // A download cut short is a failure, not a file to open.
      file = null;
    } finally {
      // Errors raised while closing are ignored and do not change the returned file.
      try {
        if (in != null)
          in.close();
        if (outFile != null)
          outFile.close();
        if (out != null)
          out.close();
      } catch (IOException ioe) {
      }
    }

    return file;
  }

  protected String downloadToPath(Object... args) {
    // Both arguments must be Strings; anything else throws ClassCastException in the background
    // thread.
    File file = downloadFile((String) args[0], (String) args[1]);
    return file != null ? file.getPath() : null;
  }

  @Override
  protected Object doInBackground(Object... args) {
    return downloadToPath(args);
  }

  @Override
  protected void onPostExecute(Object result) {
    // The callback receives null on failure. A cancelled task is routed by AsyncTask to
    // onCancelled, so onPostExecute and the callback are not reached.
    notifyResult((String) result);
  }

  protected void notifyResult(String result) {
    callback.accept(result);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected void onProgressUpdate(Object... values) {
    updateProgressValues((Integer[]) values);
  }

  protected void updateProgressValues(Integer... values) {
    super.onProgressUpdate(values);
  }
}
