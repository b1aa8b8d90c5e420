/*
 * Holds one action's name, type and params, a running count next to a complete count, and two
 * timestamps. A new record comes from build, and increaseActionCount counts each later occurrence.
 * The class is Serializable and exposes every field through a getter and setter pair.
 */
package jp.elbeza.cap.internal.quest;

import java.io.Serializable;

/**
 * Progress of one quest action, kept as JSON in the store.
 */
public class CapQuestAction implements Serializable {
    private String mActionName = "";
    private String mActionType = "";
    private int mActionCount = 0;
    private int mActionCompleteCount = 0;
    private long mActionTime = 0L;
    private long mUpdateTime = 0L;
    private String mActionParams = "";

    /**
     * Both timestamps start at the same now value; the running count starts at 0 and is not taken
     * from any argument.
     */
    public static CapQuestAction build(String actionName, String actionType, int actionCompleteCount, long now, String actionParams) {
        CapQuestAction qa = new CapQuestAction();
        qa.setActionName(actionName);
        qa.setActionType(actionType);
        qa.setActionCompleteCount(actionCompleteCount);
        qa.setActionTime(now);
        qa.setUpdateTime(now);
        qa.setActionParams(actionParams);
        return qa;
    }

    /**
     * Pre-increment returns the new count, so on a fresh action the first call returns 1; neither
     * timestamp changes, so callers set the update time themselves.
     */
    public int increaseActionCount() {
        return ++mActionCount;
    }

    public String getActionName() {
        return mActionName;
    }

    public void setActionName(String actionName) {
        this.mActionName = actionName;
    }

    public String getActionType() {
        return mActionType;
    }

    public void setActionType(String actionType) {
        this.mActionType = actionType;
    }

    public int getActionCount() {
        return mActionCount;
    }

    public void setActionCount(int actionCount) {
        this.mActionCount = actionCount;
    }

    public int getActionCompleteCount() {
        return mActionCompleteCount;
    }

    public void setActionCompleteCount(int actionCompleteCount) {
        this.mActionCompleteCount = actionCompleteCount;
    }

    public long getActionTime() {
        return mActionTime;
    }

    public void setActionTime(long actionTime) {
        this.mActionTime = actionTime;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.mUpdateTime = updateTime;
    }

    public String getActionParams() {
        return mActionParams;
    }

    public void setActionParams(String actionParams) {
        this.mActionParams = actionParams;
    }
}
