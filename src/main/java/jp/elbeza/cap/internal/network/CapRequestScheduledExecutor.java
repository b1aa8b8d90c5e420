/*
 * Sends HTTP requests for the client on one daemon background thread. A request goes out either
 * directly through run, which then posts its listener to the main thread, or through the waiting
 * queue kept in the shared data store. add appends to that queue; checkAndRun reads it, sends each
 * entry and writes back only the ones to retry. Because run, add and checkAndRun only enqueue
 * tasks on the single-thread executor, queue loads and stores on it never overlap, and tasks run
 * in call order.
 */
package jp.elbeza.cap.internal.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.elbeza.cap.internal.CapServerTime;
import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;

/**
 * Runs every request and every change of the waiting queue, in the order given, on one background
 * thread. Listeners are called on the main thread.
 */
public class CapRequestScheduledExecutor {
    private static CapRequestScheduledExecutor sInstance = null;

    public static synchronized CapRequestScheduledExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new CapRequestScheduledExecutor();
        }
        return sInstance;
    }

    /**
     * Daemon, so this thread never keeps the process from exiting; with one thread, requests go
     * out one at a time and a slow request delays all later ones.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CapRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Sends the request once, without the queue.
     */
    public void run(final CapRequestContext context) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this thread until the reply arrives or the request fails; send fills
                // status and data on both paths, so the listener sees them.
                send(context);
                final CapHttpResponseListener listener = context.getResponseListener();
                if (listener != null) {
                    // Posted to the main looper so the listener can touch the UI; a null listener,
                    // as sendUUID passes, gets nothing.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(context);
                        }
                    });
                }
            }
        });
    }

    /**
     * Appends the request to the stored waiting queue; checkAndRun sends it.
     */
    public void add(final CapRequestContext context) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Load, append and store run in one task, so no other queue change on this thread
                // can slip between them and lose the entry.
                List<CapRequestContext> queue = CapSharedDataStore.loadRequestWaitingQueues();
                queue.add(context);
                CapSharedDataStore.storeRequestWaitingQueues(queue);
            }
        });
    }

    /**
     * Sends every waiting request. Expired ones are dropped unsent. In retry mode a request stays
     * queued while its reply fails or carries a retry-target ecode; every other one leaves.
     */
    public void checkAndRun() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<CapRequestContext> rest = new ArrayList<CapRequestContext>();
                for (CapRequestContext context : CapSharedDataStore.loadRequestWaitingQueues()) {
                    CapRequestOption option = context.getRequestOption();
                    long expireTimeMSec = option.getExpireTimeMSec();
                    // An expire time of 0 means no limit. For example, a request with expiry T
                    // plus one day is kept while server time is at or below that value and dropped
                    // once server time passes it.
                    if (expireTimeMSec > 0 && expireTimeMSec < CapServerTime.getInstance().getServerTimeMsec()) {
                        CapLogUtil.debugLog("CapRequestScheduledExecutor.checkAndRun expired request dropped with url: " + context.getUrl());
                        continue;
                    }

                    context.setStatus(CapRequestContext.STATUS.Processing);
                    send(context);
                    // Status 0 from a failed connection, any non-200 code, or a 200 reply whose
                    // ecode the context marks for retry all count as not done.
                    boolean done = context.getResponseStatus() == HttpURLConnection.HTTP_OK
                            && !CapRequestContext.containsRetryTargetResponseEcode(context.getUrl(), context.getResponseData());
                    // Queued requests in other modes leave after one try whatever the result, and
                    // no listener is called for any queued request.
                    if (!done && option.getProcessMode() == CapRequestOption.PROCESS_MODE.retryUntilDoneAndUsingQueue) {
                        // The retry count grows by one per failed pass, 0 to 1 after the first;
                        // only the expiry check above removes a request that keeps failing.
                        rest.add(context.setStatus(CapRequestContext.STATUS.Waiting).setRetryCount(context.getRetryCount() + 1));
                    } else {
                        context.setStatus(CapRequestContext.STATUS.Done);
                    }
                }
                CapSharedDataStore.storeRequestWaitingQueues(rest);
            }
        });
    }

    /**
     * Blocking HTTP call; a failed connection leaves status 0 and no response data.
     */
    private void send(CapRequestContext context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getUrl()).openConnection();
            connection.setRequestMethod(context.getRequestMethod());
            connection.setConnectTimeout(context.getConnectTimeoutMSec());
            connection.setReadTimeout(context.getReadTimeoutMSec());
            if (context.getRequestPostData() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(CapJsonUtil.stringify(context.getRequestPostData()).getBytes("UTF-8"));
                out.close();
            }

            // getResponseCode performs the request; a connection or timeout error throws and ends
            // in the catch with status 0.
            int status = connection.getResponseCode();
            String data = null;
            // Bodies of non-200 replies are not read, so their data stays null.
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[4096];
                int read;
                // read returns -1 at end of stream and, with a 4096-byte buffer, never 0, so the
                // loop ends only at the end of the body.
                while ((read = in.read(bytes)) > 0) {
                    buffer.write(bytes, 0, read);
                }
                in.close();
                data = buffer.toString("UTF-8");
            }
            context.setResponseStatus(status).setResponseData(data);
        } catch (Exception e) {
            CapLogUtil.debugLog("CapRequestScheduledExecutor.send failed with url: " + context.getUrl() + ", " + e);
            context.setResponseStatus(0).setResponseData(null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        CapLogUtil.debugLog("CapRequestScheduledExecutor.send url: " + context.getUrl() + ", status: " + context.getResponseStatus() + ", response: " + context.getResponseData());
    }
}
