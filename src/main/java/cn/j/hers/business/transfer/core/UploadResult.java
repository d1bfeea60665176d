/*
 * Groups ImageUploadItems under a random UUID task id, together with a listener, a state, a total,
 * a phase and a completed count. Items are added with addPart and detach themselves through
 * removePart. An item switched to state 4 sets the phase to 1, and while the phase is 1
 * clearIfIdle keeps the list.
 */
package cn.j.hers.business.transfer.core;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Task group, a task group is object that contains multiple subtasks.
 * One can query the status of the whole upload by one task group instance.
 *
 */
public class UploadResult{
    private ArrayList<ImageUploadItem>parts;
    private ImageUploadListener listener;

    private volatile int state;
    private int total;

    private int phase = -1;

    public UploadResult(){
        parts = new ArrayList<>();
        taskId = UUID.randomUUID().toString();
        // Overrides the field's initial -1, so a new group starts in phase 0, while completedCount
        // starts at -1 rather than 0.
        phase = 0;
        completedCount = -1;
    }

    public ImageUploadListener getListener() {
        return listener;
    }

    public void setListener(ImageUploadListener listener) {
        this.listener = listener;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ArrayList<ImageUploadItem> getParts() {
        return parts;
    }

    private String taskId;

    public void setPhase(int phase) {
        this.phase = phase;
    }


    public void addPart(ImageUploadItem item) {
        parts.add(item);
    }

    public void removePart(ImageUploadItem item) {
        parts.remove(item);
    }

    public boolean clearIfIdle() {
        // Any phase other than 1, including the starting 0, counts as idle and empties the list.
        if (phase != 1){
            parts.clear();
            return true;
        }
        return false;
    }

    private volatile int completedCount;

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }
}
