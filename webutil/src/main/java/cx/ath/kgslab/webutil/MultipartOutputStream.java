/*
 * Each part is a boundary line, headers, a blank line, the content and a CRLF, written straight to
 * the wrapped stream. close adds the final boundary and closes that stream, so it must be the last
 * call. The same boundary has to go in the Content-Type from getContentType.
 */
package cx.ath.kgslab.webutil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data body: fields, files and the closing boundary.
 */
public class MultipartOutputStream {

	private static final String CRLF = "\r\n";

	private OutputStream out;

	private String boundary;

	public MultipartOutputStream(OutputStream out, String boundary) {
		this.out = out;
		this.boundary = boundary;
	}

	/**
	 * Hex time plus a hex random number after the dashes, so the boundary is unlikely to occur
	 * inside the content.
	 */
	public static String createBoundary() {
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16)
			+ Long.toString((long)(Math.random() * Long.MAX_VALUE), 16);
	}

	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		return conn;
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeField(String name, String value) throws IOException {
		write("--" + boundary + CRLF
			+ "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
			+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
		write(value);
		write(CRLF);
	}

	public void writeFile(String name, String mimeType, String fileName, byte[] data)
	throws IOException {
		write("--" + boundary + CRLF
			+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
			+ "Content-Type: " + mimeType + CRLF + CRLF);
		// File bytes go out unchanged; only header and field text is encoded as UTF-8.
		out.write(data);
		write(CRLF);
	}

	public void close() throws IOException {
		write("--" + boundary + "--" + CRLF);
		out.flush();
		out.close();
	}

	private void write(String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
