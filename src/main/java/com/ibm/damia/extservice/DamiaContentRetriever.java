/*
 * Fetches the bytes behind a data source's URL, with a cache in front of it. getContent reads the
 * source's URL, cache lifetime and optional HTTP settings from the source properties, and returns
 * cached bytes when the cache still holds them. Otherwise it opens the connection and, for HTTP
 * sources with settings, applies headers, the method and a POST/PUT body. It then checks the
 * status code, reads the whole response, turns JSON responses into XML and stores the result under
 * the same cache key that release later clears.
 */
package com.ibm.damia.extservice;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.util.Cache;
import com.ibm.damia.util.CacheManager;
import com.ibm.damia.util.JsonUtils;
import com.ibm.damia.util.Messages;
import com.ibm.damia.util.SourceHTTPInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default content retriever. Opens a URL connection, reads the content and
 * returns the bytes.
 */
public class DamiaContentRetriever extends BaseContentRetriever {

	/**
	 * Read-buffer size used when the server sends no positive Content-Length.
	 */
	private static final int kBUFSIZE = 4096;

	static String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static final Log log = LogFactory.getLog(DamiaContentRetriever.class);

	private static final String RETRIEVER_NAME = "Damia Content Retriever";
	private static final String HTTPPOST = "POST";
	private static final String HTTPPUT = "PUT";
	private static final String HTTPGET = "GET";

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String FORM_URLENCODED_TYPE = "application/x-www-form-urlencoded";
	/**
	 * Header values are passed to MimeUtility.encodeText with this charset and the "B" (base64)
	 * encoding, so pure ASCII values go out unchanged and any other value becomes an RFC 2047
	 * encoded word.
	 */
	private static final String HTTP_HEADER_ENCODING = "ISO-8859-1";
	private static final String B_ENCODING = "B";
	
	/**
	 * Get name of this retriever
	 * 
	 * @return name of the retriever
	 */
	@Override
	public String getName() {
		return DamiaContentRetriever.RETRIEVER_NAME;
	}

	/**
	 * @param srcKey
	 *            data source key:
	 * @return byte string of the data source content
	 * @throws DamiaExternalServiceException
	 *             thrown if DamiaContentRetriever encounters errors in the
	 *             process of content retrieval.
	 */
	@Override
	public byte[] getContent(String srcKey) throws DamiaExternalServiceException {
		String lifetimeProp = this.getContentProperty(srcKey,
				"SOURCE-CACHE-LIFETIME");
		SourceHTTPInfo httpInfo = (SourceHTTPInfo) this.getContentObject(
				srcKey, "SOURCE-HTTP-INFO");

		// Parsed as a decimal integer and passed both to the cache lookup and to the final store,
		// which only happens when the lifetime is above zero.
		int lifetime = Integer.valueOf(lifetimeProp);
		String sUrl = this.getContentProperty(srcKey,
				"SOURCE-URL");
		if (log.isDebugEnabled()) {
			log.debug("Enter sUrl='" + sUrl + "'");
		}

		String mimeType = null;
		InputStream is = null;
		OutputStream os = null;
		URLConnection conn = null;
		byte[] baContent = null;
		Cache objCache = new CacheManager();
		// With HTTP settings the key comes from httpInfo, so one URL fetched with different
		// settings can be cached separately; release must build the same key to clear it.
		String cacheKey = (httpInfo != null)?httpInfo.getCacheKey(sUrl):sUrl;
		// look for content in the cache first
		if (objCache != null
				&& (baContent = objCache.getCache(cacheKey, lifetime)) != null) {
			// A cache hit returns at once, so no connection is opened and the JSON conversion
			// below is not repeated; cached bytes are stored after that conversion.
			return baContent;
		}
		// Decides whether the error handlers report the HTTP method as well as the URL.
		boolean isHttpConn = false;
		String httpMethod = HTTPGET;
		try {
			URL url = new URL(sUrl);
			// TODO check if need to disable following redirects
			conn = url.openConnection();
			/*
			 * Use the "agent" token if set, otherwise fall back to a default.
			 */
			String agent = this.getContentProperty(ExecutionContext.USER_AGENT);
			// Falls back to a fixed default agent when the execution supplies none;
			// getURLConnection repeats the same rule.
			if (agent == null) {
				agent = "MashupHub/1.0";
			}

			// User agent will be set in all cases
			conn.setRequestProperty("User-agent", agent);

			HttpURLConnection httpConn = null;
			// The prefix test matches both http and https, so both take the HTTP branch.
			if (url.getProtocol().startsWith("http")) {
				isHttpConn = true;
				// Without HTTP settings the request stays a plain GET with only the user agent
				// set.
				if (httpInfo != null) {
					httpConn = (HttpURLConnection) conn;
					HashMap<String, List<String>> httpHeaders = httpInfo
							.getHttpHeaders();
					// A non-null variable list switches header values, form fields and post data
					// to their substituted forms.
					boolean variables = (httpInfo.getHttpInfoVarList()!= null);
					httpMethod = httpInfo.getHttpMethod();
					List<String> headerValues = null;
					if (httpHeaders != null) {
						Set<String> headerNames = httpHeaders.keySet();
						if (variables) {
							for (final String headerName : headerNames) {
								headerValues = httpHeaders.get(headerName);
								for (String headerValue : headerValues) {
									httpConn
											.addRequestProperty(
													headerName,
													MimeUtility
															.encodeText(
																	httpInfo
																			.getHeaderValueAfterSubstitution(headerValue),
																	HTTP_HEADER_ENCODING,
																	B_ENCODING));
								}
							}
						} else {
							for (final String headerName : headerNames) {
								headerValues = httpHeaders.get(headerName);
								for (String headerValue : headerValues) {
									httpConn.addRequestProperty(headerName,
											MimeUtility.encodeText(headerValue,
													HTTP_HEADER_ENCODING,
													B_ENCODING));
								}
							}
						}
					}
					// The method must be set before connect or getOutputStream, because request
					// settings cannot change once the connection is open.
					httpConn.setRequestMethod(httpMethod);

					// Only POST and PUT get a body; any other method sends only headers.
					if (HTTPPOST.equals(httpMethod)
							|| HTTPPUT.equals(httpMethod)) {
						// write postContent into httpConn
						String postContentType = httpInfo.getPostContentType();
						HashMap<String, List<String>> formParams = httpInfo
								.getFormParams();
						String contentData = null;
						// A content type that starts with the form type, for example
						// "application/x-www-form-urlencoded; charset=UTF-8", builds the body from
						// the form parameters; any other type uses the post data.
						if (postContentType != null
								&& postContentType
										.startsWith(FORM_URLENCODED_TYPE)) {
							if (formParams != null) {
								Set<String> formNames = formParams.keySet();
								// Pairs are joined with "&" and no leading separator, so two
								// fields give "first&second", each part as the httpInfo method
								// returns it.
								StringBuilder content = new StringBuilder("");
								if (variables) {
									boolean firstEntry = true;
									for (final String formName : formNames) {
										if (!firstEntry) {
											content.append("&");
										} else {
											firstEntry = false;
										}
										content.append(httpInfo
												.getFormNameValueAfterSubstitution(formName));
									}
								} else {
									boolean firstEntry = true;
									for (final String formName : formNames) {
										if (!firstEntry) {
											content.append("&");
										} else {
											firstEntry = false;
										}
										content.append(httpInfo
												.getFormNameValue(formName));
									}
								}
								// An empty builder leaves contentData null, which later sends
								// Content-Length 0 and no body.
								if (content.length() > 0) {
									contentData = content.toString();
								}
							}
						} else {
							if (!variables) {
								// in case there is a generic post data
								contentData = httpInfo.getPostData();
							} else {

								// With variables, the post data is treated as a variable name; if
								// the value map holds it, that value is sent, otherwise the text
								// itself is sent.
								String var = httpInfo.getPostData();
								if (variables) {
									if (httpInfo.getHttpInfoVarValuesMap()
											.containsKey(var)) {
										contentData = httpInfo
												.getHttpInfoVarValuesMap().get(
														var);
									} else {
										contentData = var;
									}

								}
							}

						}
						if (contentData != null && contentData.length() > 0) {
							httpConn.setRequestProperty(CONTENT_TYPE,
									postContentType);
							// TODO check charset to this encoding
							byte[] contentArray = contentData
									.getBytes(httpInfo.getCharset());
							httpConn.setRequestProperty(CONTENT_LENGTH, ""
									+ contentArray.length);
							httpConn.setDoOutput(true);
							os = httpConn.getOutputStream();
							os.write(contentArray);
							os.flush();
							os.close();
							// Clearing the reference keeps the finally block from closing the
							// stream a second time.
							os = null;
						} else {
							httpConn.setRequestProperty(CONTENT_LENGTH, "0");
						}
					}
				}
			}

			// For HTTP this sends the request, including any body already written.
			conn.connect();
			// content length that server thinks it is sending
			int len = conn.getContentLength();
			mimeType = conn.getContentType();
			int respCode = -1;
			// Only HTTP connections have a status code; other protocols keep respCode at -1 and go
			// straight to reading.
			if (conn instanceof HttpURLConnection) {
				isHttpConn = true;
				httpConn = (HttpURLConnection) conn;
				respCode = httpConn.getResponseCode();
				if (log.isDebugEnabled()) {
					log.debug("HTTP Response code" + respCode
							+ " for sUrl='" + sUrl + "'" + " Response Message="
							+ httpConn.getResponseMessage());
				}
				// 405 is reported as a bad method, while 401 and 407 are reported as authorization
				// failures.
				if (respCode == HttpURLConnection.HTTP_BAD_METHOD) {
					String msg = Messages.getString(
							"CDHEN1533E.web.badHttpMethod", httpMethod, sUrl);
					throw new DamiaExternalServiceException(
							"CDHEN1533E.web.badHttpMethod", msg, false);
				} else if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED
						|| respCode == HttpURLConnection.HTTP_PROXY_AUTH) {
					String msg = Messages.getString(
							"CDHEN0603E.web.unauthorize", sUrl,
							httpMethod);
					throw new DamiaExternalServiceException(
							"CDHEN0603E.web.unauthorize", msg, true);
				}
			}
			// A 204 response has no body, so no stream is opened and baContent stays null.
			if (respCode != HttpURLConnection.HTTP_NO_CONTENT) {
				is = conn.getInputStream();
			}
			// For example, a Content-Length of 10000 gives a 10000-byte buffer, while -1 (unknown)
			// gives 4096.
			int size = (len > 0) ? len : kBUFSIZE;

			// For codes of 400 and above, HttpURLConnection's getInputStream has usually already
			// thrown an IOException, so this branch mostly catches 3xx and other 2xx codes.
			if (conn instanceof HttpURLConnection && 
					((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK &&
					((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_ACCEPTED &&
					((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_CREATED ) {
				// Any other answer but 204 (no content), such as a redirect not followed, is a failed read
				if (respCode != HttpURLConnection.HTTP_NO_CONTENT) {
					String msg = Messages.getString("CDHEN1531E.web.ioerror.http", sUrl,
							respCode + " " + httpConn.getResponseMessage(), httpMethod);
					throw new DamiaExternalServiceException("CDHEN1531E.web.ioerror.http", msg, false);
				}
			} else {
			
				// The buffer is reused for each read, and the collected bytes then replace it, so
				// the result is exactly as long as the data received.
				baContent = new byte[size];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int rc = 0;
				// The loop ends when read returns -1 at end of stream, whatever the server
				// announced as its length.
				while ((rc = is.read(baContent, 0, size)) > 0) {
					baos.write(baContent, 0, rc);
				}
				baContent = baos.toByteArray();
			
			}
		} catch (UnsupportedEncodingException e) {
			// This can come from getBytes with the configured charset or from header encoding.
			// With HTTP settings it is reported as an unsupported charset.
			if (httpInfo != null) {
				String msg = Messages.getString(
						"CDHEN1532E.web.unsupported.charset", httpInfo
								.getCharset(), httpMethod, sUrl);
				throw new DamiaExternalServiceException(
						"CDHEN1532E.web.unsupported.charset", msg, true);
			} else {
				String msg = e.getLocalizedMessage();
				if (msg == null) {
					msg = Messages.getString("CDHEN0003E.generic.noDetails");
				}
				throw new DamiaExternalServiceException(msg, true);
			}
		} catch (MalformedURLException e) {
			// Each handler picks an HTTP-specific message, which includes the method, when the
			// protocol was http or https.
			if (isHttpConn) {
				throw new DamiaExternalServiceException(
						"CDHEN1511E.web.noprotocol.http", e, sUrl, httpMethod);
			} else {
				throw new DamiaExternalServiceException(
						"CDHEN1510E.web.noprotocol", e, sUrl);
			}
		} catch (UnknownHostException e) {
			if (isHttpConn) {
				throw new DamiaExternalServiceException(
						"CDHEN1521E.web.unkhost.http", e, sUrl, httpMethod);
			} else {
				throw new DamiaExternalServiceException(
						"CDHEN1520E.web.unkhost", e, sUrl);
			}
		} catch (SSLHandshakeException e) {
			if (isHttpConn) {
				throw new DamiaExternalServiceException(
						"CDHEN1541E.web.sslhandshake.http", e, sUrl, e
								.getMessage(), httpMethod);
			} else {
				throw new DamiaExternalServiceException(
						"CDHEN1540E.web.sslhandshake", e, sUrl, e.getMessage());
			}
		} catch (IOException e) {
			// The more specific IOException subclasses are caught first, so only the remaining I/O
			// failures reach this general handler.
			e.printStackTrace();
			if (isHttpConn) {
				throw new DamiaExternalServiceException(
						"CDHEN1531E.web.ioerror.http", e, sUrl, e.getMessage(),
						httpMethod);
			} else {
				throw new DamiaExternalServiceException(
						"CDHEN1530E.web.ioerror", e, sUrl, e.getMessage());
			}
		} catch (DamiaExternalServiceException e) {
			// Rethrown as is, so the catch-all below does not wrap the status-code errors raised
			// above.
			throw e;
		} catch (Exception e) {
			throw new DamiaExternalServiceException(e.getLocalizedMessage());
		} finally {
			// Streams are closed and the HTTP connection disconnected on every path; close
			// failures are ignored so they do not replace the result or the original exception.
			try {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
				if (conn != null && conn instanceof HttpURLConnection) {
					HttpURLConnection httpConn = (HttpURLConnection) conn;
					httpConn.disconnect();
				}

			} catch (IOException ex) {
			}
		}
		if (baContent != null) {
			// Content with no type, or with a type that does not mention xml, rss or atom, is
			// examined for JSON. For example, a JSON body sent as "text/plain" is relabelled
			// "application/json".
			if ((mimeType == null)
					|| (!mimeType.contains("xml") && !mimeType.contains("rss") && !mimeType
							.contains("atom"))) {
				try {
					if (JsonUtils.isJsonFeed(mimeType, baContent)) {
						mimeType = "application/json";
					}
				} catch (Exception e) {
					throw new DamiaExternalServiceException(e
							.getLocalizedMessage());
				}
			}
			// Any type that contains "json" is converted to XML, so the cache and the caller
			// receive XML bytes.
			if (mimeType != null && mimeType.contains("json")) {
				try {
					baContent = JsonUtils.JsonToXml(baContent);
				} catch (DamiaException e) {
					throw new DamiaExternalServiceException(e
							.getLocalizedMessage(), true); /* fatal */
				}
			}
		}
		// Null content, for example from a 204 response, is never cached.
		if ((lifetime > 0) && (objCache != null) && (baContent != null)) {
			// Store the content in cache
			objCache.setCache(cacheKey, baContent, lifetime);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exit " + (baContent == null?"null returned":"bytes=" + baContent.length));
		}
		return baContent;
	}

	@Override
	public void release(String srcKey) {
		// Rebuilds the key the same way getContent does, so it clears the entry stored for this
		// source.
		String url = this
				.getContentProperty(srcKey, "SOURCE-URL");
		SourceHTTPInfo httpInfo = (SourceHTTPInfo) this.getContentObject(
				srcKey, "SOURCE-HTTP-INFO");
		Cache objCache = new CacheManager();
		if (objCache != null) {
			// the key getContent stored the content under
			objCache.cleanCache((httpInfo != null)?httpInfo.getCacheKey(url):url);
		}
	}

	@Override
	public URLConnection getURLConnection(String sUrl) throws IOException {
		// Returns an unconnected connection with only the user agent set, without the cache,
		// headers, method or body that getContent applies.
		URL url = new URL(sUrl);
		URLConnection conn = url.openConnection();
		// TODO check if need to disable following redirects
		/*
		 * Use the "agent" token if set, otherwise fall back to a default.
		 */
		String agent = this.getContentProperty(ExecutionContext.USER_AGENT);
		if (agent == null) {
			agent = "MashupHub/1.0";
		}

		// User agent will be set in all cases
		conn.setRequestProperty("User-agent", agent);

		return conn;
	}
}
