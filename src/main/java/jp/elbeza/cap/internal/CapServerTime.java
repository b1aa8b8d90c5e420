package jp.elbeza.cap.internal;

/**
 * Server time, kept as the offset between the last time the server reported and the device clock.
 */
public class CapServerTime {
    private static CapServerTime sInstance = null;

    public static synchronized CapServerTime getInstance() {
        if (sInstance == null) {
            sInstance = new CapServerTime();
        }
        return sInstance;
    }

    /**
     * Zero until the first update, so until then server time is device time.
     */
    private long mOffsetMSec = 0L;

    public synchronized void updateServerTime(long serverTimeMSec) {
        // Server 1,000,000 while the device reads 999,400 gives an offset of 600.
        mOffsetMSec = serverTimeMSec - System.currentTimeMillis();
    }

    public synchronized long getServerTimeMsec() {
        return System.currentTimeMillis() + mOffsetMSec;
    }
}
