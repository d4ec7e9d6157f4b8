/*
 * A mutable holder for one required document. Setters let the screen that handles uploads change
 * the image, code and expiry of the same object in place after each upload, so every view holding
 * the reference sees the new values. The two boolean flags say which extra inputs the document
 * needs.
 */
package com.jalnoria.eber.models;

/**
 * A document the user must upload (ResponseParser.parseDocuments), updated by DocumentActivity
 * after each upload.
 */
public class DocumentInfo {
    private String documentId;
    private String name;
    private String imageUrl;
    /**
     * An int flag, unlike the two boolean requirement flags below; it stays 0 until set.
     */
    private int isUploaded;
    /**
     * These flags only record what is required; nothing here checks that uniqueCode or expiryDate
     * is filled when they are true.
     */
    private boolean expiryRequired;
    private boolean uniqueCodeRequired;
    private int option;
    private String uniqueCode;
    /**
     * Kept as a String; the class neither parses nor validates the date, so any conversion happens
     * at the caller.
     */
    private String expiryDate;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsUploaded(int isUploaded) {
        this.isUploaded = isUploaded;
    }

    public boolean isExpiryRequired() {
        return expiryRequired;
    }

    public void setExpiryRequired(boolean expiryRequired) {
        this.expiryRequired = expiryRequired;
    }

    public boolean isUniqueCodeRequired() {
        return uniqueCodeRequired;
    }

    public void setUniqueCodeRequired(boolean uniqueCodeRequired) {
        this.uniqueCodeRequired = uniqueCodeRequired;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    /**
     * The expiry date as "yyyy-MM-dd", or "" when the document has none.
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
