/*
 * Prepares what a Robolectric run of the app needs, in one fixed order from main: unpack the AARs,
 * rewrite the library XML, merge the manifest, build the framework stub, run aapt, then fix up and
 * check its output. All steps share the folder T, which main empties first. The app's public.xml
 * is swapped before aapt, and the apk and R.txt are swapped back after it, so that R.txt can be
 * compared with the committed R.java. The map read from R.txt, keyed by type and name, then feeds
 * both the R.java check and the library R classes.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android steps of the Maven build (generate-sources), run as `java tools/AndroidBuild.java ANDROID_ALL MAIN_AARS TEST_AARS`:
 * AAR classes into target/classes (test-only AARs into target/test-classes), the merged manifest, library resources
 * rewritten for aapt 1, aapt with the committed R.java ids (attr and anim type ids swapped around aapt), the id check
 * against R.java, one R class per library package, and Robolectric's test_config.properties.
 */
public class AndroidBuild {
    static final String APP = "com.lorraren.app", FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Used by merge to read android:name and tools:node; parse is namespace-aware, so
     * getAttributeNS finds attributes under these URIs.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android", TOOLS = "http://schemas.android.com/tools";
    /**
     * Every intermediate file goes under this folder. main deletes it at the start, but
     * target/classes and target/test-classes are not cleared.
     */
    static final Path T = Path.of("target/android");

    public static void main(String[] a) throws Exception {
        // a[0] is the android-all jar for frameworkStub; a[1] and a[2] are AAR lists joined with
        // the path separator. test is copied into a mutable list so that removeAll can drop the
        // AARs main also has, which leaves only the test-only ones.
        List<String> main = List.of(a[1].split(File.pathSeparator)), test = new ArrayList<>(List.of(a[2].split(File.pathSeparator)));
        test.removeAll(main);
        // Reverse order deletes the deepest paths first, so each directory is already empty when
        // its turn comes.
        if (Files.exists(T)) try (Stream<Path> s = Files.walk(T)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        // A null res folder extracts classes only, and these AARs never join libs, so their
        // resources never reach aapt.
        for (String aar : test) unpack(aar, Path.of("target/test-classes"), null);
        List<Path> libs = new ArrayList<>();
        // Each main AAR gets its own folder named after its file name. libs keeps the AAR order,
        // which later becomes the order of the -S arguments.
        for (String aar : main) libs.add(unpack(aar, Path.of("target/classes"), T.resolve("aar").resolve(Path.of(aar).getFileName())));
        // This must run before aapt, which reads the rewritten files in place.
        rewriteLibraryRes(libs);
        Path manifest = mergeManifest(libs), stub = frameworkStub(a[0]), ap = T.resolve("resources.ap_");

        // aapt 1 wants attr as type 1: it gets a copy of the app res whose public.xml has the attr and anim type ids swapped
        copyTree(Path.of("src/main/res"), T.resolve("app-res"));
        Path pub = T.resolve("app-res/values/public.xml");
        // For example, 0x7f030005 becomes 0x7f010005, and 0x7f010002 becomes 0x7f030002.
        if (Files.exists(pub)) Files.writeString(pub, swap(Files.readString(pub)));
        // The app res is the first -S. aapt 1 gives the leftmost directory precedence when the
        // same resource appears in several.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-S", T.resolve("app-res").toString()));
        // Only libraries whose AAR held a res folder are added.
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) Collections.addAll(cmd, "-S", lib.resolve("res").toString());
        // Both packages are included: the real framework-res and the stub with the newer names. -J
        // writes R.java sources to gen, and --output-text-symbols writes the R.txt read below.
        Collections.addAll(cmd, "-I", FRAMEWORK, "-I", stub.toString(), "-F", ap.toString(), "-J", T.resolve("gen").toString(),
                "--output-text-symbols", T.toString());
        Files.createDirectories(T.resolve("gen"));
        run(cmd);
        // The apk comes out with aapt 1's type numbering; swapping it makes the binary ids use the
        // same numbers as R.txt after its text swap.
        swapApk(ap);
        Path rtxt = T.resolve("R.txt");
        Files.writeString(rtxt, swap(Files.readString(rtxt)));
        Map<String, String[]> ids = new HashMap<>();
        // A line such as "int attr foo 0x7f010000" splits into Java type, resource type, name and
        // value. The limit of 4 keeps a styleable value such as "{ 0x7f03..., 0x7f03... }" whole.
        // A repeated type and name keeps the last line.
        for (String l : Files.readAllLines(rtxt)) { String[] p = l.split(" ", 4); ids.put(p[1] + " " + p[2], p); }

        // The check runs before libraryR, so a mismatch stops the build before anything is
        // compiled.
        checkCommittedIds(ids);
        libraryR(libs, ids);
        Path cfg = Path.of("target/test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Absolute paths, so the properties do not depend on the directory the tests run from.
        Files.writeString(cfg, "android_merged_manifest=" + manifest.toAbsolutePath() + "\nandroid_resource_apk="
                + ap.toAbsolutePath() + "\nandroid_custom_package=" + APP + "\n");
    }

    /** Explodes the AAR's classes.jar and libs/*.jar into classes; with res, also extracts its manifest, res/ and R.txt there. */
    static Path unpack(String aar, Path classes, Path res) throws IOException {
        try (ZipFile z = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // classes.jar and jars directly under libs/ are nested zips; they are read through
                // a ZipInputStream over the entry. Jars in deeper folders do not match.
                if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                    ZipInputStream in = new ZipInputStream(z.getInputStream(e));
                    // Each entry is written under classes at its own path, so a later jar
                    // overwrites same-named files from earlier ones. Jar manifests are skipped.
                    for (ZipEntry c; (c = in.getNextEntry()) != null; )
                        if (!c.isDirectory() && !c.getName().equals("META-INF/MANIFEST.MF")) write(classes.resolve(c.getName()), in.readAllBytes());
                } else if (res != null && !e.isDirectory() && (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) {
                    // Reached only for main AARs, whose res argument is not null.
                    write(res.resolve(n), z.getInputStream(e).readAllBytes());
                }
            }
        }
        return res;
    }

    /** Library res in aapt2-only syntax, rewritten as aapt2 would compile it (nothing dropped). */
    static void rewriteLibraryRes(List<Path> libs) throws IOException {
        // macro also eats the whitespace after a definition, so removing it leaves no gap.
        // androidAttr matches an opening attr tag that names an android: attribute.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*"), androidAttr = Pattern.compile("<attr [^>]*name=\"android:[^>]*>");
        List<Path> xml = new ArrayList<>();
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res")))
            try (Stream<Path> s = Files.walk(lib.resolve("res"))) { s.filter(p -> p.toString().endsWith(".xml")).forEach(xml::add); }
        Map<String, String> macros = new HashMap<>();
        // Macros from all libraries are collected before any file is rewritten, so a reference
        // resolves even when another library defines the macro. A repeated name keeps the last
        // definition read.
        for (Path p : xml) for (Matcher m = macro.matcher(Files.readString(p)); m.find(); ) macros.put(m.group(1), m.group(2));
        for (Path p : xml) {
            String s = Files.readString(p), t = Pattern.compile("@macro/([\\w.]+)").matcher(s).replaceAll(m -> macros.get(m.group(1)));
            // Folders such as values or values-night hold definitions; the other folders hold
            // layouts, drawables and the like.
            if (p.getParent().getFileName().toString().startsWith("values")) {
                t = macro.matcher(t).replaceAll("");
                // For example, <id name="x"/> becomes <item type="id" name="x"/>.
                t = t.replaceAll("<id name=(\"[^\"]+\")\\s*/>", "<item type=\"id\" name=$1/>");
                // Only dimens whose text ends in % or %p match. For example, <dimen
                // name="a">50%</dimen> becomes an item of type dimen with format fraction and text
                // 50%.
                t = t.replaceAll("<dimen name=(\"[^\"]+\")>([^<]*%p?)</dimen>", "<item type=\"dimen\" name=$1 format=\"fraction\">$2</item>");
                // For example, <attr name="android:textSize" format="dimension"/> loses its format
                // attribute.
                t = androidAttr.matcher(t).replaceAll(m -> m.group().replaceAll(" format=\"[^\"]*\"", ""));
            } else {
                // Every @id/ reference becomes @+id/, which also declares the id. @+id/ and
                // @android:id/ do not contain "@id/" and stay as they are.
                t = t.replace("@id/", "@+id/");
            }
            // Only changed files are written back.
            if (!t.equals(s)) Files.writeString(p, t);
        }
    }

    /** The app manifest plus each library's permissions and application components (with their meta-data). */
    static Path mergeManifest(List<Path> libs) throws Exception {
        Document doc = parse(Path.of("src/main/AndroidManifest.xml"));
        Element root = doc.getDocumentElement(), app = (Element) root.getElementsByTagName("application").item(0);
        // The package is forced to APP, whatever the source manifest says.
        root.setAttribute("package", APP);
        for (Path lib : libs) {
            if (!Files.exists(lib.resolve("AndroidManifest.xml"))) continue;
            // Only direct children of a library's root count: children of application go under the
            // app's application, and permission elements go under the root. Other top-level
            // elements are ignored.
            for (Element e : children(parse(lib.resolve("AndroidManifest.xml")).getDocumentElement())) {
                if (e.getTagName().equals("application")) for (Element c : children(e)) merge(app, c);
                else if (e.getTagName().matches("uses-permission|permission")) merge(root, e);
            }
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        // ${applicationId} placeholders in library entries, such as authorities, become APP in the
        // serialised text.
        return write(T.resolve("AndroidManifest.xml"), out.toString().replace("${applicationId}", APP).getBytes());
    }

    static void merge(Element parent, Element e) {
        // An element marked tools:node="remove" is never added.
        if (e.getAttributeNS(TOOLS, "node").equals("remove")) return;
        String name = e.getAttributeNS(ANDROID, "name");
        // A child with the same tag and android:name is taken as the same component. A missing
        // attribute reads as "", so two unnamed elements with the same tag also match.
        for (Element have : children(parent))
            if (have.getTagName().equals(e.getTagName()) && have.getAttributeNS(ANDROID, "name").equals(name)) {
                // The library element is not added a second time; only its children (such as
                // meta-data) are merged into the existing one, recursively.
                for (Element c : children(e)) merge(have, c);
                return;
            }
        // importNode makes a deep copy, because e belongs to a different Document.
        parent.appendChild(parent.getOwnerDocument().importNode(e, true));
    }

    /** A tiny "android" package with the framework names newer than framework-res.apk (API 29), at their real ids. */
    static Path frameworkStub(String androidAll) throws Exception {
        Set<String> have = new HashSet<>();
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).start();
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/(\\S+):");
        // have gets "type/name" for each resource in framework-res. Dots become underscores so the
        // names compare with android.R field names such as Theme_Material.
        for (String l : new String(p.getInputStream().readAllBytes()).split("\n"))
            for (Matcher m = spec.matcher(l); m.find(); ) have.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // A null parent makes the loader see only the android-all jar, not this build's own
        // classpath.
        try (URLClassLoader cl = new URLClassLoader(new java.net.URL[] {Path.of(androidAll).toUri().toURL()}, null)) {
            for (Class<?> c : cl.loadClass("android.R").getClasses()) {
                String type = c.getSimpleName();
                // styleable fields are arrays and indexes, not resources, so they get no entry.
                if (type.equals("styleable")) continue;
                for (Field f : c.getFields()) {
                    // ids with a type byte past 0x20 are staged (flagged) APIs, which no library uses
                    if (f.getType() != int.class || have.contains(type + "/" + f.getName()) || (f.getInt(null) >> 16 & 0xff) >= 0x20) continue;
                    // Style names use dots where fields use underscores: Theme_Foo becomes
                    // Theme.Foo.
                    String n = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
                    // public pins each name to the exact id from android.R, so library references
                    // to it resolve to the framework's number.
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, n, f.getInt(null)));
                    // Each resource gets a minimal definition of its type: attrs and styles as
                    // empty declarations, and items with a placeholder value ("x" for types not
                    // listed).
                    values.append(switch (type) {
                        case "attr" -> "<attr name=\"" + n + "\"/>";
                        case "style" -> "<style name=\"" + n + "\" parent=\"\"/>";
                        default -> "<item type=\"" + type + "\" name=\"" + n + "\">" + switch (type) {
                            case "color", "drawable" -> "#000";
                            case "dimen" -> "0dp";
                            case "integer" -> "0";
                            case "bool" -> "false";
                            case "id" -> "";
                            default -> "x";
                        } + "</item>";
                    }).append('\n');
                }
            }
        }
        Path dir = T.resolve("android-stub"), apk = T.resolve("android-stub.apk");
        write(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>".getBytes());
        write(dir.resolve("res/values/values.xml"), (values + "</resources>\n").getBytes());
        write(dir.resolve("res/values/public.xml"), (pub + "</resources>\n").getBytes());
        // -x makes aapt build the package as framework resources, so the 0x01 ids pinned in
        // public.xml can be used.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(),
                "-F", apk.toString()));
        return apk;
    }

    /** Ids written as 0x7f01.... become 0x7f03.... and back. */
    static String swap(String s) {
        // The output is always lowercase: "0X7F03000A" becomes "0x7f01000a". 0x7f02.... and
        // 0x7f1..... are left alone.
        return Pattern.compile("0x7f0([13])", Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(m -> m.group(1).equals("1") ? "0x7f03" : "0x7f01");
    }

    /** Swaps the attr and anim type ids (1 and 3) in resources.arsc and in every compiled XML of the apk. */
    static void swapApk(Path ap) throws IOException {
        Path tmp = T.resolve("swapped.ap_");
        try (ZipFile in = new ZipFile(ap.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] d = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
                boolean arsc = e.getName().equals("resources.arsc");
                // 0x00080003 read little-endian is chunk type 0x0003 (compiled XML) with an 8-byte
                // header, which is how the compiled XML files in the apk are picked out.
                if (arsc || (d.length > 8 && b.getInt(0) == 0x00080003)) {
                    // every reference 0x7f01xxxx <-> 0x7f03xxxx (values, bag keys, parents, attribute resource maps)
                    for (int i = 0; i + 4 <= d.length; i += 4) {
                        int w = b.getInt(i);
                        // XOR with 0x20000 flips one bit of the type byte: 0x7f010004 becomes
                        // 0x7f030004, and back again. Every aligned word with either prefix is
                        // flipped.
                        if (w >>> 16 == 0x7f01 || w >>> 16 == 0x7f03) b.putInt(i, w ^ 0x20000);
                    }
                }
                if (arsc) {
                    // The table header is 12 bytes and the global string pool follows it; its size
                    // at 16 gives the package chunk's start. The package's type-string-pool offset
                    // sits at 268 past that start. The pool's header size at +2 leads to its array
                    // of string offsets.
                    int pkg = 12 + b.getInt(16), types = pkg + b.getInt(pkg + 268), offsets = types + b.getShort(types + 2);
                    // Type id n takes its name from index n - 1, so ids 1 and 3 use indexes 0 and
                    // 2.
                    int first = b.getInt(offsets); // type names "attr" (index 0) and "anim" (index 2) trade places
                    b.putInt(offsets, b.getInt(offsets + 8));
                    b.putInt(offsets + 8, first);
                    // Walks the chunks inside the package, from the end of its header to its end,
                    // by each chunk's size. Type (0x0201) and type-spec (0x0202) chunks hold their
                    // type id at offset 8, and XOR with 2 turns 1 into 3 and 3 into 1.
                    for (int c = pkg + b.getShort(pkg + 2); c < pkg + b.getInt(pkg + 4); c += b.getInt(c + 4))
                        if ((b.getShort(c) == 0x0201 || b.getShort(c) == 0x0202) && (d[c + 8] == 1 || d[c + 8] == 3)) d[c + 8] ^= 2;
                }
                ZipEntry n = new ZipEntry(e.getName());
                // A STORED entry must carry its size and CRC before putNextEntry; they are
                // recomputed because the bytes may have changed. Other entries are compressed
                // again and the stream fills in these values.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(d.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(d);
            }
        }
        // The original apk is replaced only after the new zip is complete.
        Files.move(tmp, ap, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Fails the build when an id of the committed R.java comes out different from aapt's. */
    static void checkCommittedIds(Map<String, String[]> ids) throws IOException {
        String r = Files.readString(Path.of("src/main/java/" + APP.replace('.', '/') + "/R.java"));
        List<String> differ = new ArrayList<>(), missing = new ArrayList<>();
        String type = null;
        // "class X" sets the type for the fields that follow; field matches capture the name and
        // initializer of int or int[] fields.
        for (Matcher m = Pattern.compile("class (\\w+)|int(?:\\[])? (\\w+) = ([^;]*);").matcher(r); m.find(); ) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            String[] got = ids.get(type + " " + m.group(2));
            // Names with no resource are only printed; they do not fail the build.
            if (got == null) missing.add(type + "." + m.group(2));
            else if (!numbers(got[3]).equals(numbers(m.group(3)))) differ.add(type + "." + m.group(2) + " R.java " + m.group(3).trim() + " aapt " + got[3]);
        }
        if (!missing.isEmpty()) System.out.println("AndroidBuild: " + missing.size() + " R.java names have no resource: " + missing);
        if (!differ.isEmpty()) throw new IllegalStateException("ids differ from R.java:\n" + String.join("\n", differ));
    }

    static List<Long> numbers(String v) {
        // "{ 0x7f030001, 0x7f030002 }" gives [2130903041, 2130903042]. "{ }" gives an empty list,
        // and Long.decode reads both hex and decimal.
        return Arrays.stream(v.replaceAll("[{}\\s]", "").split(",")).filter(x -> !x.isEmpty()).map(Long::decode).toList();
    }

    /** One R class per library package: the names of its R.txt, the values of the final R.txt, compiled into target/classes. */
    static void libraryR(List<Path> libs, Map<String, String[]> ids) throws Exception {
        // Sorted maps and sets keep packages, types and names in a stable order in the generated
        // source. Libraries that share a package end up in one class.
        Map<String, Map<String, TreeSet<String>>> packages = new TreeMap<>();
        for (Path lib : libs) {
            Path rt = lib.resolve("R.txt");
            if (!Files.exists(rt) || !Files.exists(lib.resolve("AndroidManifest.xml"))) continue;
            String pkg = parse(lib.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package");
            for (String l : Files.readAllLines(rt)) {
                String[] p = l.split(" ", 4);
                // Names missing from the final R.txt are dropped, and so are lines that split into
                // fewer than four parts.
                if (p.length == 4 && ids.containsKey(p[1] + " " + p[2]))
                    packages.computeIfAbsent(pkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[2]);
            }
        }
        List<String> args = new ArrayList<>(List.of("-d", "target/classes", "-nowarn", "-proc:none", "--release", "17"));
        for (var pkg : packages.entrySet()) {
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                src.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (String name : type.getValue()) {
                    String[] p = ids.get(type.getKey() + " " + name);
                    // p[0] is int or int[], and p[3] is copied verbatim. For example, "int[]
                    // styleable Foo { 0x7f030001 }" becomes an array field with that initializer.
                    src.append("        public static final ").append(p[0]).append(' ').append(name).append(" = ").append(p[3]).append(";\n");
                }
                src.append("    }\n");
            }
            Path f = Path.of("target/generated-sources/r", pkg.getKey().replace('.', '/'), "R.java");
            write(f, src.append("}\n").toString().getBytes());
            args.add(f.toString());
        }
        // A nonzero exit status from the JDK's compiler fails the build.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)) != 0) throw new IllegalStateException("library R");
    }

    static Document parse(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Only element nodes are collected; text and comments are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) out.add(c);
        return out;
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Only regular files are copied; write creates the directories they need.
            for (Path p : (Iterable<Path>) s::iterator) if (Files.isRegularFile(p)) write(to.resolve(from.relativize(p)), Files.readAllBytes(p));
        }
    }

    static Path write(Path p, byte[] d) throws IOException {
        Files.createDirectories(p.getParent());
        return Files.write(p, d);
    }

    /** Runs aapt with its output (thousands of warnings about the two framework includes) in target/android/aapt.log. */
    static void run(List<String> cmd) throws Exception {
        Path log = T.resolve("aapt.log");
        // stdout and stderr go together into the log; success returns without printing anything.
        if (new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start().waitFor() == 0) return;
        // "rror" matches both "error" and "Error" lines.
        Files.readAllLines(log).stream().filter(l -> l.contains("rror")).forEach(System.out::println);
        throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
