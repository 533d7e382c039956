package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * One function a plug-in offers the host: a public method of the plug-in, its prototype text, and
 * whether it must run on the Swing event thread. It turns the host's values into the types the
 * method declares.
 */
public class StaticFunction {
    private final String name;
    private final Method method;
    private final String prototype;
    private final boolean lastErrorFunction;
    private boolean guiFunction;

    StaticFunction(String name, Method method, String prototype, boolean lastErrorFunction) {
        this.name = name;
        this.method = method;
        this.prototype = prototype;
        this.lastErrorFunction = lastErrorFunction;
    }

    public String getName() {
        return name;
    }

    public String getPrototype() {
        return prototype;
    }

    public boolean isGuiFunction() {
        return guiFunction;
    }

    public void setGuiFunction(boolean guiFunction) {
        this.guiFunction = guiFunction;
    }

    Method getMethod() {
        return method;
    }

    /** the plug-in's last error function, which leaves the last error in place */
    boolean isLastErrorFunction() {
        return lastErrorFunction;
    }

    /**
     * A missing value becomes null (0 or false for a primitive); a trailing String[] parameter
     * takes all remaining values, or null when there are none.
     */
    Object[] argumentsFor(FMType[] values) {
        Class<?>[] types = method.getParameterTypes();
        Object[] result = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (i == types.length - 1 && types[i] == String[].class) {
                if (values.length > i) {
                    String[] rest = new String[values.length - i];
                    for (int j = 0; j < rest.length; j++) {
                        rest[j] = values[i + j] == null ? null : values[i + j].getAsText();
                    }
                    result[i] = rest;
                }
            } else {
                result[i] = convert(i < values.length ? values[i] : null, types[i]);
            }
        }
        return result;
    }

    private Object convert(FMType value, Class<?> type) {
        String text = value == null ? null : value.getAsText();
        if (type == String.class) {
            return text;
        } else if (type == FMData.class || type == FMType.class) {
            return value;
        } else if (type == Integer.class || type == int.class) {
            if (text == null || text.trim().length() == 0) {
                return type == int.class ? Integer.valueOf(0) : null;
            }
            return new BigDecimal(text.trim()).intValue();
        } else if (type == Boolean.class || type == boolean.class) {
            return PluginUtils.booleanForString(text);
        } else if (type == File.class) {
            return PluginUtils.fileForFMPath(text);
        }
        throw new IllegalArgumentException(name + " has a parameter of unsupported type " + type.getName());
    }

    @Override
    public String toString() {
        return name + "(" + prototype + ")";
    }
}
