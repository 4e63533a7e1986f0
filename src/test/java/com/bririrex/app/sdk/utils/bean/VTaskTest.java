/*
 * Checks VTask's threading and its single-run rule: doInBackground runs off the main thread and
 * onPostExecute on it, a start while the task is running throws, and once the post step has run
 * the same task accepts a new start. The test subclass blocks in the background on a latch the
 * test controls, which keeps the task running while the second start is tried.
 */
package com.bririrex.app.sdk.utils.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VTaskTest {

    /**
     * Records the thread each step runs on and returns twice its input; doInBackground waits up to
     * 5 seconds on release, so the task is still running until the test counts it down.
     */
    private static class Task extends VTask<Integer, Integer> {
        final CountDownLatch release = new CountDownLatch(1);
        volatile Thread bgThread;
        Thread postThread;
        Integer posted;

        Task() {
            super(false, null);
        }

        @Override
        protected Integer doInBackground(Integer p) {
            bgThread = Thread.currentThread();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return p * 2;
        }

        @Override
        protected void onPostExecute(Integer r) {
            postThread = Thread.currentThread();
            posted = r;
        }
    }

    /**
     * Polls up to 500 times 10 ms, about 5 seconds, idling the main looper on each pass so the
     * posted result can be delivered; on timeout it returns quietly and leaves the failure to the
     * caller's assertion.
     */
    private static void waitPosted(Task t) throws InterruptedException {
        for (int i = 0; i < 500 && t.posted == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void backgroundOffMainPostOnMainAndNoSecondStartWhileRunning() throws Exception {
        Task task = new Task();
        task.start(21);
        try {
            // The first run is still blocked in doInBackground, so this start must throw.
            task.start(1);
            fail("a second start while running must be refused");
        } catch (RuntimeException expected) {
        }
        task.release.countDown();
        waitPosted(task);

        // 21 * 2.
        assertEquals(Integer.valueOf(42), task.posted);
        assertNotSame(Looper.getMainLooper().getThread(), task.bgThread);
        assertSame(Looper.getMainLooper().getThread(), task.postThread);

        // once the post step has run, the task can run again
        task.posted = null;
        task.start(5);
        waitPosted(task);
        // 5 * 2.
        assertEquals(Integer.valueOf(10), task.posted);
    }
}
