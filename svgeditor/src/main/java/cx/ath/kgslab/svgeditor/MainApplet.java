/*
 * An applet that loads one SVG drawing from the server into a MainPanel editor and posts it back
 * when the panel reports a save. init reads the applet parameters into the fields, builds the
 * download URL from the code base, page and name, and loads the file, gunzipping it when
 * compression is on. The panel then calls save through SaveListener, which sends the page, any
 * extra parameters and the drawing as one multipart upload. save uses the fields that init fills,
 * so init must run first.
 */
package cx.ath.kgslab.svgeditor;

import cx.ath.kgslab.webutil.MultipartOutputStream;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JApplet;
import javax.swing.border.EtchedBorder;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainApplet extends JApplet implements SaveListener {
    private MainPanel panel = new MainPanel();
    private String name = "default";
    private String page = "FrontPage";
    private boolean compress = false;
    /**
     * Holds raw "name=value" strings from the applet parameters param1, param2 and so on, in index
     * order.
     */
    private List params = new ArrayList();

    public MainApplet() throws HeadlessException {
    }

    public void init() {
        panel.setBorder(new EtchedBorder());
        getContentPane().add(panel, BorderLayout.CENTER);
        panel.addSaveListener(this);
        String name = getParameter("name");
        if (name != null) {
            this.name = name;
        }
        String page = getParameter("page");
        if (page != null) {
            this.page = page;
        }
        String compress = getParameter("compress");
        if (compress != null) {
            // equals is case-sensitive, so any value other than exactly "true", including "TRUE",
            // turns compression off.
            this.compress = "true".equals(compress);
        }
        String param = null;
        // Stops at the first missing index: with only param1 and param3 set, param3 is never read.
        for (int idx = 1; (param = getParameter("param" + idx)) != null; idx++) {
            params.add(param);
        }
        try {
            // Resolved against the code base; with the defaults this is
            // upload/FrontPage/default.svg. The wiki stores a page's files under each part of its
            // name URL-encoded in UTF-8 without the '%' signs.
            StringBuffer dir = new StringBuffer();
            // StringTokenizer skips empty tokens, so leading, trailing or doubled slashes add no
            // empty segments. URLEncoder turns spaces into '+', so "Foo Bar/Baz" becomes
            // "Foo+Bar/Baz".
            StringTokenizer tokens = new StringTokenizer(this.page.trim(), "/");
            while (tokens.hasMoreTokens()) {
                dir.append(URLEncoder.encode(tokens.nextToken().trim(), "UTF-8").replaceAll("%", ""));
                dir.append(tokens.hasMoreTokens() ? "/" : "");
            }
            URL url = new URL(getCodeBase(), "upload/" + dir + "/" + this.name + getExt());
            System.err.println("download : " + url.toString());
            InputStream is = url.openStream();
            try {
                if (this.compress) {
                    is = new GZIPInputStream(is);
                }
                panel.load(new InputSource(is));
            } finally {
                // Closing the outer gzip stream also closes the wrapped URL stream.
                is.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * init and save share this extension, so an uploaded file has the same name that init
     * downloads.
     */
    private String getExt() {
        return compress ? ".svgz" : ".svg";
    }
    
	public void start() {
	}
	

	public void save(String svg) throws Exception {
		URL url = new URL(getCodeBase(), "upload.do");
        System.out.println("upload : " + url.toString());
		String boundary = MultipartOutputStream.createBoundary();
		URLConnection urlConn = MultipartOutputStream.createConnection(url);
		urlConn.setRequestProperty("Accept", "*/*");
		urlConn.setRequestProperty("Content-Type", MultipartOutputStream
			.getContentType(boundary));

		urlConn.setRequestProperty("Connection", "Keep-Alive");
		urlConn.setRequestProperty("Cache-Control", "no-cache");

		MultipartOutputStream out = new MultipartOutputStream(urlConn
				.getOutputStream(), boundary);
		try {
            // The page field goes first, then each extra parameter, split at its '=' signs.
            out.writeField("page", page);
            for (Iterator ite = params.iterator(); ite.hasNext();) {
                String element = (String) ite.next();
                String[] name_value = element.split("=");
                System.err.println("command : " + name_value[0] + " / " + name_value[1]);
                out.writeField(name_value[0], name_value[1]);
            }
            String fileName = this.name + getExt();
            
            // Compressing in memory after UTF-8 encoding makes the uploaded bytes match the .svgz
            // format that init unzips.
            byte[] buf = svg.getBytes("UTF-8");
            if (compress) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                gzos.write(buf);
                // close writes the gzip trailer; calling toByteArray before it would give
                // incomplete data.
                gzos.close();
                buf = baos.toByteArray();
            }
			out.writeFile("file", "text/xml", fileName, buf);
		} finally {
			// Closing ends the multipart body before the response is read.
			out.close();
		}
		BufferedReader in = null;
        try {
    		in = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    		String line = "";
    		while ((line = in.readLine()) != null)
    			System.out.println(line);
        } finally {
            if (in != null) {
                in.close();
            }
        }
	}
}
