package com.nortetix.core;

/**
 * The top-level application class. {@link com.nortetix.infrastructure.VersionManager} keys its
 * stored previous version on this class's package.
 */
public class NortetixApplication
{
}
