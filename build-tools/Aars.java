// Build step run by exec-maven-plugin (java build-tools/Aars.java ...), no compile step:
// puts the classes of the AAR dependencies on the class paths and runs aapt for R and the resource package.
// Args: basedir, file listing the main AARs, file listing all test-scope AARs.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Two stamp files keep repeat builds cheap: classes.stamp guards the unpacking of the AARs, and
 * res.stamp guards the aapt run. Each step is skipped while its stamp text matches what would be
 * written now.
 */
public class Aars {
    /**
     * Colon-separated list for aapt's --extra-packages. aapt writes the same R class into each of
     * these packages as well as into the manifest's package, so library code that refers to its
     * own R resolves against the app's ids.
     */
    static final String EXTRA_PACKAGES = "android.support.v7.appcompat:android.support.compat:android.support.design:"
            + "android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:"
            + "android.support.v7.recyclerview:android.support.mediacompat:com.bumptech.glide:"
            + "com.google.zxing.client.android:com.liulishuo.filedownloader";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        List<String> main = list(Paths.get(args[1])), test = list(Paths.get(args[2]));
        // The test-scope list also contains the main AARs. Dropping them means each AAR is
        // unpacked once, and a shared one goes to classes. For example, main [a, b] and test [a,
        // b, c] leave test as [c].
        test.removeAll(main);
        Path aarDir = target.resolve("aar"), classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path stamp = aarDir.resolve("classes.stamp"), resStamp = aarDir.resolve("res.stamp");
        String sig = stamp(main, test);
        List<Path> resDirs = new ArrayList<>();
        // read gives "" when the stamp is missing, so a first build or a cleaned target always
        // unpacks.
        if (!sig.equals(read(stamp))) {
            // The whole aar directory is wiped, so an AAR dropped from the lists leaves no old
            // directory behind.
            delete(aarDir);
            int n = 0;
            // One counter runs across both loops. Main AARs get 0 to main.size()-1 and test AARs
            // continue after them, so equal file names from different folders never share a
            // directory. The loop further down depends on main being numbered first.
            for (String a : main) unpack(Paths.get(a), aarDir.resolve(n++ + "-" + name(a)), classes);
            for (String a : test) unpack(Paths.get(a), aarDir.resolve(n++ + "-" + name(a)), testClasses);
            // Written only after every unpack has succeeded, so a failed run unpacks again next
            // time.
            Files.write(stamp, sig.getBytes("UTF-8"));
        }
        // The resource directories are found again on every run, even when unpacking was skipped,
        // by rebuilding the same index-name paths.
        for (int n = 0; n < main.size(); n++) {
            Path res = aarDir.resolve(n + "-" + name(main.get(n))).resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets"), gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("aapt/resources.ap_");
        // Any change to the AAR set, or to the path, modification time or size of any file under
        // the manifest, res or assets, alters this text and reruns aapt.
        String resSig = sig + tree(manifest) + tree(res) + tree(assets);
        if (resSig.equals(read(resStamp)) && Files.exists(apk) && Files.isDirectory(gen)) return;
        // Cleared first so that R files from packages no longer generated disappear.
        delete(gen);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        // The app's own res is the first -S, and aapt gives earlier -S directories precedence. So
        // app resources override the AARs' resources, and --auto-add-overlay lets the AAR
        // directories add resources the app does not define.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", res.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(Arrays.asList("-A", assets.toString(), "--extra-packages", EXTRA_PACKAGES,
                "-J", gen.toString(), "-F", apk.toString()));
        // inheritIO sends aapt's output to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit fails the build and shows the full command. resStamp stays unwritten, so
        // the next run tries again.
        if (p.waitFor() != 0) throw new RuntimeException("aapt failed: " + String.join(" ", cmd));
        Files.write(resStamp, resSig.getBytes("UTF-8"));
    }

    static List<String> list(Path f) throws IOException {
        List<String> l = new ArrayList<>();
        // trim removes the trailing newline. Empty pieces are dropped, so an empty file gives an
        // empty list.
        for (String s : read(f).trim().split(File.pathSeparator)) if (!s.isEmpty()) l.add(s);
        return l;
    }

    static String read(Path f) throws IOException {
        return Files.exists(f) ? new String(Files.readAllBytes(f), "UTF-8") : "";
    }

    static String name(String aar) {
        String n = Paths.get(aar).getFileName().toString();
        // Cuts the last four characters, the ".aar" extension, from the file name. For example,
        // "lib-1.0.aar" becomes "lib-1.0".
        return n.substring(0, n.length() - 4);
    }

    static String stamp(List<String> main, List<String> test) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String a : main) sb.append("main ").append(a).append(' ').append(Files.size(Paths.get(a))).append('\n');
        for (String a : test) sb.append("test ").append(a).append(' ').append(Files.size(Paths.get(a))).append('\n');
        return sb.toString();
    }

    /**
     * The walk is sorted so the text is stable between runs. A missing path still yields a line,
     * so a path appearing or vanishing changes the stamp. Directories are listed with size 0.
     */
    static String tree(Path p) throws IOException {
        if (!Files.exists(p)) return p + " missing\n";
        StringBuilder sb = new StringBuilder();
        try (java.util.stream.Stream<Path> s = Files.walk(p)) {
            s.sorted().forEach(f -> {
                try { sb.append(f).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append(' ')
                        .append(Files.isDirectory(f) ? 0 : Files.size(f)).append('\n');
                } catch (IOException e) { throw new UncheckedIOException(e); }
            });
        }
        return sb.toString();
    }

    static void unpack(Path aar, Path dir, Path classesDir) throws IOException {
        unzip(Files.newInputStream(aar), dir, false);
        Path jar = dir.resolve("classes.jar");
        if (Files.exists(jar)) unzip(Files.newInputStream(jar), classesDir, true);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                for (Path l : ds) unzip(Files.newInputStream(l), classesDir, true);
            }
        }
    }

    static void unzip(InputStream in, Path dir, boolean skipMetaInf) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // For jars only, META-INF entries are skipped, so manifests and signature files of
                // the merged jars do not pile up in the class output.
                if (skipMetaInf && e.getName().startsWith("META-INF/")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalised path ends outside dir, for example through "../", is
                // skipped.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parents are created per file because a zip need not contain separate directory
                // entries.
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (java.util.stream.Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, since Files.delete fails on a
            // non-empty directory.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
