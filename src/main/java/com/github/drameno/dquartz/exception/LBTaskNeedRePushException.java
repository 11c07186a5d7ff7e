/*
 * Unchecked exception that LBJobConsumer throws when a dequeued task cannot run on this node. It
 * carries a re-push id and a reason, which rePushTask uses to count and tag the push back onto the
 * balanced list.
 */
package com.github.drameno.dquartz.exception;

import com.github.drameno.dquartz.enums.RePushReasonEnum;

public class LBTaskNeedRePushException extends RuntimeException {
    //need rePush 唯一标示，来避免re push过多的
    private String rePushId="";
    /**
     * Only the three-argument constructor sets these two fields. Every other constructor leaves
     * rePushId empty and the reason UNKNOWN, so all such re-pushes share one count key.
     */
    private RePushReasonEnum rePushReasonEnum=RePushReasonEnum.UNKNOWN;

    public LBTaskNeedRePushException() {
    }

    public LBTaskNeedRePushException(String message) {
        super(message);
    }

    /**
     * The rePushId chooses the count bucket in rePushTask: a task id counts re-pushes per task,
     * and an empty id shares one bucket per config.
     */
    public LBTaskNeedRePushException(String message, String rePushId, RePushReasonEnum rePushReasonEnum) {
        super(message);
        this.rePushId = rePushId;
        this.rePushReasonEnum = rePushReasonEnum;
    }

    public LBTaskNeedRePushException(String message, Throwable cause) {
        super(message, cause);
    }

    public LBTaskNeedRePushException(Throwable cause) {
        super(cause);
    }

    protected LBTaskNeedRePushException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public String getRePushId() {
        return rePushId;
    }

    public void setRePushId(String rePushId) {
        this.rePushId = rePushId;
    }

    public RePushReasonEnum getRePushReasonEnum() {
        return rePushReasonEnum;
    }

    public void setRePushReasonEnum(RePushReasonEnum rePushReasonEnum) {
        this.rePushReasonEnum = rePushReasonEnum;
    }
}
