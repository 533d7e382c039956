/*
 * STAND-IN for the desktop database application that loads the plug-in (the host program is not
 * rebuilt here). It plays the host's part only: loads a plug-in class, calls init(), reads one call
 * a line from standard input, calls it through the plug-in framework, prints each result or the
 * last error, and calls shutdown() at the end.
 *
 * A line is the function name and its arguments, separated by ';', e.g.
 *     SCSetBaseURL; http://localhost:8020/SuperContainer/Files; user; password
 * An argument "@/some/file" is container data holding that file; any other argument is text.
 * Empty lines and lines starting with '#' are skipped.
 */
package fmhost;

import com.nortetix.fmkit.NortetixPlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class PluginHost {

    public static void main(String[] args) throws Exception {
        String className = args.length > 0 ? args[0] : "com.nortetix.supercontainer.plugin.SuperContainerPlugin";
        NortetixPlugin plugin = (NortetixPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        plugin.init();
        System.out.println(plugin.getName() + " (" + plugin.getShortId() + ") loaded. Functions:");
        for (StaticFunction each : plugin.getFunctions()) {
            System.out.println("  " + each);
        }
        // relative paths in container data start from the working folder
        File context = new File(System.getProperty("user.dir"));
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (echo) {
                    System.out.println("> " + line);
                }
                String[] parts = line.split(";", -1);
                try {
                    FMType[] values = new FMType[parts.length - 1];
                    for (int i = 0; i < values.length; i++) {
                        String value = parts[i + 1].trim();
                        values[i] = value.startsWith("@") ? FMBinary.fmBinaryForFile(new File(value.substring(1))) : new FMText(value);
                    }
                    FMType result = plugin.callFunction(parts[0].trim(), context, values);
                    if (result == NortetixPlugin.ERROR) {
                        System.out.println("ERROR: " + plugin.getLastErrorText());
                    } else {
                        System.out.println(describe(result));
                    }
                } catch (IOException | IllegalArgumentException e) {
                    System.out.println("Host: " + e.getMessage());
                }
            }
        } finally {
            plugin.shutdown();
        }
        System.exit(0);
    }

    private static String describe(FMType result) throws IOException {
        if (result == null) {
            return "(empty)";
        }
        if (result instanceof FMBinary) {
            FMBinary binary = (FMBinary) result;
            String text = "container " + binary.getStreamType() + " " + binary.getName() + ", " + binary.getData().length + " bytes";
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(binary.getData()));
            return image == null ? text : text + ", " + image.getWidth() + "x" + image.getHeight();
        }
        // the host separates values with returns
        return result.getAsText().replace('\r', '\n');
    }
}
