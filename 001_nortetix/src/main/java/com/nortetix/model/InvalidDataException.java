package com.nortetix.model;

/**
 * A value given for a field of an object is not acceptable.
 */
public class InvalidDataException extends Exception {
    private final Object bean;
    private final String field;
    private final Object value;

    public InvalidDataException(String message, Object bean, String field, Object value) {
        super(message);
        this.bean = bean;
        this.field = field;
        this.value = value;
    }
}
