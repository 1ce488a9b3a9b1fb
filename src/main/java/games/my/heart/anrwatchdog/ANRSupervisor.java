package games.my.heart.anrwatchdog;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Watches the main thread from a background thread: every checkInterval ms it posts a ping to the
 * main thread and waits timeoutCheckDuration ms for it to run. When it does not, the main thread's
 * stack is logged as a hang, and the main thread is then polled every unityTimeoutAnr ms until it
 * answers again, so one hang is reported once.
 */
public final class ANRSupervisor implements Runnable {
    private static final String TAG = "ANRSupervisor";
    private static ANRSupervisor sInstance;

    private final int mTimeoutCheckDuration;
    private final int mCheckInterval;
    private final int mUnityTimeoutAnr;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Thread mThread;

    private ANRSupervisor(int timeoutCheckDuration, int checkInterval, int unityTimeoutAnr) {
        mTimeoutCheckDuration = timeoutCheckDuration;
        mCheckInterval = checkInterval;
        mUnityTimeoutAnr = unityTimeoutAnr;
    }

    /** Replaces the supervisor of an earlier Create, stopping its thread: one watches at a time. */
    public static synchronized ANRSupervisor Create(int timeoutCheckDuration, int checkInterval, int unityTimeoutAnr) {
        if (sInstance != null && sInstance.mThread != null)
            sInstance.mThread.interrupt();
        sInstance = new ANRSupervisor(timeoutCheckDuration, checkInterval, unityTimeoutAnr);
        return sInstance;
    }

    public static synchronized void Start() {
        if (sInstance != null && sInstance.mThread == null) {
            sInstance.mThread = new Thread(sInstance, TAG);
            sInstance.mThread.setDaemon(true);
            sInstance.mThread.start();
        }
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(mCheckInterval);
                CountDownLatch answered = ping();
                if (answered.await(mTimeoutCheckDuration, TimeUnit.MILLISECONDS))
                    continue;
                reportHang();
                while (!answered.await(mUnityTimeoutAnr, TimeUnit.MILLISECONDS)) {
                    // still hung: the hang is already reported
                }
                Log.i(TAG, "Main thread answers again");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private CountDownLatch ping() {
        CountDownLatch answered = new CountDownLatch(1);
        mMainHandler.post(answered::countDown);
        return answered;
    }

    private void reportHang() {
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder report = new StringBuilder("ANR: main thread has not answered for ")
                .append(mTimeoutCheckDuration).append(" ms");
        for (StackTraceElement element : main.getStackTrace())
            report.append("\n\tat ").append(element);
        Log.e(TAG, report.toString());
    }
}
