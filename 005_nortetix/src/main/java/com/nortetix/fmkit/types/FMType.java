package com.nortetix.fmkit.types;

/**
 * A value passed between the host database application and a plug-in function.
 */
public abstract class FMType {
    /**
     * @return the value as the host shows it as text
     */
    public abstract String getAsText();

    @Override
    public String toString() {
        return getAsText();
    }
}
