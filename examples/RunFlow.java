import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.CompileError;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.MFlow;
import com.ibm.damia.udf.UdfDataSource;
import com.ibm.damia.udf.UdfDefinition;
import com.ibm.damia.udf.UdfPackageDefinition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the host server: compiles a flow file, hands in the name=value arguments as the values of
 * its inputs, runs the work unit in a thread and prints the result, or the fatal error, or the
 * message of each compile error.
 *
 *   java -cp "target/classes:target/dependency/*" examples/RunFlow.java FLOW.xml [name=value ...]
 *
 * -Dop=ALIAS previews the operator ALIAS instead (-Dseq=$a#$b: only these sequences,
 * -Dfeed=true: in feed format). -Dudf.dir=DIR hands in the UDF packages, one subdirectory of DIR
 * each (-Dudf.admin=ACTION:PKG,... runs admin actions, -Dudf.list=true lists the functions);
 * -Dannotators.dir=DIR the annotators' work area.
 */
public class RunFlow
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> nvps = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            nvps.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Map<String, String> outopts = null;
        if (System.getProperty("op") != null) {
            outopts = new HashMap<String, String>();
            outopts.put(FlowGraph.COMPILE_OPTION_OP, System.getProperty("op"));
            if (System.getProperty("seq") != null)
                outopts.put(FlowGraph.COMPILE_OPTION_SEQ, System.getProperty("seq"));
        }

        MashupWorkUnit wu;
        try {
            wu = MFlow.parseMFlow(Files.readString(Path.of(args[0])), outopts, null).getRuntimeInstance();
        } catch (DamiaException e) {
            System.out.println(e.getMessage());
            if (e.getCompileErrors() != null)
                for (CompileError ce : e.getCompileErrors())
                    System.out.println("  " + ce.getMessage());
            System.exit(1);
            return;
        }

        String udfDir = System.getProperty("udf.dir");
        if (udfDir != null)
            wu.setUdfDataStore(new UdfDataSource() {
                public File getPackagLocation(String name) {
                    return new File(udfDir, name);
                }
                public String[] getPackageNames() {
                    return new File(udfDir).list((dir, name) -> new File(dir, name).isDirectory());
                }
            });
        // -Dudf.admin=add:PKG,StartReplace:PKG,... runs those actions in turn; -Dudf.list=true lists the functions.
        try {
            for (String a : System.getProperty("udf.admin", "").split(","))
                if (!a.isEmpty())
                    wu.perfomUdfPkgAdminAction(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
            if (Boolean.getBoolean("udf.list"))
                for (UdfPackageDefinition d : wu.getUdfPkgDefinitions())
                    for (UdfDefinition u : d.getUdfDefinitions())
                        System.out.println("udf: " + d.getPackageId() + " " + u.getUdfId());
        } catch (DamiaException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        String annotatorsDir = System.getProperty("annotators.dir");
        if (annotatorsDir != null)
            wu.setAnnotatorDataSource(() -> new File(annotatorsDir), true);
        wu.setPreviewFeedFormat(Boolean.getBoolean("feed"));
        try {
            wu.setInvocationNVPs(nvps);
        } catch (DamiaException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }

        Thread t = new Thread(wu);
        t.start();
        t.join();
        if (wu.hasFatalError()) {
            Throwable e = wu.getFatalError();
            System.out.println(e instanceof DamiaException ? e.getMessage() : e.toString());
            System.exit(1);
        }
        if (wu.hasNonFatalError())
            for (DamiaException e : wu.getNonFatalErrors())
                System.out.println("warning: " + e.getMessage());
        System.out.println(wu.getXMLOutput(50));
    }
}
