/*
 * Describes one unit of a task's work as an id plus a content string, created only through the
 * nested Builder because the single constructor is private. Equality and hashing use both fields.
 */
package com.github.drameno.dquartz.job;

import java.io.Serializable;
import java.util.Objects;

public class TaskSlice implements Serializable {
    /**
     * 分片ID
     */
    private String sliceId;
    /**
     * 分片内容
     */
    private String sliceContent;


    /**
     * Performs no checks, so a slice can carry a null or empty id until TeamJob.validateSlice
     * rejects it.
     */
    private TaskSlice(Builder builder) {
        setSliceId(builder.sliceId);
        setSliceContent(builder.sliceContent);
    }


    public String getSliceId() {
        return sliceId;
    }

    public void setSliceId(String sliceId) {
        this.sliceId = sliceId;
    }

    public String getSliceContent() {
        return sliceContent;
    }

    public void setSliceContent(String sliceContent) {
        this.sliceContent = sliceContent;
    }

    public static final class Builder {
        private String sliceId;
        private String sliceContent;

        public Builder() {
        }

        public Builder sliceId(String val) {
            sliceId = val;
            return this;
        }

        public Builder sliceContent(String val) {
            sliceContent = val;
            return this;
        }

        public TaskSlice build() {
            return new TaskSlice(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskSlice taskSlice = (TaskSlice) o;
        // Two slices with the same id but different content are unequal here, while validateSlice
        // compares ids alone and would still reject them as duplicates.
        return Objects.equals(sliceId, taskSlice.sliceId) &&
                Objects.equals(sliceContent, taskSlice.sliceContent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sliceId, sliceContent);
    }

    @Override
    public String toString() {
        return "TaskSlice{" +
                "sliceId='" + sliceId + '\'' +
                ", sliceContent='" + sliceContent + '\'' +
                '}';
    }
}
