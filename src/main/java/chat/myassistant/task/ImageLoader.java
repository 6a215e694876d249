/*
 * Loads images from content URIs into ImageViews in the background, one decode at a time.
 * loadImage cancels any different load still bound to the view, installs an AsyncDrawable
 * placeholder that points at the new BitmapWorkerTask, and queues the task on a serial executor
 * that feeds a shared thread pool. Later calls and the finished task use the placeholder to find
 * out which task currently owns a view, so a reused view does not show an image from an earlier
 * request.
 */
package chat.myassistant.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final int TYPE_IMAGE = 1;

    public static void loadImage(Context context, Uri uri, ImageView imageView) {
        // Skips the request when the view already has a live task for the same URI, so repeated
        // binds do not restart the same decode.
        if (!isTaskExecuting(uri, imageView)) {

            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, uri);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);

            // The parameters are positional: doInBackground reads index 0 as the task type and
            // index 1 as the URI.
            execute(task, TYPE_IMAGE, uri);
        }
    }

    /**
     * An {@link Executor} that runs tasks one at a time on the thread pool.
     */
    private static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes follow the CPU count. With 4 cores the core size is 5 and the maximum is 9; idle
     * extra threads end after KEEP_ALIVE seconds, and at most 128 runnables wait in the queue.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    private static void execute(AsyncTask<Object, Void, Bitmap> task, Object... taskParams) {
        task.executeOnExecutor(SERIAL_EXECUTOR, taskParams);
    }

    /**
     * Returns true only when the view's current task has an equal id. A different task is
     * cancelled with interruption, and a view with no task returns false so that a new load
     * starts.
     */
    private static boolean isTaskExecuting(Object taskId, ImageView imageView) {
        boolean isEqual = false;
        final BitmapWorkerTask prevTask = getBitmapWorkerTask(imageView);

        if (null != prevTask) {
            isEqual = prevTask.taskId.equals(taskId);
            if (false == isEqual)
                prevTask.cancel(true);
        }

        return isEqual;
    }

    /**
     * Checks the view's drawable first and falls back to its tag. Returns null when neither is an
     * AsyncDrawable or when the weakly held task has been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (null != imageView) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
            if (null != imageView.getTag() && imageView.getTag() instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) imageView.getTag();
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    // For sequence execution
    private static class SerialExecutor implements Executor {
        /**
         * Holds the wrapped runnables waiting their turn; mActive is the one handed to the pool,
         * or null when the executor is idle.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        public synchronized void execute(final Runnable r) {
            // Each runnable is wrapped so that scheduleNext runs in finally, which moves the queue
            // on even when the runnable throws.
            mTasks.offer(() -> {
                try {
                    r.run();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    scheduleNext();
                }
            });
            // Only an idle executor starts work here; otherwise the running wrapper picks up the
            // next entry when it finishes.
            if (mActive == null) {
                scheduleNext();
            }
        }

        synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }

    private static class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        Object taskId;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(ImageView imageView, Object taskId) {
            imageViewReference = new WeakReference<>(imageView);
            this.taskId = taskId;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // A task cancelled before it started gives up without opening the stream.
            if (isCancelled())
                return null;

            Bitmap bitmap = null;
            int taskType = (Integer) params[0];
            if (taskType == TYPE_IMAGE) {
                try {
                    Uri uri = (Uri) params[1];
                    if (null != uri) {
                        // The stream is opened through the content resolver of the view's context
                        // and closed after decoding. A failed open or read is printed and leaves
                        // the bitmap null.
                        try (InputStream in = imageViewReference.get().getContext().getContentResolver().openInputStream(uri)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled())
                bitmap = null;

            if (imageViewReference.get() != null) {
                final ImageView imageView = imageViewReference.get();
                // A later loadImage call on the same view replaces the placeholder, so a stale
                // task finds a different task here and leaves the view as it is.
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapWorkerTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so that the placeholder does not keep a finished or cancelled task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap,
                      BitmapWorkerTask bitmapWorkerTask) {
            // The null bitmap makes this an empty placeholder while the decode runs.
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
