/*
 * Only getters exist for code and name, because Gson fills those fields by reflection.
 */
package com.jalnoria.eber.models;

/**
 * A language a driver may speak, read by Gson from the getlanguages reply ({"code", "name"}).
 * selected is the filter panel's own tick and is not part of the reply.
 */
public class Language {
    private String code;
    private String name;
    /**
     * Being transient, Gson neither reads nor writes this field, so every parsed Language starts
     * unticked (false).
     */
    private transient boolean selected;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
