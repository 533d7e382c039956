package com.nortetix.format;

import java.io.PrintStream;
import javax.swing.BoundedRangeModel;

/**
 * Follows a range model and draws its progress as a line of text on standard output, for example
 * {@code [##########          ] 50%}, redrawn in place whenever the percentage changes.
 */
public class AsciiProgressBar {
    private static final int WIDTH = 40;

    private final PrintStream out = System.out;
    private int lastPercent = -1;

    public AsciiProgressBar(BoundedRangeModel model) {
        model.addChangeListener(e -> update(model));
    }

    private void update(BoundedRangeModel model) {
        int range = model.getMaximum() - model.getMinimum();
        int percent = range <= 0 ? 100 : (int) (100L * (model.getValue() - model.getMinimum()) / range);
        if (percent == lastPercent) return;
        lastPercent = percent;
        int filled = percent * WIDTH / 100;
        StringBuilder line = new StringBuilder("\r[");
        for (int i = 0; i < WIDTH; i++) line.append(i < filled ? '#' : ' ');
        line.append("] ").append(percent).append('%');
        if (percent == 100) line.append(System.lineSeparator());
        out.print(line);
        out.flush();
    }
}
