/*
 * Administers function packages through a work unit and the manager singleton: adding, listing and
 * reading definitions, and deleting. It also replaces a jar while another thread waits for it,
 * loads a class from a jar URL with an encoded space, and checks the keys of failed actions. greet
 * borrows an instance from the package descriptor and releases it, in the way a function call
 * does. task and daemon run calls on background threads, so a blocked call fails through a
 * timeout. Each test writes its own package name to the shared source.
 */
package com.ibm.damia.udf;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.runtime.MashupWorkUnitImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Package administration through the work unit: add, list, read, replace, delete, and its errors. */
class UdfPackageTest {
    private static MashupWorkUnit wu;

    @BeforeAll
    static void setUp() throws Exception {
        wu = new MashupWorkUnitImpl();
        wu.setUdfDataStore(UdfTestPackages.SOURCE);
        // the manager reads every package of the source on first use: do that before writing any
        wu.getUdfPkgDefinitions();
    }

    @Test
    void addListAndReadDefinitions() throws Exception {
        UdfTestPackages.writePackage("listpkg", UdfTestPackages.udfXml("list-id"), "v1");
        wu.perfomUdfPkgAdminAction("add", "listpkg");

        // The list shows the package by its file name, and reading it by that name gives the
        // descriptor's id "list-id".
        assertTrue(Arrays.stream(wu.getUdfPkgDefinitions()).anyMatch(d -> d.getPackageFileName().equals("listpkg")));
        UdfPackageDefinition def = wu.getUdfPkgDefinition("listpkg");
        assertEquals("list-id", def.getPackageId());
        UdfDefinition greet = Arrays.stream(def.getUdfDefinitions()).filter(u -> u.getUdfId().equals("greet")).findFirst().get();
        assertEquals("Greets", greet.getDescription());
        // greet's second parameter is declared int, and sum is marked as taking variable
        // arguments.
        assertEquals("int", greet.getInputParameters()[1].getDataType());
        assertTrue(Arrays.stream(def.getUdfDefinitions()).anyMatch(u -> u.getUdfId().equals("sum") && u.isVarArgFn()));
        // created from disk with schema validation, not registered
        assertEquals(3, wu.createUdfPkgDefinition("listpkg").getUdfDefinitions().length);
    }

    @Test
    void endReplaceWithNewJarWhileALookupWaits() throws Throwable {
        UdfTestPackages.writePackage("reppkg", UdfTestPackages.udfXml("rep-id"), "v1");
        wu.perfomUdfPkgAdminAction("add", "reppkg");
        // v1 is the version written for the jar.
        assertEquals("Hello Bob x2 v1", greet("rep-id"));

        // After StartReplace, the lookup on the other thread blocks. The test polls every 10 ms
        // until that thread is WAITING, so EndReplace runs while a lookup is parked.
        wu.perfomUdfPkgAdminAction("StartReplace", "reppkg");
        FutureTask<Object> lookup = task(() -> greet("rep-id"));
        Thread t = daemon(lookup);
        while (t.getState() != Thread.State.WAITING) Thread.sleep(10);
        UdfTestPackages.writeJar(new File(UdfTestPackages.ROOT, "reppkg/lib/fns.jar"), "v2");
        // EndReplace runs on its own thread, so if it blocks against the waiting lookup, the
        // 10-second get fails instead of the test hanging.
        FutureTask<Object> end = task(() -> { wu.perfomUdfPkgAdminAction("EndReplace", "reppkg"); return "ended"; });
        daemon(end);
        assertEquals("ended", end.get(10, TimeUnit.SECONDS));
        // The lookup that waited resumes only after EndReplace and sees the new jar, v2.
        assertEquals("Hello Bob x2 v2", lookup.get(10, TimeUnit.SECONDS));
    }

    @Test
    void loaderReadsJarGivenByEncodedURL() throws Exception {
        // toURI().toURL() percent-encodes the space of the directory name
        File jar = new File(Files.createTempDirectory("udf jars").toFile(), "fns.jar");
        UdfTestPackages.writeJar(jar, "v1");
        // The test's class loader is the parent, and try-with-resources closes the loader and its
        // jar.
        try (UdfClassLoader loader = new UdfClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())) {
            assertEquals("demo.Fns", loader.loadClass("demo.Fns").getName());
        }
    }

    @Test
    void deletedPackageIsGone() throws Exception {
        UdfTestPackages.writePackage("delpkg", UdfTestPackages.udfXml("del-id"), "v1");
        wu.perfomUdfPkgAdminAction("add", "delpkg");
        // After delete, the manager has no descriptor in use for the id, and reading by file name
        // fails with package_not_exist.
        wu.perfomUdfPkgAdminAction("delete", "delpkg");
        assertNull(UdfManagerImpl.getUdfManager().getUdfPackageDescriptorInUse("del-id"));
        assertEquals("CDHEN4106E.udf.package_not_exist", key(() -> wu.getUdfPkgDefinition("delpkg")));
    }

    @Test
    void adminErrors() throws Exception {
        // The lambdas return null only to fit Callable. An unknown action name gives
        // unknown_admin_action even though the package is also missing.
        assertEquals("CDHEN4106E.udf.package_not_exist", key(() -> { wu.perfomUdfPkgAdminAction("delete", "nopkg"); return null; }));
        assertEquals("CDHEN4108E.udf.unknown_admin_action", key(() -> { wu.perfomUdfPkgAdminAction("update", "nopkg"); return null; }));

        // The descriptor lacks required content, so schema validation fails. The message wraps the
        // parser's own 1640 text.
        UdfTestPackages.writePackage("invalidpkg", "<udf-package id=\"inv\"><udf id=\"x\"><udf-name>X</udf-name></udf></udf-package>", "v1");
        // the package name is {0} of the message, the parser's own message {1}
        String msg = assertThrows(DamiaException.class, () -> wu.createUdfPkgDefinition("invalidpkg")).getMessage();
        assertTrue(msg.startsWith("CDHEN4112E: The descriptor of the user-defined function package invalidpkg could not be parsed: "
                                  + "CDHEN1640E: The XML is not valid: cvc-"), msg);

        // The descriptor's "sum" text becomes "nosuch", so adding the package fails when it looks
        // up the method.
        UdfTestPackages.writePackage("nomethodpkg", UdfTestPackages.udfXml("nom").replace(">sum<", ">nosuch<"), "v1");
        assertEquals("CDHEN4110E.udf.get_method_error", key(() -> { wu.perfomUdfPkgAdminAction("add", "nomethodpkg"); return null; }));
    }

    /** Calls greet("Bob", 2) the way UserDefinedFunction does. */
    private static String greet(String pkgId) throws Throwable {
        UdfPackageDescriptor pd = UdfManagerImpl.getUdfManager().getUdfPackageDescriptorInUse(pkgId);
        Method m = pd.getMethod("greet");
        // The instance is borrowed from the descriptor and released in finally even if invoke
        // throws. A held instance would keep StartReplace waiting.
        Object inst = pd.getInstance(m, "greet", null);
        try {
            return (String) m.invoke(inst, "Bob", 2);
        } finally {
            pd.releaseInstance(inst);
        }
    }

    /**
     * Allows Throwable, which greet declares.
     */
    private interface Call { Object call() throws Throwable; }

    private static FutureTask<Object> task(Call c) {
        // Callable may throw only Exception, so each Throwable is wrapped. FutureTask.get then
        // reports it as an ExecutionException.
        return new FutureTask<>(() -> {
            try {
                return c.call();
            } catch (Throwable e) {
                throw new Exception(e);
            }
        });
    }

    /** A daemon thread, so a deadlock fails the test instead of hanging the JVM. */
    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static String key(Callable<?> c) {
        // Returns the message key of the required exception.
        return assertThrows(DamiaException.class, c::call).getMsgKey();
    }
}
