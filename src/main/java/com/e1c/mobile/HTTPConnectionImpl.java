/*
 * Runs one HTTP request through Apache HttpClient and passes its status, response headers and body
 * to native code through the handle in mControl. In auto-update mode it instead polls a URL once a
 * second on a low-priority thread and passes the modifyTime attribute of the first "run" element
 * in the returned XML to NativeCheckDate. Callers build the request with the constructor, add
 * headers and a body, then call sendRequest, and createRequest is reused for redirects, carrying
 * the old headers over. Every sendRequest builds its own client and shuts it down in its finally
 * block, which is also how stopAutoUpdate cuts off a pending poll.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@SuppressWarnings("deprecation")
class HTTPConnectionImpl implements Runnable {
	/**
	 * Both defaults are 1000 * 5 * 60 = 300000 ms, five minutes, and sendRequest uses them only
	 * when mTimeout is zero or negative.
	 */
	public static final int       SO_TIMEOUT       = (1000 * 5 * 60);
	public static final int       TIMEOUT          = (1000 * 5 * 60);
	/**
	 * Caps manual redirects in sendRequest: on the fifth, the redirect response itself is
	 * reported.
	 */
	public static final int       MAX_REDIRECTS_NUM = 5;

	/**
	 * Shared by all instances, and sendRequest holds its lock while copying a body, so concurrent
	 * connections copy one at a time.
	 */
	static byte[]	       sBuffer = new byte[10000];

	DefaultHttpClient	   mClient;
	HttpUriRequest         mRequest;
	String                 mMethod;
	String                 mContentType = "text/plain";
	/**
	 * Handle passed to every native callback; stopAutoUpdate sets it to 0.
	 */
	long			       mControl;
	boolean                mAutoUpdate;
	/**
	 * Volatile because stopAutoUpdate clears it from another thread while run and getDate read it.
	 */
	volatile boolean       mUpdating;
	/**
	 * Set by createRequest for GET, POST and PUT; when false, HttpClient redirecting is switched
	 * off and sendRequest follows 301 and 302 itself.
	 */
	boolean                mEnableAutoRedirect;
	int					   mTimeout;

	public HTTPConnectionImpl(long aControl, String aURL, String aMethod) {
		mControl    = aControl;
		mMethod     = aMethod;
		createRequest(aURL);
	}

	public static HTTPConnectionImpl create(long aControl, String aURL, String aMethod) {
		return new HTTPConnectionImpl(aControl, aURL, aMethod);
	}

	/**
	 * In auto-update mode an error reaches native code as an empty date; otherwise the best text
	 * available (localized message, then message, then toString) is logged and sent to
	 * NativeError.
	 */
	void onError(Exception e) {
		if (mAutoUpdate) {
			// A request cut off by stopAutoUpdate reports nothing.
			if (mUpdating)
				NativeCheckDate(mControl, "");
		} else {
			String msg = e.getLocalizedMessage();
			if (msg == null)
				msg = e.getMessage();
			if (msg == null)
				msg = e.toString();
			Utils.error(this + ".onError( " + msg + " )");
			onError(msg);
		}
	}

	/**
	 * Method names match case-sensitively, and a name not listed leaves mRequest null.
	 */
	void createRequest(String aURL) {
		try {
			Header[] headers = null;
			// On a redirect the previous request's headers are kept for the new one, and the old
			// request is aborted before it is replaced.
			if (mRequest != null) {
				headers  = mRequest.getAllHeaders();
				mRequest.abort();
				mRequest = null;
			}
			if (mMethod.compareTo("GET") == 0) {
				mRequest = new HttpGet(aURL);
				mEnableAutoRedirect = true;
			} else if (mMethod.compareTo("POST") == 0) {
				mRequest = new HttpPost(aURL);
				mEnableAutoRedirect = true;
			} else if (mMethod.compareTo("PUT") == 0) {
				mRequest = new HttpPut(aURL);
				mEnableAutoRedirect = true;
			} else if (mMethod.compareTo("DELETE") == 0) {
				mRequest = new HttpDelete(aURL);
			} else if (mMethod.compareTo("HEAD") == 0) {
				mRequest = new HttpHead(aURL);
			} else if (mMethod.compareTo("OPTIONS") == 0) {
				mRequest = new HttpOptions(aURL);
			} else if (mMethod.compareTo("TRACE") == 0) {
				mRequest = new HttpTrace(aURL);
			} else if (mMethod.compareTo("CONNECT") == 0) {
				mRequest = null;
			}
			// A fresh request gets no-cache and no-store as two separate Cache-Control headers,
			// while a redirected one keeps the headers it had.
			if (headers != null)
				mRequest.setHeaders(headers);
			else {
				addRequestHeader("Cache-Control", "no-cache");
				addRequestHeader("Cache-Control", "no-store");
			}
		} catch (IllegalArgumentException e) {
			// A malformed URL makes the request constructors throw, which is reported through
			// onError and leaves mRequest null.
			onError(e);
		}
	}
	
	/**
	 * Content-Length is dropped because the body entity supplies the length. Content-Type is
	 * remembered so a later setBodyFromFile labels the file with it, so headers must be added
	 * before the file body.
	 */
	public void addRequestHeader(String aName, String aValue) {
		if (mRequest != null && aName.compareToIgnoreCase("Content-Length") != 0) {
			mRequest.addHeader(new BasicHeader(aName, aValue));
			if (aName.compareToIgnoreCase("Content-Type") == 0)
				mContentType = aValue;
		}
	}
	
	/**
	 * Only POST and PUT take a body; for other methods the entity is ignored.
	 */
	public void setBody(HttpEntity entity) {
		if (entity != null) {
			if (mRequest instanceof HttpPost) {
				((HttpPost)mRequest).setEntity(entity);
			} else if (mRequest instanceof HttpPut) {
				((HttpPut)mRequest).setEntity(entity);
			}
		}
	}

	public void setBody(byte[] aData) {
		if (mRequest != null && aData != null) {
			setBody(new ByteArrayEntity(aData));
		}
	}
	
	/**
	 * A missing or unreadable file sets no body and reports nothing.
	 */
	public void setBodyFromFile(String aFileName) {
		File file = new File(aFileName);
		if (file.exists() && file.canRead()) {
			setBody(new FileEntity(file, mContentType));
		}
	}
	
	public void setTimeout(int aTimeout) {
		mTimeout = aTimeout;
	}
	
	/**
	 * The same params object carries the timeouts and the UTF-8 charsets for content and header
	 * elements.
	 */
	public void sendRequest() {
		try {
			int redirectsCount = 0;
			
			mClient = new DefaultHttpClient();
			ClientConnectionManager manager = mClient.getConnectionManager();
			SchemeRegistry schemeRegistry = manager.getSchemeRegistry();
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpParams params = mClient.getParams();
			HttpConnectionParams.setSoTimeout(params, mTimeout>0 ? mTimeout : SO_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, mTimeout>0 ? mTimeout : TIMEOUT);
			ConnManagerParams.setTimeout(params, mTimeout>0 ? mTimeout : TIMEOUT);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
			if (!mEnableAutoRedirect)
				HttpClientParams.setRedirecting(params, false);
			
			// Loops only for manual redirects. With DELETE, each 301 or 302 with a usable Location
			// rebuilds the request and raises redirectsCount. Counts 1 to 4 loop again, and the
			// fifth reaches 5, so its status is reported. With auto-redirect on, the first
			// response always ends the loop.
			for (;;) {
				boolean redirect = false;

				HttpResponse response = mClient.execute(mRequest);
				
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					Header redirectToUrl = response.getFirstHeader("Location");
					// A missing Location or a failing createRequest leaves redirect false, so the
					// response is reported as it is.
					if (redirectToUrl != null) {
						try {
							createRequest(redirectToUrl.getValue());
							// createRequest reports a bad Location itself and leaves no request.
							redirect = mRequest != null;
						} catch (Throwable e) {
						}
					}
				}
				
				if (mEnableAutoRedirect || !redirect || ++redirectsCount >= MAX_REDIRECTS_NUM) {
					onStatus(statusCode);
					
					// Headers and body are delivered only for 200; other statuses report just the
					// code.
					if (statusCode == HttpStatus.SC_OK) {
						Header[] headers = response.getAllHeaders();
						if (headers != null && headers.length > 0) {
							for (Header header : headers) {
								addResponseHeader(header.getName() + ": " + header.getValue());
							}
						}
						
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							// Auto-update responses are parsed as XML instead of being streamed.
							if (mAutoUpdate) {
								getDate(entity);
							} else {
								InputStream inputStream = entity.getContent();
								synchronized(sBuffer) {
									for (;;) {
							            int len = inputStream.read(sBuffer);
							            if (len == -1)
							            	break;
							            // A false return from native code ends the copy, and the
							            // rest of the body is not read.
							            if (!NativeWriteResult(mControl, sBuffer, len))
							            	break;
							        }
								}
							}
						}
					}
					
					break;
				}
			}
		} catch (Exception e) {
			onError(e);
		} finally {
			// Runs after success or failure, so the connection manager is shut down either way.
			stopConnection();
		}
	}

	/**
	 * onStatus, onError(String) and addResponseHeader all stay silent in auto-update mode.
	 */
	void onStatus(int aStatusCode) {
		if (!mAutoUpdate)
			NativeResultStatus(mControl, aStatusCode);
	}

	void onError(String aError) {
		if (!mAutoUpdate)
			NativeError(mControl, aError);
	}

	void addResponseHeader(String aHeader) {
		if (!mAutoUpdate)
			NativeAddResponseHeader(mControl, aHeader);
	}

	static public HTTPConnectionImpl startAutoUpdate(long aControl, String aURL) {
		HTTPConnectionImpl result = new HTTPConnectionImpl(aControl, aURL, "GET");
		result.startAutoUpdate();
		return result;
	}

	void startAutoUpdate() {
		mAutoUpdate    = true;
		mUpdating      = true;
		Thread thread  = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Each pass sleeps one second before polling, so the first request goes out about a second
	 * after start, and no new request is sent once mUpdating is false.
	 */
	@Override
	public void run() {
		mUpdating = true;
		Utils.NativeDispatchInit();
		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (mUpdating) {
				sendRequest();
			}
		} while (mUpdating);
		Utils.NativeDispatchTerm();
	}

	/**
	 * Synchronized because stopAutoUpdate on another thread and sendRequest's finally block can
	 * both shut the client down; a request cut off this way ends in onError.
	 */
	synchronized void stopConnection() {
		if (mClient != null && mClient.getConnectionManager() != null)
			mClient.getConnectionManager().shutdown();
		mClient = null;
	}

	void stopAutoUpdate() {
		mUpdating = false;
		// With mUpdating already false, the callbacks guarded by it are skipped, so the zeroed
		// handle is not passed on.
		mControl  = 0;
		stopConnection();
	}

	/**
	 * Returns null after logging any parse failure; documents with a DOCTYPE are rejected where
	 * the parser supports that feature.
	 */
	public Document getDomElement(byte[] xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
                // the parser does not support this feature
        }
        try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setEncoding("UTF-8");
                is.setByteStream(new ByteArrayInputStream(xml));
                doc = db.parse(is);
        } catch (Exception e) {
                Utils.error("Error: " + e.getMessage());
                return null;
        }
        return doc;
	}

	/**
	 * A null element gives an empty string, so a reply without a "run" element yields an empty
	 * date.
	 */
	public String getAttribute(Element item, String name) {
		String result = "";
		if (item != null) {
			result = item.getAttribute(name);
		}
		return result;
	}

	/**
	 * Any failure leaves the date empty, and the result is sent only while polling is still on.
	 */
	void getDate(HttpEntity entity) {
        if (mAutoUpdate) {
	    	String date = "";
	        try {
		        Document doc = getDomElement(EntityUtils.toByteArray(entity));
		        if (doc != null) {
		        	date = getAttribute((Element)doc.getElementsByTagName("run").item(0), "modifyTime");
		        }
	        } catch (Exception e) {
	            Utils.error("Error: " + e.getMessage());
	        }
	        if (mUpdating)
	        	NativeCheckDate(mControl, date);
        }
	}

	public static native void NativeError(long	aControl, String aError);
	public static native void NativeResultStatus(long aControl, int aStatusCode);
	public static native void NativeAddResponseHeader(long aControl, String aHeader);
	public static native boolean NativeWriteResult(long aControl, byte[] aData, int aSize);
	public static native void NativeCheckDate(long aControl, String aDate);
}
