/*
 * Pairs a camera picture size with a preview size of the same aspect ratio. selectSizes first
 * groups the preview sizes by ratio under each picture size. It then picks the picture size whose
 * height is nearest the requested width, among those with at least one match. Last, it picks the
 * preview size in that group whose height is nearest the requested height.
 */
package cn.j.guang.app.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CameraHelper {
    private SizeHeightComparator comparator = new SizeHeightComparator();

    /**
     * Returns [picture, preview], or null when either input list is empty or an index search
     * fails. Example: preview sizes 1280x720, 960x540 and 640x480, picture sizes 1920x1080 and
     * 1600x1200, width = height = 960. The groups are [1280x720, 960x540] and [640x480]. Heights
     * 1080 and 1200 are 120 and 240 from 960, so picture index 0 wins. Then 720 and 540 are 240
     * and 420 away, so 1280x720 is chosen.
     */
    public List<Camera.Size> selectSizes(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes,int width,int height) {

        if (previewSizes.size() == 0 || pictureSizes.size() == 0) {
            return null;
        }


        // 找到满足条件的预览尺寸列表，与拍摄图片尺寸的长宽比一致
        List<List<Camera.Size>> groupBySize = new ArrayList<>(pictureSizes.size());
        // One group per picture size, kept at the same index, so an index into pictureSizes also
        // selects its group; a group may be empty.
        for (Camera.Size pictureSize : pictureSizes) {
            List<Camera.Size> equalsWith = filterByRatio(pictureSize, previewSizes);
            groupBySize.add(equalsWith);
        }

        // 按造配置找到顺序最接接近的预览尺寸对应的尺寸列表
        int betterIndex = findClosestIndex(pictureSizes, groupBySize, width);
        if (betterIndex < 0 || betterIndex > pictureSizes.size()) {
            return null;
        }

        int fitListIndex = findClosestSizeIndex(groupBySize, betterIndex, height);
        if (fitListIndex < 0 || fitListIndex > groupBySize.get(betterIndex).size()) {
            return null;
        }
        List<Camera.Size> final_list = new ArrayList<>(2);
        final_list.add(pictureSizes.get(betterIndex));
        final_list.add(groupBySize.get(betterIndex).get(fitListIndex));
        return final_list;
    }


    /**
     * Keeps matching preview sizes in input order and returns an empty list, not null, when none
     * match.
     */
    List<Camera.Size> filterByRatio(Camera.Size pictureSize, List<Camera.Size> previewSizes) {
        List<Camera.Size> equalsWith = new ArrayList<>();
        for (Camera.Size previewSize : previewSizes) {
            if (isSameRatio(pictureSize, previewSize)) {
                equalsWith.add(previewSize);
            }
        }
        return equalsWith;
    }


    /**
     * Ties keep the earlier index because of the strict less-than. Empty groups are skipped.
     * Returns intendedPictureSizes.size() when the two lists differ in length or every group is
     * empty.
     */
    int findClosestIndex(List<Camera.Size> intendedPictureSizes, List<List<Camera.Size>> matchedPictureSizes, int desired) {
        if (intendedPictureSizes.size() != matchedPictureSizes.size()) {
            return intendedPictureSizes.size();
        }

        int index = intendedPictureSizes.size();
        int closest = Integer.MAX_VALUE;
        for (int i = 0; i < intendedPictureSizes.size(); ++i) {
            if (matchedPictureSizes.get(i) == null || matchedPictureSizes.get(i).size() == 0) {
                continue;
            }

            int diff = Math.abs(intendedPictureSizes.get(i).height - desired);
            if (diff < closest) {
                index = i;
                closest = diff;
            }
        }

        return index;
    }


    /**
     * Returns -1 when currentIndex is past the groups and the group's size when the group is
     * empty; otherwise the first index with the smallest height difference.
     */
    int findClosestSizeIndex(List<List<Camera.Size>> matchedSizes, int currentIndex, int desired) {
        if (currentIndex >= matchedSizes.size()) {
            return -1;
        }

        List<Camera.Size> currentList = matchedSizes.get(currentIndex);
        int index = currentList.size();
        int closest = Integer.MAX_VALUE;
        for (int i = 0; i < currentList.size(); ++i) {
            int diff = Math.abs(currentList.get(i).height - desired);
            if (diff < closest) {
                index = i;
                closest = diff;
            }
        }
        return index;
    }

    /**
     * Ratios within 0.01 count as equal: 1920x1080 and 1280x720 both give about 1.7778, while
     * 1280x768 gives 1.6667 and fails.
     */
    public boolean isSameRatio(Camera.Size first, Camera.Size second) {
        float diff = Math.abs((float) first.width / (float) first.height - (float) second.width / (float) second.height);
        return diff < 0.01;
    }

    /**
     * Orders sizes by height, tallest first; any element that is not a Camera.Size makes the cast
     * throw ClassCastException.
     */
    public class SizeHeightComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareHeight((Camera.Size) lhs, (Camera.Size) rhs);
        }

        public int compareHeight(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.height == rhs.height) {
                return 0;
            }
            return lhs.height < rhs.height ? 1 : -1;
        }
    }
}
