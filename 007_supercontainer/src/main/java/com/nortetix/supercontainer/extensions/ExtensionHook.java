package com.nortetix.supercontainer.extensions;

/**
 * Represents an extension class together with its priority; used to create
 * instances of the extension.
 */
public class ExtensionHook
	implements Comparable
{
	private final int priority;
	private final Class extensionClass;

	/**
	 * Constructs an extension hook with a Class in the classpath that extends
	 * Extension.
	 */
	public ExtensionHook(Class extensionClass, int priority)
	{
		this.extensionClass = extensionClass;
		this.priority = priority;
	}


	public int compareTo(Object o)
	{
		// Lower priority sorts first. Comparing with anything but an ExtensionHook throws
		// ClassCastException.
		return this.priority - ((ExtensionHook) o).priority;
	}

	/**
	 * Creates a new instance of the installed extension
	 * @return an instance of the extension, which should be thread safe
	 * @throws IllegalAccessException if the Extension cannot be instantiated
	 * @throws InstantiationException if the Extension cannot be instantiated
	 */
	public Extension createExtensionInstance()
		throws IllegalAccessException, InstantiationException
	{

		// The class needs an accessible no-argument constructor. Each call makes a fresh instance.
		return (Extension) extensionClass.newInstance();
	}

}
