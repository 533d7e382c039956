package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of a plug-in that the desktop database application loads. The plug-in's functions are its
 * public methods X(..) that have a public XPrototype() beside them, plus its last error function, a
 * public method named ...LastError() without parameters. The host calls them by name
 * (in any case) through {@link #callFunction}; a failed call returns {@link #ERROR} and keeps the
 * exception as the last error until the next call of another function.
 */
public abstract class NortetixPlugin extends Plugin {
    private static final Logger log = Logger.getLogger(NortetixPlugin.class.getName());

    /** what a failed call returns to the host */
    public static final FMText ERROR = new FMText("ERROR");

    private Map<String, StaticFunction> functions;
    private volatile Throwable lastError;
    private volatile Object context;

    public abstract void init();

    public abstract void shutdown();

    public abstract QuadChar getShortId();

    public abstract String getName();

    public abstract String getHelpText();

    protected abstract VersionInfo getVersion();

    /**
     * Called once for each function found, before the host sees it.
     * @return false to leave the function out
     */
    public boolean customizeFunction(StaticFunction eachFunction) {
        return true;
    }

    /** what a function without a result of its own returns */
    protected FMType successValue() {
        return new FMText("1");
    }

    /** the last error's text, or null when the last call succeeded */
    protected FMType defaultLastError() {
        String text = getLastErrorText();
        return text == null ? null : new FMText(text);
    }

    /** what the host handed in with the current call (here: the folder relative paths start from) */
    protected Object getContext() {
        return context;
    }

    /**
     * A {@link FeedbackException} gives its message alone; any other error its type and message.
     */
    public String getLastErrorText() {
        Throwable error = lastError;
        if (error == null) {
            return null;
        }
        return error instanceof FeedbackException ? error.getMessage() : error.toString();
    }

    public synchronized Collection<StaticFunction> getFunctions() {
        if (functions == null) {
            Map<String, StaticFunction> found = new TreeMap<String, StaticFunction>(String.CASE_INSENSITIVE_ORDER);
            for (Method method : getClass().getMethods()) {
                String name = method.getName();
                if (!FMType.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                String prototype = prototypeFor(name);
                boolean lastErrorFunction = prototype == null && name.endsWith("LastError") && method.getParameterCount() == 0;
                if (prototype == null && !lastErrorFunction) {
                    continue;
                }
                StaticFunction function = new StaticFunction(name, method, prototype == null ? "" : prototype, lastErrorFunction);
                if (customizeFunction(function)) {
                    found.put(name, function);
                }
            }
            functions = found;
        }
        return Collections.unmodifiableCollection(functions.values());
    }

    private String prototypeFor(String functionName) {
        try {
            Method prototype = getClass().getMethod(functionName + "Prototype");
            return prototype.getReturnType() == String.class ? (String) prototype.invoke(this) : null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read the prototype of " + functionName, e);
        }
    }

    /**
     * Calls a function the way the host does.
     * @param context what the host hands in with this call, see {@link #getContext()}
     * @return the function's result (null for an empty result), or {@link #ERROR} if it failed
     * @throws IllegalArgumentException if the plug-in has no function of that name
     */
    public FMType callFunction(String name, Object context, FMType... values) {
        getFunctions();
        final StaticFunction function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException(getName() + " has no function " + name);
        }
        if (!function.isLastErrorFunction()) {
            lastError = null;
        }
        this.context = context;
        try {
            final Object[] arguments = function.argumentsFor(values);
            if (function.isGuiFunction() && !EventQueue.isDispatchThread()) {
                final Object[] result = new Object[1];
                final Throwable[] thrown = new Throwable[1];
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        try {
                            result[0] = function.getMethod().invoke(NortetixPlugin.this, arguments);
                        } catch (Throwable t) {
                            thrown[0] = t;
                        }
                    }
                });
                if (thrown[0] != null) {
                    throw thrown[0];
                }
                return (FMType) result[0];
            }
            return (FMType) function.getMethod().invoke(this, arguments);
        } catch (Throwable t) {
            if (t instanceof InvocationTargetException && t.getCause() != null) {
                t = t.getCause();
            }
            lastError = t;
            if (t instanceof FeedbackException) {
                log.info(name + ": " + t.getMessage());
            } else {
                log.log(Level.WARNING, name + " failed", t);
            }
            return ERROR;
        } finally {
            this.context = null;
        }
    }
}
