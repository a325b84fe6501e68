/*
 * Turns the AARs under target/aars into inputs a single aapt1 run can link, then generates what
 * the app and its tests need from that run. main unpacks each archive, merges its jars into
 * target/classes and passes its res folder to rewriteRes, which writes a patched copy under
 * target/aar-res. One aapt package call then links the app's res with every copy and writes
 * resources.ap_, the app's R.java and an R.txt symbol table. readSymbols loads that table so
 * writeLibraryR can give each library package an R class carrying the linked ids. frameworkAttrs
 * must run before any rewriteRes call, because rewriteRes checks each android: attribute against
 * the names it returns.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by maven-antrun-plugin at generate-sources, JDK only): unpacks the AARs that
 * maven-dependency-plugin copied to target/aars, puts their classes into target/classes, rewrites their
 * resources into a form Debian's aapt (v1) accepts, runs aapt over the app's and the AARs' resources,
 * writes an R class for every library package and Robolectric's test_config.properties.
 */
public class BuildResources {
    /**
     * Resolved once against the working directory, so every path built from it and handed to aapt
     * or written to the properties file is absolute.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    /**
     * The framework resources that aapt links against with -I and that frameworkAttrs dumps.
     */
    static final Path FRAMEWORK = Paths.get("/usr/share/android-framework-res/framework-res.apk");
    /**
     * Written as android_custom_package for Robolectric, and a library declaring this package gets
     * no R class from writeLibraryR.
     */
    static final String APP_PACKAGE = "com.tormetra.android.pos";
    /**
     * Passed to aapt as --extra-packages so aapt writes an R class for this package as well;
     * writeLibraryR skips it for that reason, comparing it as one whole package name.
     */
    static final String EXTRA_PACKAGES = "com.tormetra.android.wiegen.connect";

    public static void main(String[] args) throws Exception {
        Path aars = TARGET.resolve("aars"), unpacked = TARGET.resolve("aar-unpacked"), classes = TARGET.resolve("classes");
        Path gen = TARGET.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        // Computed up front because every rewriteRes call below needs the set to find android:
        // attributes the framework lacks.
        Set<String> frameworkAttrs = frameworkAttrs();
        List<Path> resDirs = new ArrayList<>();
        // TreeMap orders the R classes by package; if two AARs declare the same package, the one
        // whose file name sorts later wins.
        Map<String, Path> libraryRTxt = new TreeMap<>();
        List<Path> aarFiles;
        // Sorting fixes the unpack order and so the order of the -S directories passed to aapt;
        // files not ending in .aar are ignored.
        try (Stream<Path> s = Files.list(aars)) { aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aarFiles) {
            // For example, foo-1.0.aar becomes the folder name foo-1.0.
            String name = aar.getFileName().toString().replace(".aar", "");
            Path dir = unpacked.resolve(name);
            // Clearing first keeps files left from an earlier build of the same name out of the
            // fresh unpack.
            deleteTree(dir);
            unzip(aar, dir, null);
            // Class files go straight into target/classes without META-INF, and a class from a
            // later archive replaces one of the same name.
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes, e -> !e.startsWith("META-INF/"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(jar, classes, e -> !e.startsWith("META-INF/"));
                }
            }
            // Null when the AAR has no manifest or no package attribute, and such a library gets
            // no R class.
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // Only libraries that list symbols in a non-empty R.txt get an R class.
            if (Files.exists(dir.resolve("R.txt")) && pkg != null && Files.size(dir.resolve("R.txt")) > 0) libraryRTxt.put(pkg, dir.resolve("R.txt"));
            if (Files.isDirectory(dir.resolve("res"))) {
                // The rewritten copy goes to aar-res/<name>, leaving the unpacked res folder as it
                // came.
                Path res = TARGET.resolve("aar-res").resolve(name);
                deleteTree(res);
                rewriteRes(dir.resolve("res"), res, frameworkAttrs);
                resDirs.add(res);
            }
        }
        Path apk = TARGET.resolve("resources.ap_");
        // -m puts the generated R.java in package folders under -J, --auto-add-overlay lets later
        // -S folders add resources the first one lacks, and --output-text-symbols writes the R.txt
        // that readSymbols reads after the run.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", Paths.get("src/main/AndroidManifest.xml").toAbsolutePath().toString(), "-I", FRAMEWORK.toString(),
                "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", gen.toString(),
                "--extra-packages", EXTRA_PACKAGES));
        // Assets are passed only when the folder exists, although the properties file always names
        // it.
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add(Paths.get("src/main/assets").toAbsolutePath().toString()); }
        // The app's res comes first; aapt1 scans -S folders left to right with the first match
        // winning, so the app's resources win over library resources of the same name.
        cmd.add("-S"); cmd.add(Paths.get("src/main/res").toAbsolutePath().toString());
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // inheritIO sends aapt's messages to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any library R class is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Keys look like string/app_name, mapped to the id text aapt assigned.
        Map<String, String> ids = readSymbols(gen.resolve("R.txt"));
        for (Map.Entry<String, Path> lib : libraryRTxt.entrySet()) {
            if (lib.getKey().equals(APP_PACKAGE) || lib.getKey().equals(EXTRA_PACKAGES)) continue;
            writeLibraryR(lib.getKey(), lib.getValue(), ids, gen);
        }
        // Robolectric looks up com/android/tools/test_config.properties on the test classpath, so
        // the file goes under test-classes.
        Path cfg = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_merged_assets=" + Paths.get("src/main/assets").toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** The attribute names the framework-res that aapt links against has. */
    static Set<String> frameworkAttrs() throws Exception {
        // Error output is merged into the read stream, so one reader drains everything and aapt
        // cannot stall on a full error pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK.toString()).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // A dump line containing "spec resource 0x… android:attr/theme" adds theme to the set.
        Pattern pat = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = pat.matcher(line);
                if (m.find()) attrs.add(m.group(1));
            }
        }
        // The exit code is not checked; an empty set makes rewriteRes treat every android:
        // attribute it finds as missing.
        p.waitFor();
        return attrs;
    }

    /**
     * Reads the first package="…" attribute in the text with a regex, not an XML parser; returns
     * null with no file or no match.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Matches folder names with an API qualifier: values-v31 gives 31 in group 1, and so does
     * values-night-v31.
     */
    static final Pattern VERSIONED = Pattern.compile(".*-v(\\d+)(-.*)?");

    /** Copies an AAR's res folder, rewriting what aapt1 rejects. */
    static void rewriteRes(Path src, Path dst, Set<String> frameworkAttrs) throws IOException {
        // A first pass collects macros from all values* folders, so the second pass can substitute
        // them in any file, including layouts and drawables.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        // The sorted walk fixes file order, which keeps the numbering of extracted inline
        // drawables the same from build to build.
        try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
                // A macro defined in several files keeps the value from the file that sorts last.
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        Set<String> missingAttrs = new TreeSet<>();
        int inline = 0;
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher vm = VERSIONED.matcher(folder);
            // Whole folders qualified above 29 are dropped: values-v31 is skipped, values-v28 is
            // kept.
            if (vm.matches() && Integer.parseInt(vm.group(1)) > 29) continue;
            Path out = dst.resolve(src.relativize(f));
            Files.createDirectories(out.getParent());
            // Files that are not XML are copied byte for byte.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
            String x = Files.readString(f);
            // Macro definitions are removed, then references are replaced in attribute values and
            // element text, so with macro pad = 12dp, android:padding="@macro/pad" becomes
            // android:padding="12dp".
            x = x.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            for (Map.Entry<String, String> e : macros.entrySet()) x = x.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            // Catches android: names used as style item names, as element attributes and in
            // ?android:attr/ references; those unknown to the framework are renamed later, once
            // all files are written.
            Matcher am = Pattern.compile("(?:name=\"android:|\\sandroid:|\\?android:attr/)(\\w+)").matcher(x);
            while (am.find()) if (!frameworkAttrs.contains(am.group(1))) missingAttrs.add(am.group(1));
            if (folder.startsWith("values")) {
                // <id name="x"/> becomes <item type="id" name="x"/>.
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // The format is dropped from redeclared android: attrs, in both attribute orders.
                x = x.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                x = x.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                // A dimen whose value ends in % becomes a fraction item, so <dimen
                // name="a">50%</dimen> turns into <item type="dimen" format="fraction"
                // name="a">50%</item>.
                x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // Every @id reference becomes @+id, so an id that is referenced but never declared
                // is created instead of failing the link.
                x = x.replace("\"@id/", "\"@+id/");
                if (x.contains("<aapt:attr")) {
                    StringBuilder sb = new StringBuilder();
                    // DOTALL lets a block span lines and the lazy group stops at the first closing
                    // tag, so each aapt:attr block is matched on its own; group 1 is the attribute
                    // name, group 2 the trimmed content.
                    Matcher im = Pattern.compile("<aapt:attr name=\"([^\"]+)\">\\s*(.*?)\\s*</aapt:attr>", Pattern.DOTALL).matcher(x);
                    int last = 0;
                    String base = f.getFileName().toString().replace(".xml", "");
                    while (im.find()) {
                        String inner = im.group(2);
                        // The counter runs across all files of this res folder, so a second block
                        // in ic_x.xml after one block earlier in the folder becomes ic_x_inline_1.
                        String name = base + "_inline_" + (inline++);
                        // The extracted root element gets the android namespace, which in the
                        // source file was declared on an ancestor.
                        if (!inner.contains("xmlns:android")) inner = inner.replaceFirst("<(\\w+)", "<$1 xmlns:android=\"http://schemas.android.com/apk/res/android\"");
                        // Extracted content always goes to drawable/, whatever folder it came
                        // from.
                        Path inl = dst.resolve("drawable").resolve(name + ".xml");
                        Files.createDirectories(inl.getParent());
                        Files.writeString(inl, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + inner);
                        sb.append(x, last, im.start());
                        // the attribute moves onto the enclosing element
                        int tagEnd = sb.lastIndexOf(">");
                        // lastIndexOf finds the end of the last tag before the block, so <item>
                        // becomes <item android:drawable="@drawable/ic_x_inline_0">.
                        sb.insert(tagEnd, " " + im.group(1) + "=\"@drawable/" + name + "\"");
                        last = im.end();
                    }
                    // Appends the text after the last block.
                    sb.append(x.substring(last));
                    x = sb.toString();
                }
            }
            Files.writeString(out, x);
        }
        // Without missing attributes the copy is finished.
        if (missingAttrs.isEmpty()) return;
        // android attrs the linked framework-res lacks become local attrs android_X (same Java field name)
        try (Stream<Path> s = Files.walk(dst)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String x = Files.readString(f), y = x;
                for (String a : missingAttrs) {
                    // For missing attribute foo, <item name="android:foo"> becomes <item
                    // name="android_foo">, ?android:attr/foo becomes ?attr/android_foo, and
                    // android:foo="…" attributes are removed; attribute names are word characters,
                    // so the regex needs no quoting.
                    y = y.replace("name=\"android:" + a + "\"", "name=\"android_" + a + "\"")
                         .replace("?android:attr/" + a + "\"", "?attr/android_" + a + "\"")
                         .replaceAll("android:" + a + "=\"[^\"]*\"", "");
                }
                // Only changed files are written back.
                if (!y.equals(x)) Files.writeString(f, y);
            }
        }
        Path decl = dst.resolve("values/android_attrs_missing.xml");
        // Creating values/ here keeps the walk below from failing when the AAR had no values
        // folder.
        Files.createDirectories(decl.getParent());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Set<String> declared = new HashSet<>();
        try (Stream<Path> s = Files.walk(dst.resolve("values"))) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                // Attributes the library already declares as android_X with a format are not
                // declared again, which would give aapt a duplicate.
                Matcher m = Pattern.compile("<attr name=\"android_(\\w+)\"\\s*format").matcher(Files.readString(f));
                while (m.find()) declared.add(m.group(1));
            }
        }
        // The rest get a broad format union so any kind of value on the renamed items is accepted.
        for (String a : missingAttrs) if (!declared.contains(a)) sb.append("  <attr name=\"android_").append(a).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction|enum|flags\"/>\n");
        Files.writeString(decl, sb.append("</resources>\n").toString());
    }

    /** type/name to value from aapt's R.txt; styleables keep their array text. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // A line like "int string app_name 0x7f…" splits into at most four parts, so a
            // styleable array's "{ a, b }" stays whole in the last part; the key becomes
            // string/app_name.
            String[] p = line.split(" ", 4);
            // Lines with fewer than four parts are skipped, and a repeated key keeps its last
            // value.
            if (p.length == 4) ids.put(p[1] + "/" + p[2], p[3]);
        }
        return ids;
    }

    static void writeLibraryR(String pkg, Path rTxt, Map<String, String> ids, Path gen) throws IOException {
        // Inner classes come out sorted by resource type, with fields in R.txt order within each.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length != 4) continue;
            // The value comes from the app's linked R.txt, so library code reads the ids that
            // resources.ap_ holds.
            String value = ids.getOrDefault(p[1] + "/" + p[2], null);
            // A symbol the link lacks becomes an empty array for int[], keeps the library's own
            // value for a styleable index, and is 0 otherwise.
            if (value == null) value = p[0].equals("int[]") ? "{ }" : (p[1].equals("styleable") ? p[3] : "0");
            if (p[0].equals("int[]")) value = "new int[] " + value;
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) sb.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        // Package a.b.c is written to a/b/c/R.java under the generated-sources folder.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("}\n").toString());
    }

    interface EntryFilter { boolean accept(String name); }

    /**
     * A null filter accepts every entry; directory entries are skipped, since parent folders are
     * created per file.
     */
    static void unzip(Path zip, Path dst, EntryFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory() || (filter != null && !filter.accept(e.getName()))) continue;
                Path out = dst.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dst are skipped.
                if (!out.startsWith(dst)) continue;
                Files.createDirectories(out.getParent());
                // Replacing existing files lets a later archive overwrite a same-named file from
                // an earlier one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Does nothing when dir is absent; the reverse-sorted walk deletes children before the folders
     * that hold them.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
