package com.nortetix.swing.editors;

public class XmlDateEditor extends GenericEditor {

	/* (non-Javadoc)
	 * @see PropertyEditorSupport#setValue(java.lang.Object)
	 */
	public void setValue(Object value) {
		// Not implemented; the value is ignored.
	}

	/* (non-Javadoc)
	 * @see PropertyEditorSupport#getValue()
	 */
	public Object getValue() {
		return null;
	}

	/* (non-Javadoc)
	 * @see PropertyEditorSupport#getAsText()
	 */
	public String getAsText() {
		return null;
	}

	/* (non-Javadoc)
	 * @see PropertyEditorSupport#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		

	}

}
