// Build step run by exec-maven-plugin (generate-sources) with the JDK alone: puts each AAR's classes on the
// class path (unpacked into target/classes, Robolectric's androidx.test ones into target/test-classes), copies
// the libraries' res/ with the fix-ups Debian's aapt (v1, API 29 framework) needs, runs aapt into one resource
// apk with the libraries' R classes, and writes Robolectric's test_config.properties.
// Usage: java tools/PrepareAndroid.java <basedir> <target>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path libRes = target.resolve("libres"), gen = target.resolve("generated-sources/r");
        // Both trees are cleared first so output of an earlier run cannot reach aapt;
        // target/classes and test-classes are not cleared, and unpacked classes overwrite in
        // place.
        deleteTree(libRes);
        deleteTree(gen);
        // With several -S folders aapt takes the first match from left to right, so the app's own
        // res wins over every library added after it; --auto-add-overlay lets later folders add
        // resources the earlier ones lack.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        File[] aars = target.resolve("aar").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles promises no order, so sorting by name keeps the order of -S folders, and with
        // it which library wins a clash, the same on every run.
        Arrays.sort(aars);
        for (File aar : aars) {
            // AARs whose names start with androidx.test only have their jars unpacked, into
            // test-classes; their res and manifest are skipped.
            boolean test = aar.getName().startsWith("androidx.test");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipJar(zip.getInputStream(e), test ? testClasses : classes);
                    } else if (!test && n.startsWith("res/") && !e.isDirectory() && keepFolder(n.split("/")[1])) {
                        // Each AAR gets its own tree under libres named after its file, so equal
                        // paths in two libraries do not overwrite each other.
                        Path out = libRes.resolve(aar.getName()).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) data = fixUp(n, new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    }
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                if (!test && manifest != null) {
                    // The package attribute of each library manifest names the package aapt writes
                    // an extra R class for.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8"));
                    if (m.find()) packages.add(m.group(1));
                }
            }
            // Macros are expanded per AAR once all its files are written, so a macro is found only
            // within the same library's res; an AAR with no kept res adds no -S.
            Path res = libRes.resolve(aar.getName()).resolve("res");
            if (Files.isDirectory(res)) {
                expandMacros(res);
                command.addAll(List.of("-S", res.toString()));
            }
        }
        // The app's own package is taken out so only the libraries' packages get extra R classes.
        packages.remove("com.velmeza.itrade");
        Files.createDirectories(gen);
        command.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit stops the build before R.java is deleted or the config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The project's own R.java stays; res/values/public.xml keeps aapt's ids equal to it.
        Files.delete(gen.resolve("com/velmeza/itrade/R.java"));
        // Robolectric reads this file from the test class path to find the manifest, the resource
        // apk and the R package.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=com.velmeza.itrade\n");
    }

    /** aapt v1 knows no resource qualifiers past the API 29 framework: folders -v30 and up are left out. */
    static boolean keepFolder(String folder) {
        // Only the first -vN counts: drawable-v21 is kept, layout-v31 dropped, and a name with no
        // -v followed by digits is always kept.
        Matcher m = Pattern.compile("-v(\\d+)").matcher(folder);
        return !m.find() || Integer.parseInt(m.group(1)) < 30;
    }

    static String fixUp(String name, String xml) {
        // @id/ becomes @+id/ so aapt creates each id a layout refers to instead of needing it
        // defined elsewhere.
        if (name.startsWith("res/layout")) return xml.replace("\"@id/", "\"@+id/");
        if (!name.startsWith("res/values")) return xml;
        // In values files, id tags become id items, format is dropped from android: attributes in
        // either attribute order, android:lStar becomes a local float attribute android_lStar, and
        // a dimen ending in % becomes a fraction, e.g. 50% in a dimen turns into an item of type
        // dimen with format fraction.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    }

    /** Material defines <macro> values; aapt v1 has no macros, so each @macro/ use gets the value itself. */
    static void expandMacros(Path res) throws IOException {
        Map<String, String> macros = new HashMap<>();
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files;
        try (var walk = Files.walk(res)) { files = walk.filter(f -> f.toString().endsWith(".xml")).toList(); }
        for (Path f : files) {
            String xml = Files.readString(f);
            Matcher m = def.matcher(xml);
            // Files without a definition are left unwritten; reset puts the matcher back at the
            // start after the find used as a check.
            if (!m.find()) continue;
            m.reset();
            while (m.find()) macros.put(m.group(1), m.group(2));
            Files.writeString(f, m.replaceAll(""));
        }
        if (macros.isEmpty()) return;
        for (Path f : files) {
            String xml = Files.readString(f);
            if (!xml.contains("@macro/")) continue;
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
            m.appendTail(sb);
            Files.writeString(f, sb.toString());
        }
    }

    /**
     * The stream is not closed here; it reads an entry of the caller's ZipFile, whose close ends
     * it.
     */
    static void unzipJar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Each jar's MANIFEST.MF is skipped, since all jars unpack into one shared folder.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts each file before its parent folder, so folders are empty when
            // deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
