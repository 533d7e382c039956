package com.nortetix.fmkit.types;

/**
 * A value the host hands to a function as data: text (such as a file path) or container contents.
 */
public abstract class FMData extends FMType {
}
