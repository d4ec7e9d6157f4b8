/*
 * Gson leaves a missing field at its default, so a reply without "data" makes getData() return
 * null rather than an empty list, and a missing "success" reads false.
 */
package com.jalnoria.eber.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The getlanguages reply as Gson reads it: {"success": true, "data": [Language...]} or
 * {"success": false, "error_code": "..."}.
 */
public class ServiceTypeResponse {
    private boolean success;
    private List<Language> data;
    /**
     * Maps the snake_case JSON key onto the camelCase field; without the annotation, Gson would
     * look for "errorCode" and leave this null.
     */
    @SerializedName("error_code")
    private String errorCode;

    public boolean isSuccess() {
        return success;
    }

    public List<Language> getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
