package com.nortetix.supercontainer.model;

public class InvalidResourcePathException extends IllegalArgumentException { //inherits from iae so it can be handled like other iaes that propagate up the stack
        public InvalidResourcePathException(String msg) {
            super(msg);
        }

        public InvalidResourcePathException(String msg, Throwable cause) {
            super(msg, cause);
        }

}
