/*
 * Serializable envelope that the consumer decodes from the balanced Redis list. It holds the
 * serialized Quartz context, the re-push counts kept per key, and the reason for the latest
 * re-push.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.enums.RePushReasonEnum;

import java.io.Serializable;
import java.util.Map;

public class JobExecutionContextPack implements Serializable {
    /**
     * String form of the JobExecutionContext, which LBJobConsumer turns back into a context with
     * SerializeUtils.fromString.
     */
    private String serializedExecutionContext;
    //某条具体任务重推堆积map,key为rePush 唯一标示，来避免re push过多的
    private Map<String, Integer> rePushCountMap;
    /**
     * Overwritten with the exception's reason each time rePushTask pushes the pack back.
     */
    private RePushReasonEnum rePushReasonEnum;

    public JobExecutionContextPack() {
    }

    public JobExecutionContextPack(String serializedExecutionContext, Map<String, Integer> rePushCountMap, RePushReasonEnum rePushReasonEnum) {
        this.serializedExecutionContext = serializedExecutionContext;
        this.rePushCountMap = rePushCountMap;
        this.rePushReasonEnum = rePushReasonEnum;
    }

    public String getSerializedExecutionContext() {
        return serializedExecutionContext;
    }

    public void setSerializedExecutionContext(String serializedExecutionContext) {
        this.serializedExecutionContext = serializedExecutionContext;
    }

    public Map<String, Integer> getRePushCountMap() {
        return rePushCountMap;
    }

    public void setRePushCountMap(Map<String, Integer> rePushCountMap) {
        this.rePushCountMap = rePushCountMap;
    }

    public RePushReasonEnum getRePushReasonEnum() {
        return rePushReasonEnum;
    }

    public void setRePushReasonEnum(RePushReasonEnum rePushReasonEnum) {
        this.rePushReasonEnum = rePushReasonEnum;
    }
}
