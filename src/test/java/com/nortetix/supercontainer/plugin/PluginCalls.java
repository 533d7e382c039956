package com.nortetix.supercontainer.plugin;

import com.nortetix.fmkit.NortetixPlugin;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.io.File;

/** Calls plug-in functions by name, the way the host does. */
class PluginCalls {
    static {
        // the file choosers remember their folder in the user preferences: keep them in target/
        System.setProperty("java.util.prefs.userRoot", new File("target/test-prefs").getAbsolutePath());
    }

    static SuperContainerPlugin newPlugin() {
        SuperContainerPlugin plugin = new SuperContainerPlugin();
        plugin.init();
        return plugin;
    }

    /** Strings become text values; the result is the value's text, "ERROR" or null */
    static String call(NortetixPlugin plugin, String name, Object... args) {
        FMType[] values = new FMType[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof FMType ? (FMType) args[i] : args[i] == null ? null : new FMText(args[i].toString());
        }
        FMType result = plugin.callFunction(name, new File("."), values);
        return result == null ? null : result.getAsText();
    }
}
