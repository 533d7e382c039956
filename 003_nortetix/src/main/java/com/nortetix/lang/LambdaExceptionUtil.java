package com.nortetix.lang;

import java.util.function.Function;

/**
 * Lets lambdas that throw checked exceptions be used where java.util.function types are expected;
 * the checked exception passes through unchanged to the caller of the stream operation.
 */
public class LambdaExceptionUtil {

    @FunctionalInterface
    public interface FunctionWithExceptions<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    public static <T, R, E extends Exception> Function<T, R> rethrowFunction(FunctionWithExceptions<T, R, E> function) throws E {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                throwAsUnchecked(e);
                return null;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAsUnchecked(Exception exception) throws E {
        throw (E) exception;
    }
}
