/*
 * Uploads a bitmap as a JPEG profile image over a plain HttpURLConnection on an AsyncTask, outside
 * the Volley queue used for other calls. uploadPhoto chooses POST to the images endpoint for a new
 * image, or PUT to the image's own path when an id is given. The task reports start, percentage
 * progress and the final outcome to an UploadProgressListener on the main thread. It passes on the
 * server's response text for both success and failure.
 */
package com.syvitra;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.network.APIManager;
import com.network.Endpoints;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadPhotoManager {
    private static final UploadPhotoManager ourInstance = new UploadPhotoManager();

    public static UploadPhotoManager getInstance() {
        return ourInstance;
    }

    private UploadPhotoManager() {
    }

    /**
     * Reads the stream line by line and appends '\n' after each line, so a body without a final
     * newline gains one. A read error returns whatever was read so far, and the stream is closed
     * in every case.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    // A non-null id replaces an existing image, otherwise a new one is added
    public static void uploadPhoto(Context context, Bitmap bitmap, String id, UploadProgressListener listener) {
        UploadTask uploadTask;
        if (id != null) {
            uploadTask = new UploadTask(context, id, listener);
        } else {
            uploadTask = new UploadTask(context, listener);
        }
        uploadTask.execute(bitmap);
    }

    /**
     * Each callback runs on the main thread: onUploadStarted before the upload, onProgress once
     * per written chunk, then one of success or failure.
     */
    public interface UploadProgressListener {
        void onUploadStarted();

        void onProgress(int percentage);

        void onUploadSuccess(String response);

        void onUploadFailed(String error);
    }

    static public class UploadTask extends AsyncTask<Bitmap, Integer, String> {

        UploadProgressListener progressListener;
        String imageId;
        Context context;
        /**
         * Set only after a 200 response; onPostExecute reads it to choose between success and
         * failure.
         */
        boolean uploaded;

        public UploadTask(Context context, UploadProgressListener listener) {
            this.progressListener = listener;
            this.context = context;
        }

        public UploadTask(Context context, String id, UploadProgressListener listener) {
            this.progressListener = listener;
            this.imageId = id;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (progressListener != null)
                progressListener.onUploadStarted();
        }

        @Override
        protected String doInBackground(Bitmap... values) {


                String baseUrl = APIManager.getInstance(context).getBaseUrl();
                String imageUrl = baseUrl + Endpoints.PROFILE_IMAGES_ENDPOINT;
                if (imageId != null) imageUrl = imageUrl + "/" + imageId;


                URL url;
                HttpURLConnection urlConnection = null;
                try {
                    url = new URL(imageUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "image/jpeg");
                    // The stored token is sent on every upload, and unlike in APIRequest no
                    // User-Agent header is added.
                    urlConnection.setRequestProperty("X-TOKEN", GlobalDataManager.getInstance().getToken());
                    if (imageId == null) {
                        urlConnection.setRequestMethod("POST");
                    } else {
                        urlConnection.setRequestMethod("PUT");
                    }
                    OutputStream upload = urlConnection.getOutputStream();

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // Only the first bitmap is used; it is compressed to JPEG at quality 90
                    // entirely in memory before anything is written.
                    values[0].compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    byte[] imageInByte = stream.toByteArray();


                    int chunkSize = 1024;
                    // An empty JPEG skips the loop, so no progress is published.
                    int totalSize = imageInByte.length ;
                    Log.d("NETWORK DEBUG","TOTAL SIZE: "+ totalSize);

                    int bytesSent = 0;
                    // Write in chunks so progress can be reported
                    for (int i = 0; i < totalSize; ) {
                        int size = chunkSize;
                        // The last chunk shrinks to what remains; e.g. 2500 bytes go out as 1024,
                        // 1024 and 452, and integer division reports 40, 81 and 100 percent.
                        if (i + chunkSize > totalSize){
                            size = totalSize - i;
                        }
                        Log.d("NETWORK DEBUG","CHUNK SIZE: "+ size);


                        upload.write(imageInByte, i, size);
                        Log.d("NETWORK DEBUG","WRITING AT INDEX: "+ i);
                        publishProgress((i + size) * 100 / totalSize);


                        i += size;
                        bytesSent = i;
                        Log.d("NETWORK DEBUG","BYTES SENT: "+ bytesSent);
                    }

                    stream.close();
                    upload.close();

                    // The status code is read only after all bytes are written and the output
                    // stream is closed.
                    urlConnection.connect();
                    // Only 200 counts as success; any other status returns the error body as the
                    // result, which onPostExecute hands to onUploadFailed.
                    if (urlConnection.getResponseCode() == 200) {

                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        String response = convertStreamToString(in);
                        uploaded = true;
                        return response;
                    } else {
                        InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                        String response = convertStreamToString(in);
                        return response;
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                    // The connection is disconnected only on this IOException path; the method
                    // then returns null.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d("NETWORK DEBUG","UPLOAD PROGRESS" + values[0]);
            if (progressListener != null)
                progressListener.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("NETWORK DEBUG", "Response from server: " + result);
            // Success and failure reach the listener here, on the main thread, like onProgress. A
            // network error fails with a null error.
            if (progressListener != null) {
                if (uploaded)
                    progressListener.onUploadSuccess(result);
                else
                    progressListener.onUploadFailed(result);
            }
            super.onPostExecute(result);
        }
    }
}
