package com.ibm.damia.udf;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;

/**
 * 
 * Interface that a Udf gets at run time to interact with TDW.
 * TDW implements this class.
 *
 */
public interface UdfContext {

	/**
	 * Three levels. UdfContextImpl maps each one to the commons-logging level of the same name and
	 * logs nothing for any other value, including null.
	 */
	static public enum LogLevel {DEBUG, INFO, ERROR};
	
	/**
	 * Returns an URLConnection for the given URL.
	 * @param url
	 * @return
	 * @throws IOException
	 */
	URLConnection getURLConnection(String url) throws IOException;
	
	/**
	 * Gets the parameter serialized by the Studio runner.
	 * The "pname" must be serializable
	 * @param pname Parameter name
	 * @return the stringified parameter value
	 */
	String getParameter(String pname);
	
	/**
	 * Log message
	 * @param msg
	 * @param t
	 * @param logLevel
	 */
	void log(String msg, Throwable t, LogLevel logLevel);

	/**
	 * Log message
	 * @param msg
	 * @param logLevel
	 */
	void log(String msg, LogLevel logLevel);
	
	/**
	 * Get end user's local
	 * @return real local where end user locates
	 */
	Locale getClientLocale();
}
