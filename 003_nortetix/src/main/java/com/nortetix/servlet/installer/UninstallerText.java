package com.nortetix.servlet.installer;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The Uninstaller's texts, read from the {@code uninstaller.properties} bundle beside this class.
 * Every text is a {@link MessageFormat} pattern, so counts can choose the plural form.
 */
final class UninstallerText {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.servlet.installer.uninstaller");

    private UninstallerText() {
    }

    /** The text under {@code key} with {@code args} filled in. */
    static String get(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    /** The items as a sentence list: "A", "A and B", "A, B and C". */
    static String list(List<String> items) {
        if (items.size() < 2) {
            return items.isEmpty() ? "" : items.get(0);
        }
        return String.join(", ", items.subList(0, items.size() - 1)) + " and " + items.get(items.size() - 1);
    }
}
