/*
 * Text value passed between the host and plug-in functions.
 */
package com.nortetix.fmkit.types;

public class FMText extends FMData {
    private final String text;

    public FMText(String text) {
        // Null becomes empty text, so getAsText never returns null.
        this.text = text == null ? "" : text;
    }

    @Override
    public String getAsText() {
        return text;
    }
}
