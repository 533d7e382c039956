package com.nortetix.supercontainer.extensions;

/**
 * An ExtensionHook represents an extension.
 */
public class ExtensionHook implements Comparable {

    private final int priority;
    private final Class extensionClass;

    /**
     * Create a new ExtensionHook with the given priority.
     *
     * @param extensionClass Class of the extension to create an instance
     * @param priority       the priority of this extension
     */
    public ExtensionHook(Class extensionClass, int priority) {
        this.extensionClass = extensionClass;
        this.priority = priority;
    }

    @Override
    public int compareTo(Object o) {
        // Lower priority values sort first. The argument must be another ExtensionHook or a
        // ClassCastException is thrown.
        return priority - ((ExtensionHook) o).priority;
    }

    public Extension createExtensionInstance() throws IllegalAccessException, InstantiationException {
        // The class needs an accessible no-argument constructor, and must implement Extension or
        // the cast throws ClassCastException.
        return (Extension) extensionClass.newInstance();
    }
}
