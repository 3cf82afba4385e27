/*
 * Uploads a small solid bitmap through UploadPhotoManager to the local test server and checks
 * which listener callback fires, with what, and on which thread. Answer records success, failure,
 * the last progress value, and whether the final callback ran on the main looper. upload() blocks
 * until either outcome arrives. A null image id adds a picture, an existing id replaces one, and
 * an unknown id is refused.
 */
package com.syvitra;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;
import testutil.AppTestBase;

import static testutil.ProfileSteps.serverImageIds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How UploadPhotoManager hands the server's answer on (POST adds, PUT replaces, else fails). */
public class UploadPhotoManagerTest extends AppTestBase {

    /**
     * The test thread reads these fields after waitUntil, so they are atomic or volatile.
     */
    private static final class Answer implements UploadPhotoManager.UploadProgressListener {
        final AtomicReference<String> success = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();
        volatile int progress;
        volatile boolean onMainThread;

        public void onUploadStarted() {
        }

        public void onProgress(int percentage) {
            progress = percentage;
        }

        public void onUploadSuccess(String response) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            success.set(response);
        }

        public void onUploadFailed(String error) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // String.valueOf turns a null error into "null", so done() still sees the failure.
            failure.set(String.valueOf(error));
        }

        boolean done() {
            return success.get() != null || failure.get() != null;
        }
    }

    private static Answer upload(String id) {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc3333);
        final Answer answer = new Answer();
        UploadPhotoManager.uploadPhoto(RuntimeEnvironment.getApplication(), bitmap, id, answer);
        waitUntil("the answer", answer::done);
        return answer;
    }

    @Test
    public void postAddsPutReplacesInPlaceAndARefusalGoesToFailed() throws Exception {
        openMainMenuAsDana();

        Answer added = upload(null);
        assertNull(added.failure.get());
        List<String> ids = serverImageIds("p1");
        assertEquals(3, ids.size());
        // The count goes to 3 after the add, so Dana had two images, and the success body names
        // the third id.
        assertTrue(added.success.get(), added.success.get().contains("\"_id\":\"" + ids.get(2) + "\""));
        assertEquals(100, added.progress);
        assertTrue(added.onMainThread);

        Answer replaced = upload("img-dana2");
        assertNull(replaced.failure.get());
        ids = serverImageIds("p1");
        assertEquals(3, ids.size());
        // Replacing img-dana2 keeps the count at 3, and the answer names the id in second place.
        assertTrue(replaced.success.get(), replaced.success.get().contains("\"_id\":\"" + ids.get(1) + "\""));

        Answer refused = upload("no-such-image");
        assertNull(refused.success.get());
        assertTrue(refused.failure.get(), refused.failure.get().contains("No such image"));
        assertTrue(refused.onMainThread);
        // The refused upload leaves the server's image ids as they were.
        assertEquals(ids, serverImageIds("p1"));
    }

    @Test
    public void anUnreachableServerGoesToFailed() throws Exception {
        openMainMenuAsDana();
        waitForRequests();
        // The static server field is reset through reflection in finally, so later tests get a
        // running server on port 18080 after this one is stopped.
        Field running = AppTestBase.class.getDeclaredField("server");
        running.setAccessible(true);
        server().stop();
        try {
            Answer answer = upload(null);
            assertNull(answer.success.get());
            assertTrue(answer.onMainThread);
        } finally {
            running.set(null, LocalServer.start(18080));
        }
    }
}
