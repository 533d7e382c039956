/*
 * Wraps an input stream and counts every byte that read and skip pass through. It mirrors the
 * running total into an internal DefaultBoundedRangeModel and exposes that model by delegating
 * each BoundedRangeModel method to it, so a progress bar attached to this object gets change
 * events as the stream is consumed. The maximum comes from the expected length given at
 * construction. The value is the byte count, held at or below that maximum.
 */
package com.nortetix.io;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeListener;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over another stream that is also a Swing range model: its value is the number of
 * bytes read so far and its maximum the expected length, so a progress bar can follow a transfer.
 */
public class InputStreamRangeModel extends FilterInputStream implements BoundedRangeModel {
    private final DefaultBoundedRangeModel model = new DefaultBoundedRangeModel();
    private long bytesRead;

    public InputStreamRangeModel(InputStream in) {
        super(in);
    }

    public InputStreamRangeModel(InputStream in, long length) {
        super(in);
        if (length > 0) {
            // Lengths above Integer.MAX_VALUE are clamped, e.g. a 5,000,000,000-byte stream gets a
            // maximum of 2,147,483,647. A length of zero or less, or the one-argument constructor,
            // leaves the model's default maximum of 100.
            model.setMaximum((int) Math.min(length, Integer.MAX_VALUE));
        }
    }

    /**
     * Ignores counts of zero or less, so the -1 end-of-stream result of the array read adds
     * nothing to the total.
     */
    private void advance(long count) {
        if (count > 0) {
            bytesRead += count;
            model.setValue((int) Math.min(bytesRead, model.getMaximum()));
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) advance(1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = super.read(b, off, len);
        advance(result);
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long result = super.skip(n);
        advance(result);
        return result;
    }

    public int getMinimum() { return model.getMinimum(); }
    public void setMinimum(int newMinimum) { model.setMinimum(newMinimum); }
    public int getMaximum() { return model.getMaximum(); }
    public void setMaximum(int newMaximum) { model.setMaximum(newMaximum); }
    public int getValue() { return model.getValue(); }
    public void setValue(int newValue) { model.setValue(newValue); }
    public void setValueIsAdjusting(boolean b) { model.setValueIsAdjusting(b); }
    public boolean getValueIsAdjusting() { return model.getValueIsAdjusting(); }
    public int getExtent() { return model.getExtent(); }
    public void setExtent(int newExtent) { model.setExtent(newExtent); }
    public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting) { model.setRangeProperties(value, extent, min, max, adjusting); }
    public void addChangeListener(ChangeListener x) { model.addChangeListener(x); }
    public void removeChangeListener(ChangeListener x) { model.removeChangeListener(x); }
}
