/*
 * Wraps native face detection and tracking handles. The constructor creates both handles only when
 * c_2.a accepts the context. detectFacePoints finds landmarks in a still Bitmap, while
 * trackFacePoints finds them in raw frame bytes and remembers the first tracked face so
 * hasFaceAction can test its action bits afterwards. Queries return null or false instead of
 * failing when their handle was never created, and release destroys whichever handles exist.
 * reorderFacePoints and swapPoints are static helpers that permute a landmark array in place.
 */
package cn.j.guang.ui.helper.cosplay.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.sensetime.stmobile.STFaceDetectionNative;
import com.sensetime.stmobile.STFaceTrackingNative;
import com.sensetime.stmobile.a.a_2;
import com.sensetime.stmobile.a.b_2;
import com.sensetime.stmobile.a.c_2;
import com.sensetime.stmobile.a.d_2;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STMobileFaceAction;

/**
 * Connect to Sense Time Face Tracker .
 */
public class FaceTracker {

    private String tag = "FaceTracker";
    private Context context;
    private STFaceTrackingNative trackingNative;
    private STFaceDetectionNative detectionNative;
    private STMobileFaceAction faceAction;

    public FaceTracker(Context context) {
        this.context = context;
        b_2.a(false);
        // When c_2.a returns false, neither handle is created, so both native fields stay null and
        // detectFacePoints and trackFacePoints return null.
        if (!c_2.a(this.context)) {
            b_2.d(tag, "You should be authorized first!");
        } else {
            a_2.a(this.context);

            // Exceptions and UnsatisfiedLinkError are caught so construction still completes with
            // null handles. A failure inside createTrackingHandle skips createDetectionHandle
            // entirely.
            try {
                createTrackingHandle();
                createDetectionHandle();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (UnsatisfiedLinkError error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Destroys whichever native handles were created; call it once the tracker is no longer used.
     */
    public void release() {
        context = null;
        if (trackingNative != null) {
            trackingNative.destroy();
        }
        if (detectionNative != null) {
            detectionNative.destroy();
        }
    }

    private void createTrackingHandle() {
        trackingNative = new STFaceTrackingNative();
        // The returned status is only passed to b_2.b; trackingNative stays assigned whatever
        // value comes back.
        int isTrackCreated =
                trackingNative.createInstance(48, a_2.b(context));
        b_2.b(tag, "faceTrack create handle result: %d", isTrackCreated);
    }

    private void createDetectionHandle() {
        detectionNative = new STFaceDetectionNative();
        detectionNative.createInstance(0, a_2.c(context));
    }

    public PointF[] detectFacePoints(Bitmap rgbaImage, int orientation) {
        if (detectionNative == null) {
            return null;
        }

        byte[] imageData = d_2.a(rgbaImage);
        STMobile106[] detectResult = detectionNative.detect(
                imageData,
                5,
                rgbaImage.getWidth(),
                rgbaImage.getHeight(),
                orientation);
        // Only the first detected face is used; an empty or null result gives null.
        if (detectResult == null || detectResult.length < 1) {
            return null;
        } else {
            return detectResult[0].getFacePointsArray();
        }
    }

    public PointF[] trackFacePoints(byte[] imageData, int imageStride, int imageWidth, int imageHeight, int orientation) {
        if (trackingNative == null) {
            return null;
        }

        STMobileFaceAction[] faces = trackingNative.trackFaceAction(imageData,
                imageStride,
                imageWidth,
                imageHeight,
                orientation);

        // Every call that reaches the native tracker overwrites faceAction, either with the first
        // face or with null, so hasFaceAction reflects the most recent tracked frame.
        if (faces != null) {
            if (faces.length > 0) {
                PointF[] faceLandspoint = faces[0].getFace().getFacePointsArray();
                faceAction = faces[0];
                return faceLandspoint;
            }
        }

        faceAction = null;
        return null;
    }

    public boolean hasFaceAction(int action) {
        if (faceAction == null) {
            return false;
        }
        // Tests a bit mask. With face_action 0x6 and action 0x4 the AND is 0x4, so the result is
        // true; action 0x1 gives 0, so false. When action has several bits, any one match returns
        // true.
        return (faceAction.face_action & action) != 0;
    }

    /**
     * 对人脸的106个点成对交换位置，返回同一个数组
     */
    public static PointF[] reorderFacePoints(PointF[] facePointSrc) {
        // The array must be non-null with at least 106 entries. All pairs are disjoint, for
        // example 0↔32 through 15↔17 with 16 left in place, so calling this twice restores the
        // original order. The pairs 93↔93 and 98↔98 in the later loops are self-swaps.
        for (int i = 0; i < 16; i++) {
            swapPoints(facePointSrc, i, 32 - i);
        }

        for (int i = 0; i < 5; i++) {
            swapPoints(facePointSrc, 33 + i, 42 - i);
        }

        swapPoints(facePointSrc, 47, 51);
        swapPoints(facePointSrc, 48, 50);

        for (int i = 0; i < 4; i++) {
            swapPoints(facePointSrc, 52 + i, 61 - i);
        }
        swapPoints(facePointSrc, 56, 63);
        swapPoints(facePointSrc, 57, 62);

        for (int i = 0; i < 4; i++) {
            swapPoints(facePointSrc, 64 + i, 71 - i);
        }

        swapPoints(facePointSrc, 72, 75);
        swapPoints(facePointSrc, 73, 76);
        swapPoints(facePointSrc, 74, 77);
        swapPoints(facePointSrc, 78, 79);
        swapPoints(facePointSrc, 80, 81);
        swapPoints(facePointSrc, 82, 83);

        for (int i = 0; i < 3; i++) {
            swapPoints(facePointSrc, 84 + i, 90 - i);
        }

        for (int i = 0; i < 3; i++) {
            swapPoints(facePointSrc, 91 + i, 95 - i);
        }

        for (int i = 0; i < 3; i++) {
            swapPoints(facePointSrc, 96 + i, 100 - i);
        }

        swapPoints(facePointSrc, 101, 103);
        swapPoints(facePointSrc, 104, 105);

        return facePointSrc;
    }

    /**
     * Exchanges two entries in place; t equal to p leaves the array unchanged.
     */
    public static void swapPoints(PointF[] points, int t, int p) {
        PointF point = points[t];
        points[t] = points[p];
        points[p] = point;
    }
}
