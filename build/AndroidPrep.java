// Build step run by pom.xml (generate-sources) with ASM on the class path:
//   java -cp <asm>:<asm-commons> build/AndroidPrep.java <basedir> <main AAR list> <test AAR list> <jetifier-core jar> [jar...]
// 1. unpacks every AAR (class path order): classes.jar and libs/*.jar go into target/classes
//    (test-only AARs into target/test-classes); classes of jars that still refer to the old support
//    library (android/support, android/arch) are rewritten to AndroidX with jetifier-core's type map;
//    the plain jars named after the jetifier jar are unpacked into target/classes the same way (pom.xml
//    leaves them off the test class path): Java 7 classes that carry no stack map frames (Umeng's) are
//    marked Java 6, so that the JVM verifies them by type inference as it does for Java 6 classes;
// 2. fixes the two aapt2-era forms in AAR values that aapt 1 rejects;
// 3. runs Debian's aapt over the app's manifest, res and assets plus each AAR's res, writing R.java
//    for the app, com.lu.lulib and each AAR package with a non-empty R.txt, and target/app.ap_;
// 4. writes com/android/tools/test_config.properties for Robolectric on the test class path.
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs once per build through main; the only shared state is TYPE_MAP, which loadTypeMap fills
 * before any jar is copied.
 */
public class AndroidPrep {
    /**
     * Written to the test config as android_custom_package and removed from aapt's extra packages
     * in main.
     */
    static final String APP_PACKAGE = "com.valvavio.jiasu";
    /**
     * Passed to aapt with -I so that android: resource references in the app and AAR resources
     * resolve against the framework.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Filled once by loadTypeMap and read only by jetifyClass, which looks it up with the
     * slash-separated internal names ASM passes, so a key matches only if it is stored in that
     * form.
     */
    static final Map<String, String> TYPE_MAP = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        List<String> mainAars = readList(Paths.get(args[1]));
        List<String> testAars = readList(Paths.get(args[2]));
        // An AAR on both lists stays only in the main list, so it is unpacked once into
        // target/classes and its res and R package are still used; this must run before the unpack
        // loops.
        testAars.removeAll(mainAars);
        // Must come before any unpack or copyJar, because copying a jar that needs jetifying reads
        // TYPE_MAP.
        loadTypeMap(Paths.get(args[3]));

        List<Path> resDirs = new ArrayList<>();
        // A LinkedHashSet keeps the first-seen order and drops duplicates, so --extra-packages
        // lists each package once, with com.lu.lulib first and the AARs after it in class path
        // order.
        Set<String> packages = new LinkedHashSet<>();
        packages.add("com.lu.lulib");
        for (String aar : mainAars) unpack(Paths.get(aar), target, target.resolve("classes"), resDirs, packages);
        // Null resDirs and packages make unpack return right after copying the jars, so test-only
        // AARs add no resources or R classes.
        for (String aar : testAars) unpack(Paths.get(aar), target, target.resolve("test-classes"), null, null);
        // Arguments from index 4 on are plain jars; copyJar gives them the same jetify check and
        // Java 7 marking as AAR jars.
        for (int i = 4; i < args.length; i++) copyJar(Paths.get(args[i]), target.resolve("classes"));
        // APP_PACKAGE must not be an extra package; the summary line adds one to the count for the
        // app's own R.
        packages.remove(APP_PACKAGE);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // Fails before anything is passed to aapt.
        if (!Files.exists(manifest)) throw new IllegalStateException("missing " + manifest);
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -f overwrites existing output, -m makes package directories under the -J directory, and
        // --auto-add-overlay accepts resources that exist only in a later -S directory.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString()));
        Path res = base.resolve("src/main/res");
        // The app's res is added first and the AAR res directories follow in class path order;
        // aapt gives an earlier -S directory priority when a resource is defined twice.
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        for (Path dir : resDirs) { cmd.add("-S"); cmd.add(dir.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // --extra-packages takes the packages joined with ':', and aapt writes an R.java for each;
        // --output-text-symbols writes R.txt into target.
        cmd.addAll(Arrays.asList("-I", FRAMEWORK_RES, "-J", rDir.toString(),
                "--extra-packages", String.join(":", packages),
                "--output-text-symbols", target.toString(), "-F", target.resolve("app.ap_").toString()));
        // inheritIO sends aapt's output to the build log; a nonzero exit fails the build and
        // prints the full command.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + manifest,
                "android_resource_apk=" + target.resolve("app.ap_"),
                "android_custom_package=" + APP_PACKAGE), StandardCharsets.UTF_8);
        System.out.println("AndroidPrep: " + mainAars.size() + " AARs, " + testAars.size() + " test AARs, R for "
                + (packages.size() + 1) + " packages");
    }

    static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        // The file holds one class path string; trim drops the trailing newline, and entries not
        // ending in .aar are skipped, so an empty file gives an empty list, and the order is kept.
        for (String entry : new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().split(File.pathSeparator))
            if (entry.endsWith(".aar")) list.add(entry);
        return list;
    }

    /** Reads the "map": {"types": {...}} section of jetifier-core's default.generated.config. */
    static void loadTypeMap(Path jetifierJar) throws IOException {
        try (ZipFile zip = new ZipFile(jetifierJar.toFile())) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    zip.getInputStream(zip.getEntry("default.generated.config")), StandardCharsets.UTF_8));
            // Matches one line of the form "a/B": "c/D", with an optional trailing comma; lines
            // whose value is not a quoted string, such as nested object openers, do not match.
            Pattern pair = Pattern.compile("^\\s*\"([^\"]+)\"\\s*:\\s*\"([^\"]+)\",?\\s*$");
            boolean inMap = false;
            for (String line; (line = reader.readLine()) != null; ) {
                // This depends on indentation: a top-level key has exactly two spaces before its
                // quote, so "map" starts the section, the next top-level key ends it, and deeper
                // lines fall through to the pair match.
                if (line.startsWith("  \"map\"")) inMap = true;
                else if (line.startsWith("  \"") && inMap) break;
                else if (inMap) {
                    Matcher m = pair.matcher(line);
                    if (m.matches()) TYPE_MAP.put(m.group(1), m.group(2));
                }
            }
        }
        // An empty map means the section was not found or nothing matched; stopping here prevents
        // jars from being copied without being rewritten.
        if (TYPE_MAP.isEmpty()) throw new IllegalStateException("no jetifier type map in " + jetifierJar);
    }

    static void unpack(Path aar, Path target, Path classesDir, List<Path> resDirs, Set<String> packages) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        // Clears target/aar/<name> first, so files from an earlier run of the same AAR do not
        // survive.
        deleteTree(dir);
        unzip(aar, dir);
        List<Path> jars = new ArrayList<>();
        // classes.jar is copied first and libs jars after it in directory order; a later jar
        // overwrites any class file of the same name.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs))
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(libs, "*.jar")) { for (Path jar : stream) jars.add(jar); }
        for (Path jar : jars) copyJar(jar, classesDir);
        if (resDirs == null) return;
        Path res = dir.resolve("res");
        // hasFiles keeps res trees with no regular file away from aapt; fixValues rewrites the
        // values before the directory is handed on.
        if (Files.isDirectory(res) && hasFiles(res)) {
            fixValues(res);
            resDirs.add(res);
        }
        Path rTxt = dir.resolve("R.txt");
        // Only an AAR with a non-empty R.txt gets an R package; the first package="..." in its
        // manifest names it, and if none is found nothing is added.
        if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(
                    new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8));
            if (m.find()) packages.add(m.group(1));
        }
    }

    static void copyJar(Path jar, Path outDir) throws IOException {
        // needsJetify reads the whole jar once, and the loop below reads it a second time to copy
        // it.
        boolean jetify = needsJetify(jar);
        if (jetify) System.out.println("AndroidPrep: jetifying " + jar);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directories, the manifest and signature files (.SF, .RSA, .DSA) are skipped, so
                // no jar's manifest or signature lands in the shared output directory.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                // On a ZipInputStream this reads only the current entry.
                byte[] data = in.readAllBytes();
                // Remapping runs first; ClassWriter(0) keeps the version and frames as read, so
                // markFramelessJava7 below sees the final bytes.
                if (jetify && n.endsWith(".class")) data = jetifyClass(data);
                if (n.endsWith(".class")) markFramelessJava7(data);
                // The entry name is used as a path under outDir; Files.write replaces an existing
                // file, so the last jar copied wins.
                Path out = outDir.resolve(n);
                Files.createDirectories(out.getParent());
                Files.write(out, data);
            }
        }
    }

    static boolean needsJetify(Path jar) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Skips non-class entries and classes already under androidx/.
                if (!e.getName().endsWith(".class") || e.getName().startsWith("androidx/")) continue;
                // ISO_8859_1 turns each byte into one char, so the class names in the constant
                // pool can be searched as text; any string constant holding these prefixes also
                // counts, and the first hit returns true.
                String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                if (text.contains("android/support/") || text.contains("android/arch/")) return true;
            }
        }
        return false;
    }

    static byte[] jetifyClass(byte[] data) {
        ClassReader reader = new ClassReader(data);
        // Flags 0 on the reader and the writer mean nothing is recomputed: frames and max stack
        // values are copied, so ASM never has to load other classes.
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassRemapper(writer, new Remapper() {
            @Override public String map(String type) {
                String mapped = TYPE_MAP.get(type);
                if (mapped != null) return mapped;
                int inner = type.indexOf('$');
                // Inner classes whose outer class is in the map keep their suffix after the first
                // '$': if a/B maps to x/Y, a/B$C$D becomes x/Y$C$D; inner > 0 excludes names that
                // start with '$'.
                if (inner > 0 && (mapped = TYPE_MAP.get(type.substring(0, inner))) != null) return mapped + type.substring(inner);
                // Types not in the map are returned unchanged.
                return type;
            }
        }), 0);
        return writer.toByteArray();
    }

    static void markFramelessJava7(byte[] data) {
        // Bytes 6–7 hold the big-endian major version, 51 for Java 7 and 50 for Java 6; with no
        // "StackMapTable" anywhere in the bytes no method has frames, and the array is changed in
        // place before copyJar writes it.
        if (data.length > 8 && data[6] == 0 && data[7] == 51
                && !new String(data, StandardCharsets.ISO_8859_1).contains("StackMapTable")) data[7] = 50;
    }

    /** aapt 1 rejects <id name="x"/> and format= on android: attrs inside declare-styleable. */
    static void fixValues(Path res) throws IOException {
        // Matches one opening or self-closing <attr ...> tag up to its first '>'.
        Pattern attr = Pattern.compile("<attr\\b[^>]*>");
        // Only values directories, such as values and values-v21, are scanned.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path values : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(values, "*.xml")) {
                    for (Path file : files) {
                        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                        // <id name="x"/> becomes <item type="id" name="x"/>; only an id tag whose
                        // first attribute is name is rewritten.
                        String fixed = text.replaceAll("<id(\\s+name=)", "<item type=\"id\"$1").replace("</id>", "</item>");
                        Matcher m = attr.matcher(fixed);
                        StringBuffer sb = new StringBuffer();
                        while (m.find()) {
                            String tag = m.group();
                            // Example: <attr name="android:text" format="string"/> becomes <attr
                            // name="android:text"/>; attrs without the android: prefix keep their
                            // format, and the rule holds wherever the tag appears.
                            if (tag.contains("name=\"android:")) tag = tag.replaceAll("\\s+format=\"[^\"]*\"", "");
                            // quoteReplacement keeps any '$' or '\' in the tag literal.
                            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
                        }
                        m.appendTail(sb);
                        fixed = sb.toString();
                        // Files are rewritten only when something changed, always as UTF-8.
                        if (!fixed.equals(text)) Files.write(file, fixed.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        // Walks the whole tree and stops at the first regular file.
        try (java.util.stream.Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir, for example through "..", are skipped.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a repeated entry overwrite the earlier one; Files.copy
                // reads only the current entry.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path's children before the path itself, so every directory
            // is empty when it is deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
