package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the host that serves the catalogue's audio files (src/main/res/values/catalogue.xml).
 * It listens on localhost only and answers GET /tracks/NAME.wav with a short placeholder tone made
 * here (one second of 8 kHz mono PCM, a different pitch for each name), as audio/wav; anything else
 * is 404. Run it alone with `java stubs/trackserver/TrackServer.java [port]` (default 8089); the
 * start command (README) runs it in-process.
 */
public final class TrackServer {
    public static final int DEFAULT_PORT = 8089;
    private static final int SAMPLE_RATE = 8000;

    private TrackServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tracks/", TrackServer::serve);
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
        byte[] body;
        int status;
        if (name.endsWith(".wav") && name.indexOf('/') < 0) {
            body = tone(440 + Math.floorMod(name.hashCode(), 440));
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        } else {
            body = "not found".getBytes("UTF-8");
            status = 404;
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One second of an 8-bit sine tone at the given pitch, as a WAV file. */
    static byte[] tone(int hertz) {
        int samples = SAMPLE_RATE;
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + samples);
        wav.writeBytes("RIFF".getBytes());
        writeInt(wav, 36 + samples);
        wav.writeBytes("WAVEfmt ".getBytes());
        writeInt(wav, 16);
        writeShort(wav, 1);             // PCM
        writeShort(wav, 1);             // mono
        writeInt(wav, SAMPLE_RATE);
        writeInt(wav, SAMPLE_RATE);     // bytes per second
        writeShort(wav, 1);             // block align
        writeShort(wav, 8);             // bits per sample
        wav.writeBytes("data".getBytes());
        writeInt(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write(128 + (int) (60 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        }
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Track server on http://localhost:" + port + "/tracks/");
    }
}
