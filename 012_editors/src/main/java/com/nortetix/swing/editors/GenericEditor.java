package com.nortetix.swing.editors;

import java.beans.PropertyEditorSupport;

/**
 * Base of the property editors in this package; a subclass overrides the value and text methods of
 * {@link PropertyEditorSupport} that it handles.
 */
public abstract class GenericEditor extends PropertyEditorSupport {
}
