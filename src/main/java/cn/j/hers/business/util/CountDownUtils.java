/*
 * Runs a countdown on RxJava that ticks once per second and reports each remaining value, then the
 * end, to a callback on the scheduler from MainThreadExecutor. startCountdown builds the timed
 * stream and maps elapsed ticks to remaining seconds. An anonymous observer forwards each value
 * and the completion. Every call shares one static field holding the latest subscription.
 */
package cn.j.hers.business.util;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class CountDownUtils {
    /**
     * Holds the value from the latest onSubscribe call; a second startCountdown overwrites it.
     */
    private static io.reactivex.disposables.Disposable disposable;

    public static void startCountdown(final long countDownInSec, final CountDownCallback callback) {
        // interval fires at once and then every second with 0, 1, 2 and so on. take keeps
        // countDownInSec + 1 items, and map turns them into remaining seconds. For example, 3
        // gives 3, 2, 1, 0 and then completion.
        io.reactivex.Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(countDownInSec + 1)
                .map(elapsedTime -> countDownInSec - elapsedTime)
                .observeOn(MainThreadExecutor.getScheduler())
                .subscribe(new io.reactivex.Observer<Long>() {
                    @Override
                    public void onComplete() {
                        if (callback != null) {
                            callback.onCountdownFinished();
                        }
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Long remaining) {
                        handleTick(remaining);
                    }

                    public void handleTick(@NonNull Long remaining) {
                        if (callback != null) {
                            callback.onCountdownTick(remaining);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }
                });
    }

    public interface CountDownCallback {
        void onCountdownFinished();

        void onCountdownTick(long remaining);
    }
}
