/*
 * Stand-in for the product service's old XML interface (xml3, type=lite), which can no longer be
 * had. It answers the Amazon plugin's request for the ASIN in AsinSearch with the "lite" XML that
 * AmazonHandler reads, built from a catalog file; an ASIN that is not in it gets an answer with no
 * Details. The wiki reaches it as its HTTP proxy, so the plugin's own URL arrives here unchanged.
 *
 * Start: java stubs/amazon/AmazonStub.java <port> stubs/amazon/catalog.tsv
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonStub {

    /** Catalog columns, after the ASIN; Authors and Artists hold names separated by ';'. */
    static final String[] COLUMNS = {"url", "ProductName", "Authors", "Artists", "Manufacturer",
            "ReleaseDate", "ImageUrlSmall", "ImageUrlMedium", "ImageUrlLarge"};

    public static void main(String[] args) throws Exception {
        Map<String, String[]> catalog = new HashMap<>();
        List<String> lines = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            catalog.put(fields[0], fields);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, catalog));
        server.start();
        System.out.println("product service stand-in on port " + args[0] + ", " + catalog.size() + " products");
    }

    static void answer(HttpExchange exchange, Map<String, String[]> catalog) throws java.io.IOException {
        String asin = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("AsinSearch=")) {
                    asin = URLDecoder.decode(pair.substring("AsinSearch=".length()), "UTF-8");
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ProductInfo>\n");
        String[] product = asin == null ? null : catalog.get(asin);
        if (product != null) {
            xml.append(" <Details url=\"").append(escape(product[1])).append("\">\n");
            xml.append("  <Asin>").append(escape(asin)).append("</Asin>\n");
            for (int i = 2; i < COLUMNS.length + 1; i++) {
                String name = COLUMNS[i - 1];
                String value = i < product.length ? product[i] : "";
                if (value.isEmpty()) {
                    continue;
                }
                if (name.equals("Authors") || name.equals("Artists")) {
                    String one = name.substring(0, name.length() - 1);
                    xml.append("  <").append(name).append(">");
                    for (String person : value.split(";")) {
                        xml.append("<").append(one).append(">").append(escape(person.trim()))
                            .append("</").append(one).append(">");
                    }
                    xml.append("</").append(name).append(">\n");
                } else {
                    xml.append("  <").append(name).append(">").append(escape(value))
                        .append("</").append(name).append(">\n");
                }
            }
            xml.append(" </Details>\n");
        }
        xml.append("</ProductInfo>\n");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
