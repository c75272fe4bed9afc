package com.ibm.damia.udf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * Builds UDF packages (udf.xml and lib/fns.jar, compiled here with javax.tools) as directories
 * under one temp directory, and the directory-backed UdfDataSource over it. The UDF manager is a
 * process-wide singleton, so every UDF test uses this one source.
 */
public class UdfTestPackages {
    public static final File ROOT;
    static {
        try {
            ROOT = Files.createTempDirectory("udfpkgs").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Each subdirectory of ROOT is a package, named after the directory. */
    public static final UdfDataSource SOURCE = new UdfDataSource() {
        public File getPackagLocation(String name) {
            return new File(ROOT, name);
        }
        public String[] getPackageNames() {
            return ROOT.list((d, n) -> new File(d, n).isDirectory());
        }
    };

    /** demo.Fns: scalar arguments and a context parameter, a node argument, varargs. */
    private static final String FNS = "package demo;\n"
        + "public class Fns implements com.ibm.damia.udf.Udf {\n"
        + "  private com.ibm.damia.udf.UdfContext ctx;\n"
        + "  public void init(com.ibm.damia.udf.UdfContext c) { ctx = c; }\n"
        + "  public void close() { }\n"
        + "  public String greet(String who, int n) { return ctx.getParameter(\"greeting\") + \" \" + who + \" x\" + n + \" VERSION\"; }\n"
        + "  public String name(org.w3c.dom.Node n) { return n.getNodeName(); }\n"
        + "  public int sum(int... xs) { int s = 0; for (int x : xs) s += x; return s; }\n"
        + "}\n";

    /** udf.xml of package PKGID with the three UDFs greet, name, sum of demo.Fns. */
    public static String udfXml(String pkgId) {
        return "<udf-package id=\"" + pkgId + "\">"
            + "<udf id=\"greet\"><udf-name>Greet</udf-name><udf-description>Greets</udf-description>"
            + "<udf-input><input-param><param-name>who</param-name></input-param>"
            + "<input-param><param-name>n</param-name></input-param></udf-input>"
            + "<udf-method><class-name>demo.Fns</class-name><method-name>greet</method-name></udf-method>"
            + "<udf-context><context-param><param-name>greeting</param-name><param-value>Hello</param-value></context-param></udf-context></udf>"
            + "<udf id=\"name\"><udf-name>Name</udf-name><udf-input><input-param><param-name>node</param-name></input-param></udf-input>"
            + "<udf-method><class-name>demo.Fns</class-name><method-name>name</method-name></udf-method></udf>"
            + "<udf id=\"sum\"><udf-name>Sum</udf-name><udf-input varargs=\"true\"><input-param><param-name>n</param-name></input-param></udf-input>"
            + "<udf-method><class-name>demo.Fns</class-name><method-name>sum</method-name></udf-method></udf>"
            + "</udf-package>";
    }

    /** Writes package dir ROOT/name with the given udf.xml and a jar whose greet ends in version. */
    public static void writePackage(String name, String xml, String version) throws IOException {
        File dir = new File(ROOT, name);
        new File(dir, "lib").mkdirs();
        Files.writeString(new File(dir, "udf.xml").toPath(), xml);
        writeJar(new File(dir, "lib/fns.jar"), version);
    }

    private static final Map<String, byte[]> compiled = new HashMap<>();

    public static void writeJar(File jar, String version) throws IOException {
        byte[] fns = compiled.get(version);
        if (fns == null) {
            Path src = Files.createTempDirectory("udfsrc");
            Path java = src.resolve("Fns.java");
            Files.writeString(java, FNS.replace("VERSION", version));
            String cp = new File(Udf.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), "-cp", cp, java.toString()) != 0) {
                throw new IOException("UDF class did not compile");
            }
            compiled.put(version, fns = Files.readAllBytes(src.resolve("demo/Fns.class")));
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("demo/Fns.class"));
            out.write(fns);
        }
    }
}
