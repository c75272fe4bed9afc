/*
 * Adapts an ExecutionContext to the UdfContext that UDFs receive. URL connections come from the
 * context's content retriever, and the locale comes from the context. Messages go to a
 * commons-logging log, and parameters are looked up in a map supplied through
 * setContextParameters.
 */
package com.ibm.damia.udf;

import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.runtime.ExecutionContext;

import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UdfContextImpl implements UdfContext {

	private static final Log log = LogFactory.getLog(UdfContext.class);
	private ExecutionContext context;
	private HashMap<String, String> contextParams;
	
	public UdfContextImpl(ExecutionContext context) {
		this.context = context;
	}
	
	public URLConnection getURLConnection(String url) throws IOException {
		ContentRetriever cr = context.getContentRetriever();
		return cr.getURLConnection(url);
	}

	@Override
	public String getParameter(String pname) {
		// Until setContextParameters supplies a map, every name gives null; a name missing from
		// the map gives null as well.
		if (contextParams != null) {
			return contextParams.get(pname);
		} 
		return null;
	}

	@Override
	public void log(String msg, Throwable t, LogLevel logLevel) {
		// A null level matches no branch, so nothing is logged.
		if (logLevel == LogLevel.DEBUG) {
			log.debug(msg, t);
		} else if (logLevel == LogLevel.ERROR) {
			log.error(msg, t);
		} else if (logLevel == LogLevel.INFO) {
			log.info(msg, t);
		}
	}

	@Override
	public void log(String msg, LogLevel logLevel) {
		if (logLevel == LogLevel.DEBUG) {
			log.debug(msg);
		} else if (logLevel == LogLevel.ERROR) {
			log.error(msg);
		} else if (logLevel == LogLevel.INFO) {
			log.info(msg);
		}
	}

	public Locale getClientLocale() {		
		return this.context.getClientLocale();	
	}
	
	/**
	 * The map itself is kept, so later changes to it show up in getParameter.
	 */
	void setContextParameters(HashMap<String, String> contextParams) {
		this.contextParams = contextParams;
	}
}
