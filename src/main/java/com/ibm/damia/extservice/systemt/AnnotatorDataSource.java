package com.ibm.damia.extservice.systemt;

import java.io.File;

/**
 * Interface to provide the annotators' work area, handed in by the caller through
 * MashupWorkUnit.setAnnotatorDataSource.
 */
public interface AnnotatorDataSource {
	/**
	 * returns the annotators work area
	 * @return
	 *  the directory holding the installed annotators
	 */
	public File getWorkArea();
}
