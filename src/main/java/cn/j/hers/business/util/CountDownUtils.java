package cn.j.hers.business.util;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class CountDownUtils {
    /**
     * Holds the value from the latest a(d) call; a second startCountdown overwrites it.
     */
    private static d.a.a.b_2 disposable;

    /**
     * Each tick maps elapsed value e to countDownInSec - e. For 3, onCountdownTick gets 3, 2, 1,
     * 0, then onCountdownFinished.
     */
    public static void startCountdown(final long countDownInSec, final CountDownCallback callback) {
        d.a.b_2.a(0L, 1L, TimeUnit.SECONDS)
                .a(countDownInSec + 1)
                .b(elapsedTime -> countDownInSec - elapsedTime)
                .a(MainThreadExecutor.getScheduler())
                .a(new d.a.e_2<Long>() {
                    @Override
                    public void H_() {
                        if (callback != null) {
                            callback.onCountdownFinished();
                        }
                    }

                    @Override
                    public void a(d.a.a.b_2 d) {
                        disposable = d;
                    }

                    @Override
                    public void a_(@NonNull Long remaining) {
                        handleTick(remaining);
                    }

                    public void handleTick(@NonNull Long remaining) {
                        if (callback != null) {
                            callback.onCountdownTick(remaining);
                        }
                    }

                    @Override
                    public void a(@NonNull Throwable e) {
                    }
                });
    }

    public interface CountDownCallback {
        void onCountdownFinished();

        void onCountdownTick(long remaining);
    }
}
