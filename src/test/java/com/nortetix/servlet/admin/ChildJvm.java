package com.nortetix.servlet.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Test helper: runs a main class of this build in its own JVM, its output going to a file.
 */
class ChildJvm {
    final Process process;
    final File output;

    /**
     * @param installLocation when not null, the child finds a reg program on its PATH that answers
     *        the daemon's install location query with this folder, as the Windows registry would
     */
    ChildJvm(File dir, File installLocation, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        output = new File(dir, "child-output.txt");
        builder.redirectOutput(output);
        if (installLocation != null) {
            File bin = new File(dir, "bin");
            bin.mkdirs();
            File reg = new File(bin, "reg");
            Files.writeString(reg.toPath(), "#!/bin/sh\n"
                    + "if [ \"$*\" = 'query HKLM\\SOFTWARE\\360Works\\MirrorSync /v InstallLocation' ]; then\n"
                    + "  printf '\\r\\nHKEY_LOCAL_MACHINE\\\\SOFTWARE\\\\360Works\\\\MirrorSync\\r\\n    InstallLocation    REG_SZ    %s\\r\\n' '" + installLocation + "'\n"
                    + "else\n  echo 'ERROR: The system was unable to find the specified registry key or value.' >&2; exit 1\nfi\n");
            Files.setPosixFilePermissions(reg.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
            builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        }
        process = builder.start();
    }

    String output() throws IOException {
        return Files.readString(output.toPath(), StandardCharsets.UTF_8);
    }

    /** Ends the child if it still runs. */
    void stop() throws InterruptedException {
        if (process.isAlive()) {
            process.destroyForcibly().waitFor();
        }
    }
}
