/*
 * Answers one incoming request by setting state on its HttpServletResponse: a 404, an error status
 * with a reason phrase, subscription headers, or a body with its exact length.
 */
package miui.upnp.runtime.lan.core.impl.jetty;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import miui.upnp.runtime.lan.core.UpnpHttpConnection;
import miui.upnp.typedef.error.UpnpError;

public class JettyHttpConnImpl implements UpnpHttpConnection {
	private static final String TAG = JettyHttpConnImpl.class.getSimpleName();
	private HttpServletResponse response;
	
	public JettyHttpConnImpl(HttpServletResponse response) {
		this.response = response;
	}
	
	/**
	 * Answers 404 for every name; the file name is only logged.
	 */
	@Override
	public void sendFile(String fileName) {
		Log.d(TAG, "sendFile: " + fileName);
		
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	public void sendResponse(String body) {
		Log.d(TAG, "sendResponse: " + body);
		
		// A null body stands for missing content and becomes a 404 with nothing written.
		if (body == null) {
			Log.d(TAG, "content not found");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// Content-Length must count encoded bytes, which can exceed body.length() for non-ASCII
		// text; the status stays at the servlet default of 200.
		byte[] bytes = body.getBytes();
		response.setContentLength(bytes.length);
		try {
			OutputStream os = response.getOutputStream();
			os.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendResponse(UpnpError error) {
		Log.d(TAG, "sendResponse: " + error.toString());
		response.setStatus(error.getCode(), error.getMessage());
	}

	/**
	 * The detail is appended to the error's reason phrase: message "Invalid Args" with info "x"
	 * sends "Invalid Args: x".
	 */
	@Override
	public void sendResponse(UpnpError error, String info) {
		String m = error.getMessage() + ": " + info;
		Log.d(TAG, "sendResponse: " + m);
		response.setStatus(error.getCode(), m);
	}

	/**
	 * Replies to a SUBSCRIBE with 200 and the SID and TIMEOUT headers; no body is written.
	 */
	@Override
	public void sendResponse(String sid, String timeout) {
		Log.d(TAG, "sendResponse: " + sid);
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
		response.setHeader("SID", sid);
		response.setHeader("TIMEOUT", timeout);
	}
}
