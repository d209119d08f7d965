// Stand-in for the analysis server behind GAI.host, for the example and for trying the plugin here.
// Run: java stubs/AnalysisServer.java <port> <folder>
// On 127.0.0.1 it takes POST /post/analysis as multipart/form-data, stores each field and each
// file part under <folder> by its field name, and answers with the names and sizes it stored.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AnalysisServer {
    public static void main(String[] args) throws IOException {
        Path folder = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/post/analysis", exchange -> {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                    .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            StringBuilder reply = new StringBuilder();
            int status = 200;
            if (!exchange.getRequestMethod().equals("POST") || !boundary.find()) {
                status = 400;
                reply.append("expected a POST of multipart/form-data\n");
            } else {
                // ISO-8859-1 maps each byte to one char, so file parts keep their bytes
                String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
                String delimiter = "\r\n--" + boundary.group(1);
                for (int at = body.indexOf(delimiter), next; at >= 0 && !body.startsWith("--", at + delimiter.length()); at = next) {
                    next = body.indexOf(delimiter, at + delimiter.length());
                    if (next < 0) break;
                    String part = body.substring(at + delimiter.length() + 2, next);
                    int split = part.indexOf("\r\n\r\n");
                    String headers = part.substring(0, split);
                    byte[] content = part.substring(split + 4).getBytes(ISO_8859_1);
                    Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
                    Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    if (!name.find()) continue;
                    Files.write(folder.resolve(Paths.get(name.group(1)).getFileName()), content);
                    reply.append(name.group(1)).append(fileName.find() ? " (" + fileName.group(1) + ")" : "")
                            .append(": ").append(content.length).append(" bytes\n");
                }
            }
            System.out.print(reply);
            byte[] answer = reply.toString().getBytes(UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("analysis server on 127.0.0.1:" + args[0] + ", storing under " + folder);
    }
}
