// Build step run by exec-maven-plugin before the Kotlin compile (no Android SDK, no Gradle here):
// unpacks the AARs that maven-dependency-plugin copied, fixes their res/ for Debian's aapt v1 (API 29),
// merges the manifests, runs aapt, writes each library's R and Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Static state is shared by the steps and filled in order. main sets base and target first.
 * fwAttrs is filled from the framework dump before fixRes and clean read it. macros must be
 * collected from every library before the first fixRes call inlines them.
 */
public class BuildStep {
    /**
     * This package replaces ${applicationId} in the manifest and goes into the test config. A
     * library whose manifest declares it gets no separate R.
     */
    static final String APP = "com.torrolix.alarm";
    /**
     * Android namespace: key uses it to tell manifest elements apart by android:name, and clean
     * uses it to find android: attributes.
     */
    static final String NS = "http://schemas.android.com/apk/res/android";
    static Path base, target;
    /**
     * Names of the android:attr resources in the framework given as a[1]. An android: attribute
     * missing from this set is dropped, or turned into a local attr.
     */
    static Set<String> fwAttrs = new HashSet<>();
    /**
     * Macro name mapped to its trimmed body, across all libraries. Libraries are visited in sorted
     * order, so a later one overwrites a name defined earlier.
     */
    static Map<String, String> macros = new HashMap<>();

    /**
     * a[0] is the project base directory and a[1] the framework jar that aapt reads with -I.
     */
    public static void main(String[] a) throws Exception {
        base = Paths.get(a[0]).toAbsolutePath();
        target = base.resolve("target");
        String fw = a[1];
        for (String l : run(List.of("aapt", "dump", "resources", fw)).split("\n")) {
            // Picks the attr name from dump lines such as "spec resource 0x… android:attr/theme:",
            // which adds theme.
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+):").matcher(l);
            if (m.find()) fwAttrs.add(m.group(1));
        }
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        List<Path> libs = new ArrayList<>();
        Set<String> mainNames = new HashSet<>();
        // Only main AARs are kept in libs, so only they add resources, manifest entries and R
        // classes. Test-only AARs just add their jars to test-classes.
        for (Path aar : list(target.resolve("aars/main"))) {
            mainNames.add(aar.getFileName().toString());
            libs.add(unpack(aar, classes));
        }
        for (Path aar : list(target.resolve("aars/test")))
            if (!mainNames.contains(aar.getFileName().toString())) unpack(aar, testClasses);

        // res/ of every library, fixed for aapt v1
        for (Path lib : libs) collectMacros(lib.resolve("res"));
        List<String> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res").toString()));
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path out = target.resolve("res").resolve(lib.getFileName());
            // An existing output directory is reused as it stands. A library whose res/ changed is
            // fixed again only after target/res/<name> is deleted.
            if (!Files.exists(out)) fixRes(res, out);
            resDirs.add(out.toString());
        }

        Path manifest = target.resolve("AndroidManifest.xml");
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), libs, manifest);

        Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
        Path symbols = Files.createDirectories(target.resolve("aapt"));
        // -m writes R.java into package directories under -J. --auto-add-overlay accepts resources
        // found only in a later -S directory. --output-text-symbols writes R.txt into target/aapt,
        // and -F writes the resource package.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", manifest.toString(), "-I", fw, "-J", gen.toString(),
            "--output-text-symbols", symbols.toString(), "-F", target.resolve("resources.ap_").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        run(cmd);

        // R of each library package: only its own symbols, with the app's final ids
        Map<String, String> ids = new HashMap<>();
        // A line like "int drawable icon 0x…" yields key "drawable icon". The split limit of 4
        // keeps a styleable's "{ …, … }" list whole in p[3].
        for (String l : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] p = l.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[3]);
        }
        // Sorted maps and sets keep the output stable. Libraries that share a package pool their
        // R.txt lines, and identical lines collapse into one.
        Map<String, Set<String>> byPkg = new TreeMap<>();
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            String pkg = pkgOf(lib.resolve("AndroidManifest.xml"));
            // The app's own package is skipped because aapt -J already wrote its R into gen.
            if (!Files.exists(rtxt) || pkg == null || pkg.equals(APP)) continue;
            byPkg.computeIfAbsent(pkg, k -> new TreeSet<>()).addAll(Files.readAllLines(rtxt));
        }
        for (var e : byPkg.entrySet()) writeR(e.getKey(), e.getValue(), ids, gen);

        // Written under test-classes, the file lands on the test classpath at
        // com/android/tools/test_config.properties. It points at the merged manifest, the resource
        // package and the app package.
        Path cfg = Files.createDirectories(testClasses.resolve("com/android/tools"));
        Files.writeString(cfg.resolve("test_config.properties"),
            "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
            + "\nandroid_custom_package=" + APP + "\n");
    }

    /**
     * A missing directory gives an empty list. Sorting makes unpack and merge order independent of
     * the file system.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    /**
     * stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot stall
     * the child. A failure message names only the first two words, e.g. "aapt package failed:".
     */
    static String run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + out);
        return out;
    }

    /** Unzips an AAR once and extracts its classes.jar and libs/*.jar into classesDir. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        // For example, foo-1.2.aar unpacks to target/aar/foo-1.2.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        // The marker is written only after every jar is extracted, so an interrupted unpack runs
        // again. Once it exists, nothing is extracted again, not even into classesDir.
        if (Files.exists(dir.resolve(".done"))) return dir;
        unzip(Files.newInputStream(aar), dir, null);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        jars.addAll(list(dir.resolve("libs")).stream().filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()));
        // META-INF is skipped except for .kotlin_module files, which the Kotlin compiler uses to
        // find top-level declarations. A later jar overwrites entries of the same name.
        for (Path j : jars) unzip(Files.newInputStream(j), classesDir, "META-INF/");
        Files.writeString(dir.resolve(".done"), "");
        return dir;
    }

    /**
     * A null skipPrefix extracts every entry. Entry names are resolved against dir and normalized.
     */
    static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (skipPrefix != null && e.getName().startsWith(skipPrefix) && !e.getName().endsWith(".kotlin_module")) continue;
                Path p = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                // Parent directories are created here too, because archives may omit directory
                // entries.
                Files.createDirectories(p.getParent());
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Only files in values* folders are scanned. The regex matches a macro tag with just a name
     * attribute and a body without '<'.
     */
    static void collectMacros(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        Pattern mp = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : walk(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = mp.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static String inlineMacros(String s) {
        for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    /**
     * Only regular files are returned, sorted by path.
     */
    static List<Path> walk(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    /** Copies a library's res/ with the changes aapt v1 against the API-29 framework needs. */
    static void fixRes(Path res, Path out) throws IOException {
        // Matches a -vN qualifier at the end of a folder name or before the next dash.
        Pattern newV = Pattern.compile("-v(\\d+)(-|$)");
        for (Path f : walk(res)) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = newV.matcher(folder);
            // Folders for API 30 and up are left out. values-v31 and drawable-night-v30 are
            // skipped, values-v21 is copied.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
            Path o = out.resolve(res.relativize(f));
            Files.createDirectories(o.getParent());
            // Only .xml files are rewritten; images and other files are copied byte for byte.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING); continue; }
            // Macros are inlined in every XML file, layouts as well as values.
            String s = inlineMacros(Files.readString(f));
            if (folder.startsWith("values")) {
                // Macro definitions are removed once inlined.
                s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                // Both the self-closing and the empty-body id forms become items, e.g. <id
                // name="x"/> becomes <item type="id" name="x"/>.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A format on a redeclared android: attr is removed in either attribute order.
                // <attr name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>.
                s = s.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // A dimen whose body ends in % becomes a fraction item: <dimen
                // name="x">50%</dimen> becomes <item type="dimen" format="fraction"
                // name="x">50%</item>.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // framework attrs unknown to API 29: local attrs in styleables, dropped from styles
                s = replaceAll(s, "<attr name=\"android:(\\w+)\"", m -> fwAttrs.contains(m.group(1)) ? m.group() : "<attr name=\"" + m.group(1) + "\"");
                // Only items with a plain text body match, and the whole element is removed along
                // with its value.
                s = replaceAll(s, "<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>", m -> fwAttrs.contains(m.group(1)) ? m.group() : "");
            } else {
                // An "@+id/" reference creates the id if no resource declares it.
                s = s.replace("\"@id/", "\"@+id/");
                // An unknown android: attribute is removed together with the one whitespace
                // character before it.
                s = replaceAll(s, "\\sandroid:(\\w+)=\"[^\"]*\"", m -> fwAttrs.contains(m.group(1)) ? m.group() : "");
            }
            Files.writeString(o, s);
        }
    }

    /**
     * f builds each replacement from the match. quoteReplacement makes $ and \ in its result
     * literal.
     */
    static String replaceAll(String s, String re, java.util.function.Function<Matcher, String> f) {
        Matcher m = Pattern.compile(re).matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Namespace awareness is what lets getAttributeNS and getLocalName work in key and clean.
     */
    static Document parse(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    /**
     * Returns null when the manifest file is absent.
     */
    static String pkgOf(Path manifest) throws Exception {
        return Files.exists(manifest) ? parse(manifest).getDocumentElement().getAttribute("package") : null;
    }

    /**
     * An activity with android:name ".Main" keys as "activity|.Main". Elements without
     * android:name key as "tag|", so a second one with the same tag counts as a duplicate.
     */
    static String key(Element e) { return e.getTagName() + "|" + e.getAttributeNS(NS, "name"); }

    /**
     * Text and comment nodes are skipped, so only elements are compared and copied.
     */
    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    /** The app's manifest plus each library's permissions and application children. */
    static void mergeManifests(Path app, List<Path> libs, Path out) throws Exception {
        // The app manifest is the base. orElseThrow fails when it has no application element.
        Document doc = parse(app);
        Element root = doc.getDocumentElement();
        Element appEl = children(root).stream().filter(e -> e.getTagName().equals("application")).findFirst().orElseThrow();
        // Both indexes are updated as elements are imported, so a duplicate in a later library is
        // skipped too.
        Map<String, Element> top = new HashMap<>(), inApp = new HashMap<>();
        for (Element e : children(root)) top.put(key(e), e);
        for (Element e : children(appEl)) inApp.put(key(e), e);
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            for (Element e : children(parse(m).getDocumentElement())) {
                String tag = e.getTagName();
                // The prefix also matches uses-permission-sdk-23. Permissions go before
                // application. Other top-level library tags are not merged.
                if (tag.startsWith("uses-permission") || tag.equals("permission")) {
                    if (!top.containsKey(key(e))) {
                        Element c = (Element) doc.importNode(e, true);
                        root.insertBefore(c, appEl);
                        top.put(key(e), c);
                    }
                } else if (tag.equals("application")) {
                    for (Element c : children(e)) {
                        // When an application child with the same key exists, its attributes stay
                        // as they are. Only children it lacks, by key, are appended.
                        Element have = inApp.get(key(c));
                        if (have == null) {
                            Element n = (Element) doc.importNode(c, true);
                            appEl.appendChild(n);
                            inApp.put(key(c), n);
                        } else {
                            Set<String> known = children(have).stream().map(BuildStep::key).collect(Collectors.toSet());
                            for (Element cc : children(c)) if (known.add(key(cc))) have.appendChild(doc.importNode(cc, true));
                        }
                    }
                }
            }
        }
        // Runs over the whole merged tree, including elements imported from libraries.
        clean(root);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    /** ${applicationId} filled in; tools: attributes and android: attributes API 29 lacks dropped. */
    static void clean(Element e) {
        NamedNodeMap as = e.getAttributes();
        // Iterates backwards because removing from the live attribute map shifts the later
        // indices.
        for (int i = as.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) as.item(i);
            String ns = a.getNamespaceURI();
            // Drops tools-namespace attributes and the xmlns:tools declaration. Remaining
            // attributes get ${applicationId} replaced, so "${applicationId}.provider" becomes the
            // app package plus ".provider".
            if ("http://schemas.android.com/tools".equals(ns) || (a.getName().equals("xmlns:tools"))) e.removeAttributeNode(a);
            else if (NS.equals(ns) && !fwAttrs.contains(a.getLocalName())) e.removeAttributeNode(a);
            else a.setValue(a.getValue().replace("${applicationId}", APP));
        }
        for (Element c : children(e)) clean(c);
    }

    /** One library's R: the symbols its R.txt names, with the ids aapt gave the app. */
    static void writeR(String pkg, Set<String> lines, Map<String, String> ids, Path gen) throws IOException {
        // Types come out sorted. Each type keeps the sorted order of the input lines.
        Map<String, List<String>> byType = new TreeMap<>();
        for (String l : lines) {
            String[] p = l.split(" ", 4);
            if (p.length < 3) continue;
            // Styleables whose unknown android: attrs fixRes renamed to local attrs appear in the
            // app's R.txt without "_android_", e.g. Foo_bar for Foo_android_bar. The fallback
            // lookup maps the library name to that field.
            String v = ids.get(p[1] + " " + p[2]);
            if (v == null) v = ids.get(p[1] + " " + p[2].replace("_android_", "_"));
            // A symbol aapt did not produce, such as one only in a skipped v30 folder, gets 0 or
            // an empty array.
            if (v == null) v = p[0].equals("int[]") ? "{ }" : "0";
            // Fields are not final, so callers read them at run time rather than compiling in
            // constants.
            byType.computeIfAbsent(p[1], k -> new ArrayList<>())
                .add("    public static " + (p[0].equals("int[]") ? "int[] " : "int ") + p[2] + " = " + v + ";");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (var e : byType.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n");
            for (String f : e.getValue()) sb.append(f).append('\n');
            sb.append("  }\n");
        }
        // Package a.b goes to gen/a/b/R.java.
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.append("}\n").toString());
    }
}
