// Stand-in for the video transcoder library (short names): no codec here, so a "transcode" copies the input as it is to the output and reports progress, completion, failure or cancel on the main thread.
package e.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class a_2 {
    private static a_2 instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** The transcoder. */
    public static synchronized a_2 a() {
        if (instance == null) instance = new a_2();
        return instance;
    }

    /** Transcodes the input into outPath with the given output format; the listener hears how it went. */
    public Future<Void> a(final FileDescriptor in, final String outPath, final e.a.a.b.d_2 format, final a_3 listener) {
        // The format argument is never read, so the output is a byte copy whatever preset is
        // passed.
        return executor.submit(() -> {
            try (FileInputStream is = new FileInputStream(in); FileOutputStream os = new FileOutputStream(outPath)) {
                long total = is.getChannel().size(), done = 0;
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = is.read(buf)) > 0; ) {
                    if (Thread.interrupted()) {
                        main.post(listener::b);
                        return null;
                    }
                    os.write(buf, 0, n);
                    final double p = total > 0 ? (done += n) / (double) total : 1;
                    main.post(() -> listener.a(p));
                }
                main.post(listener::a);
            } catch (Exception e) {
                main.post(() -> listener.a(e));
            }
            return null;
        });
    }

    /** What the transcoder reports. */
    public interface a_3 {
        /** Progress, 0 to 1. */
        void a(double progress);

        /** Done. */
        void a();

        /** Failed. */
        void a(Exception exception);

        /** Cancelled. */
        void b();
    }
}
