/*
 * Reasons why a load-balanced task is pushed back onto the balanced queue.
 */
package com.github.drameno.dquartz.enums;

public enum RePushReasonEnum {
    //执行节点找不到该job
    NO_SUCH_TASK,
    //平衡修正
    ADJUST_BALANCE,
    //预执行检查false
    PRE_EXE_CHK_FALSE,
    UNKNOWN
}
