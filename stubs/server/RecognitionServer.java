/*
 * Stand-in for the formula recognition server, which cannot be had here. It takes the POSTed JPEG,
 * hands the reading to Debian's tesseract-ocr (one line of text) and answers MathML built from the
 * text read: each run of digits an <mn>, each letter an <mi>, each other visible character an <mo>.
 * A tesseract failure answers HTTP 500.
 *
 * Start: java stubs/server/RecognitionServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecognitionServer {
    private static final Pattern TOKEN = Pattern.compile("\\d+|\\S");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] image = exchange.getRequestBody().readAllBytes();
            int code = 200;
            String answer;
            try {
                answer = toMathML(read(image));
            } catch (IOException | InterruptedException e) {
                code = 500;
                answer = "recognition failed: " + e.getMessage();
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/mathml+xml; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.out.println("Recognition server listening on port " + server.getAddress().getPort());
    }

    private static String read(byte[] image) throws IOException, InterruptedException {
        Process tesseract = new ProcessBuilder("tesseract", "stdin", "stdout", "--psm", "7")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream in = tesseract.getOutputStream()) {
            in.write(image);
        }
        String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (tesseract.waitFor() != 0) {
            throw new IOException("tesseract exited with " + tesseract.exitValue());
        }
        return text;
    }

    private static String toMathML(String text) {
        StringBuilder mathml = new StringBuilder("<math>");
        Matcher token = TOKEN.matcher(text);
        while (token.find()) {
            int first = token.group().codePointAt(0);
            String tag = Character.isDigit(first) ? "mn" : Character.isLetter(first) ? "mi" : "mo";
            String escaped = token.group().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            mathml.append('<').append(tag).append('>').append(escaped).append("</").append(tag).append('>');
        }
        return mathml.append("</math>").toString();
    }
}
