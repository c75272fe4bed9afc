package com.ibm.damia.extservice.systemt;

import com.ibm.damia.DamiaException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the annotators installed in the annotators work area and runs them with the
 * text-analytics engine, which is loaded by class name. Each annotator is kept in the work area
 * as the file NAME.rules holding its rules.
 */
public class AnnotatorManager {

	private static final Log log = LogFactory.getLog(AnnotatorManager.class);

	private static final String ENGINE_CLASS = "standin.annotator.RuleAnnotatorEngine";
	private static final String RULES_EXT = ".rules";

	// Process-wide settings, read again on every call so that a change applies to every work unit
	private static AnnotatorDataSource dataSource = null;
	private static boolean enabled = false;
	private static AnnotatorManager instance = null;

	private final Object engine;
	private final Method check;
	private final Method annotate;

	private AnnotatorManager(Class<?> engineClass) throws ReflectiveOperationException {
		engine = engineClass.getConstructor().newInstance();
		check = engineClass.getMethod("check", String.class, String.class);
		annotate = engineClass.getMethod("annotate", String.class, String.class, String.class);
	}

	/**
	 * Gets the single manager, loading the engine on the first call.
	 * 
	 * @throws DamiaException
	 *             no data source is set, annotation is disabled, or the engine classes are missing
	 */
	public static synchronized AnnotatorManager getInstance() throws DamiaException {
		getWorkArea();
		if (instance == null) {
			try {
				instance = new AnnotatorManager(Class.forName(ENGINE_CLASS));
			} catch (ReflectiveOperationException e) {
				throw new DamiaException("CDHEN4570E.annotate.systemt_classes_notfound", e);
			}
		}
		return instance;
	}

	/**
	 * Sets the annotators work area for the whole process.
	 * 
	 * @param ds
	 *            the annotator data source
	 * @param isEnabled
	 *            whether annotation is enabled
	 */
	public static synchronized void setAnnotatorDataSource(AnnotatorDataSource ds, boolean isEnabled) {
		dataSource = ds;
		enabled = isEnabled;
	}

	private static synchronized File getWorkArea() throws DamiaException {
		if (dataSource == null)
			throw new DamiaException("CDHEN4540E.annotate.annotators_nodatasource");
		if (!enabled)
			throw new DamiaException("CDHEN4560E.annotate.disabled");
		return dataSource.getWorkArea();
	}

	/**
	 * @return the sorted names of the annotators in the work area
	 */
	public String[] getAnnotatorsNames() throws DamiaException {
		File dir = getWorkArea();
		String[] files = dir.list();
		if (files == null)
			throw new DamiaException("CDHEN4550E.annotate.annotatorsinfo_readfail", new String[] { dir.getPath() });
		List<String> names = new ArrayList<String>();
		for (String f : files) {
			if (f.endsWith(RULES_EXT))
				names.add(f.substring(0, f.length() - RULES_EXT.length()));
		}
		Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Adds annotators to the work area. Each file entry of the ZIP holds the rules of one
	 * annotator, named by the entry's file name without its folders and extension. The engine
	 * checks them all before any is stored; an installed annotator of the same name is replaced.
	 * 
	 * @param zipData
	 *            ZIP file with annotators
	 * @param clientId
	 *            optional client ID, not used
	 * @param authToken
	 *            optional client authentication token, not used
	 */
	public void addAnnotators(byte[] zipData, String clientId, String authToken) throws DamiaException {
		File dir = getWorkArea();
		Map<String, byte[]> annotators = new LinkedHashMap<String, byte[]>();
		try {
			ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipData));
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				if (e.isDirectory())
					continue;
				byte[] rules = zin.readAllBytes();
				call(check, e.getName(), new String(rules, StandardCharsets.UTF_8));
				String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
				annotators.put(name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')), rules);
			}
			if (annotators.isEmpty())
				throw new ZipException("no annotator in the ZIP data");
			for (Map.Entry<String, byte[]> a : annotators.entrySet()) {
				Files.write(new File(dir, a.getKey() + RULES_EXT).toPath(), a.getValue());
				log.debug("annotator added: " + a.getKey());
			}
		} catch (Exception e) {
			throw new DamiaException("CDHEN4510E.annotate.annotators_addfail", e);
		}
	}

	/**
	 * Runs the named annotator over the text.
	 * 
	 * @return one {String type, Integer begin, Integer end} for each annotation found
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> annotate(String annotatorName, String text) throws DamiaException {
		File rulesFile = new File(getWorkArea(), annotatorName + RULES_EXT);
		if (!rulesFile.isFile())
			throw new DamiaException("CDHEN4500E.annotate.annotator_not_found", new String[] { annotatorName });
		try {
			String rules = new String(Files.readAllBytes(rulesFile.toPath()), StandardCharsets.UTF_8);
			return (List<Object[]>) call(annotate, annotatorName, rules, text);
		} catch (IOException e) {
			throw new DamiaException("CDHEN4550E.annotate.annotatorsinfo_readfail", rulesFile.getPath(), e);
		} catch (Exception e) {
			throw new DamiaException("CDHEN4520E.annotate.annotate_error", e);
		}
	}

	// Calls the engine, passing on what the engine itself throws
	private Object call(Method m, Object... args) throws Exception {
		try {
			return m.invoke(engine, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
