/*
 * Hosts MainApplet outside a browser: main builds this stub from the arguments, attaches it, and
 * runs init and start. Only then does it put the applet in a window that ends the program when
 * closed.
 */
package cx.ath.kgslab.svgeditor;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Does the browser's part for MainApplet: the code base and the applet parameters come from the
 * command line, as in: http://localhost:8080/wiki/ page=FrontPage name=default compress=false
 * param1=overwrite=true param2=submit=送信
 */
public class AppletLauncher implements AppletStub {
    private URL codeBase;
    private Map params = new HashMap();

    public static void main(String[] args) throws Exception {
        AppletLauncher stub = new AppletLauncher();
        stub.codeBase = new URL(args[0]);
        for (int idx = 1; idx < args.length; idx++) {
            int eq = args[idx].indexOf('=');
            // The split is at the first '=', so param1=overwrite=true keeps overwrite=true as its
            // value; an argument with no '=' makes substring throw.
            stub.params.put(args[idx].substring(0, eq), args[idx].substring(eq + 1));
        }
        MainApplet applet = new MainApplet();
        // Applet.getParameter and getCodeBase go through the stub, so it must be set before init.
        applet.setStub(stub);
        applet.init();
        applet.start();
        JFrame frame = new JFrame("SVGEditor");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.pack();
        frame.setVisible(true);
    }

    public boolean isActive() {
        return true;
    }

    /**
     * The code base doubles as the document base, so both resolve against the URL given first on
     * the command line.
     */
    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    /**
     * Returns null for any name that was not given on the command line.
     */
    public String getParameter(String name) {
        return (String) params.get(name);
    }

    /**
     * No applet context exists here, so callers receive null.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
