/*
 * Prepares an app's compile inputs in a fixed order. First the class files inside each AAR's
 * classes.jar are extracted into the classes folder. Then aapt runs once, and a nonzero exit code
 * fails the build with the full command line in the message.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (see pom.xml): copies the classes.jar entries of every AAR in
 * target/aars into target/classes, then has aapt make R.java from the manifest and src/main/res
 * and package those resources for Robolectric (target/resources.ap_).
 * Arguments: target folder, aapt command, framework-res.apk.
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path classes = target.resolve("classes");
        // listFiles returns null when the aars folder is missing or unreadable, so a project
        // without AARs goes straight to aapt. Because REPLACE_EXISTING is used, a class in a
        // later-listed AAR overwrites a same-named class from an earlier one.
        File[] aars = target.resolve("aars").toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars != null) {
            for (File aar : aars) {
                unpackClasses(aar, classes);
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        // aapt's -J output folder must exist before it runs; createDirectories does nothing if the
        // folder is already there.
        Files.createDirectories(rDir);
        List<String> command = new ArrayList<>(List.of(args[1], "package", "-f", "-m",
                "-J", rDir.toString(),
                "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res",
                "-I", args[2],
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to this process's console, and waitFor blocks until aapt
        // exits.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }
    }

    private static void unpackClasses(File aar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            // An AAR without a classes.jar adds nothing and is skipped.
            ZipEntry jar = zip.getEntry("classes.jar");
            if (jar == null) {
                return;
            }
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    // Only .class entries are copied, so any other files inside the jar are
                    // ignored.
                    if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                        continue;
                    }
                    Path out = classes.resolve(entry.getName());
                    // Package folders are created before each copy, because Files.copy does not
                    // create parent folders.
                    Files.createDirectories(out.getParent());
                    // Files.copy reads only the current entry's bytes from the ZipInputStream, and
                    // getNextEntry then moves past it.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
