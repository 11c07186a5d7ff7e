/*
 * Turns a Quartz job execution context into text and back. The context is Java-serialized to
 * bytes, Base64-encoded, wrapped in a JobExecutionContextPack and written as JSON by one shared
 * Gson. fromPackJson undoes the JSON step, and fromString undoes the Base64 and Java serialization
 * steps, returning an Object for the caller to cast.
 */
package com.github.drameno.dquartz.util;

import com.github.drameno.dquartz.job.JobExecutionContextPack;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.quartz.impl.JobExecutionContextImpl;

public class SerializeUtils {
    public static final Gson GSON = new Gson();

    /**
     * JobExecutionContext经Java序列化为Base64文本，装入JobExecutionContextPack后转为JSON
     */
    public static String initPackJobExecutionContext(JobExecutionContextImpl context) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of this block flushes its buffered output into bytes
        // before toByteArray reads them.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(context);
        }
        String serialized = Base64.getEncoder().encodeToString(bytes.toByteArray());
        return GSON.toJson(new JobExecutionContextPack(serialized, null, null));
    }

    public static JobExecutionContextPack fromPackJson(String json) {
        return GSON.fromJson(json, JobExecutionContextPack.class);
    }

    public static Object fromString(String text) throws IOException, ClassNotFoundException {
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException before
        // any object is read.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        }
    }
}
