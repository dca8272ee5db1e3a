// Stand-in for Google's servers: Speech v1 and Text-to-Speech v1 over gRPC; Translate v2, translate_tts and
// the OAuth token endpoint over HTTPS. The clients reach it as an HTTPS proxy on 127.0.0.1 (CONNECT relayed by
// host name to its own TLS listeners, one self-signed certificate). The real work is handed to Debian's
// pocketsphinx (recognition), espeak-ng with lame (MP3 speech) and apertium (translation).
// Signing in is a stand-in: any well-formed credential or API key is accepted, a request without one is refused.
package com.fenrorex.google.standin;

import com.google.cloud.speech.v1.*;
import com.google.cloud.texttospeech.v1.*;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.*;
import io.grpc.*;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandIn implements AutoCloseable {
    private static final Set<String> GRPC_HOSTS = Set.of("speech.googleapis.com", "texttospeech.googleapis.com");
    private static final Set<String> HTTPS_HOSTS =
            Set.of("translation.googleapis.com", "translate.google.com", "oauth2.googleapis.com");
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String MODEL = "/usr/share/pocketsphinx/model/en-us/";
    private static final Metadata.Key<String> AUTH = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private final io.grpc.Server grpc;
    private final HttpsServer https;
    private final ServerSocket proxy;

    public static StandIn start(int proxyPort, Path keystore, char[] password) throws Exception {
        return new StandIn(proxyPort, keystore, password);
    }

    private StandIn(int proxyPort, Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, password); }
        // SunJSSE pinned: inside Robolectric, Conscrypt may be security provider #1.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        grpc = NettyServerBuilder.forAddress(new InetSocketAddress(LOOPBACK, 0),
                        TlsServerCredentials.newBuilder().keyManager(kmf.getKeyManagers()).build())
                .addService(ServerInterceptors.intercept(new Speech(), StandIn::signIn))
                .addService(ServerInterceptors.intercept(new Tts(), StandIn::signIn))
                .build().start();
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handleHttps);
        https.setExecutor(pool);
        https.start();
        proxy = new ServerSocket(proxyPort, 50, LOOPBACK);
        pool.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket c = proxy.accept();
                    pool.execute(() -> serveProxy(c));
                } catch (IOException e) {
                    if (!proxy.isClosed()) System.err.println("[standin] proxy accept failed: " + e);
                }
            }
        });
    }

    public int proxyPort() { return proxy.getLocalPort(); }

    @Override public void close() throws IOException {
        proxy.close();
        https.stop(0);
        grpc.shutdownNow();
        pool.shutdownNow();
    }

    /** The gRPC sign-in: a call without "authorization: Bearer <token>" is refused. */
    private static <Q, R> ServerCall.Listener<Q> signIn(ServerCall<Q, R> call, Metadata h, ServerCallHandler<Q, R> next) {
        String auth = h.get(AUTH);
        // Any non-blank bearer token starts the call in this stub; Google checks the token itself
        // and refuses one it did not issue.
        if (auth != null && auth.startsWith("Bearer ") && !auth.substring(7).isBlank()) return next.startCall(call, h);
        call.close(Status.UNAUTHENTICATED.withDescription("Request is missing required authentication credential."), new Metadata());
        return new ServerCall.Listener<>() { };
    }

    private void serveProxy(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder(); // byte by byte up to the blank line: no tunnel bytes eaten
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) head.append((char) c);
            String[] line = head.toString().split("\r\n", 2)[0].split(" ");
            String host = line.length < 2 ? "" : line[1].replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            int backend = GRPC_HOSTS.contains(host) ? grpc.getPort()
                    : HTTPS_HOSTS.contains(host) ? https.getAddress().getPort() : -1;
            OutputStream out = client.getOutputStream();
            if (!line[0].equals("CONNECT") || backend == -1) { // plain HTTP (metadata probes) 404, unknown hosts 502
                out.write((line[0].equals("CONNECT") ? "HTTP/1.1 502 Bad Gateway" : "HTTP/1.1 404 Not Found")
                        .concat("\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
                return;
            }
            try (Socket upstream = new Socket(LOOPBACK, backend)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                out.flush();
                pool.execute(() -> pump(upstream, client));
                pump(client, upstream);
            }
        } catch (IOException e) {
            System.err.println("[standin] proxy connection failed: " + e);
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buf)) != -1; ) to.getOutputStream().write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            try { from.close(); to.close(); } catch (IOException ignored) { }
        }
    }

    // HTTPS: the token endpoint, Translate v2 and translate_tts. Parameters from the query string or a form body
    // (the Translate client POSTs a gzipped form with X-HTTP-Method-Override: GET when the URL would be long).
    private void handleHttps(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String path = ex.getRequestURI().getPath(), body = new String(in.readAllBytes(), UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, List<String>> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(body, p);
            if (path.equals("/token") && ex.getRequestMethod().equals("POST")) {
                if (first(p, "grant_type").equals("urn:ietf:params:oauth:grant-type:jwt-bearer") && isJwt(first(p, "assertion"))) {
                    reply(ex, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
                } else {
                    reply(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":"
                            + "\"A jwt-bearer grant with a well-formed JWT assertion is needed.\"}");
                }
            } else if (path.equals("/language/translate/v2")) {
                // The source is used as given; Google detects it when source is left out, while
                // here an empty source makes a pair starting with '-' that is refused as a bad
                // pair.
                String from = first(p, "source"), to = first(p, "target"), pair = apertium(from) + "-" + apertium(to);
                if (first(p, "key").isEmpty()) {
                    reply(ex, 403, googleError(403, "The request is missing a valid API key.", "forbidden"));
                } else if (!new String(run(new byte[0], "apertium", "-l"), UTF_8).lines().map(String::trim).toList().contains(pair)) {
                    reply(ex, 400, googleError(400, "Bad language pair: " + from + "|" + to, "invalid"));
                } else {
                    // Anything but html is translated as plain text, whereas Google treats a
                    // request without format as html.
                    String format = first(p, "format").equals("html") ? "html" : "txt";
                    StringJoiner json = new StringJoiner(",", "{\"data\":{\"translations\":[", "]}}");
                    for (String q : p.getOrDefault("q", List.of())) {
                        byte[] t = run(q.getBytes(UTF_8), "apertium", "-u", "-f", format, pair);
                        json.add("{\"translatedText\":" + new JsonPrimitive(new String(t, UTF_8).strip()) + "}");
                    }
                    reply(ex, 200, json.toString());
                }
            } else if (path.equals("/translate_tts")) {
                byte[] mp3 = speak(first(p, "q"), first(p, "tl"));
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                ex.sendResponseHeaders(200, mp3.length);
                ex.getResponseBody().write(mp3);
            } else {
                reply(ex, 404, googleError(404, "Not Found: " + path, "notFound"));
            }
        } catch (Exception e) {
            System.err.println("[standin] " + ex.getRequestURI() + " failed: " + e);
            try { reply(ex, 500, googleError(500, String.valueOf(e.getMessage()), "backendError")); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static String googleError(int code, String message, String reason) {
        String m = new JsonPrimitive(message).toString();
        return "{\"error\":{\"code\":" + code + ",\"message\":" + m + ",\"errors\":[{\"message\":" + m
                + ",\"domain\":\"global\",\"reason\":\"" + reason + "\"}]}}";
    }

    /** Three dot-separated base64url parts, the first a JSON header naming "alg". No signature check. */
    private static boolean isJwt(String s) {
        String[] part = s.split("\\.", -1);
        try {
            Base64.getUrlDecoder().decode(part[1]);
            Base64.getUrlDecoder().decode(part[2]);
            JsonElement head = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part[0]), UTF_8));
            return part.length == 3 && !part[2].isEmpty() && head.isJsonObject() && head.getAsJsonObject().has("alg");
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void parseForm(String s, Map<String, List<String>> m) {
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.computeIfAbsent(URLDecoder.decode(kv[0], UTF_8), x -> new ArrayList<>())
                    .add(kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
    }

    private static String first(Map<String, List<String>> m, String k) {
        return m.getOrDefault(k, List.of("")).get(0);
    }

    private static String apertium(String code) {
        String c = code.toLowerCase(Locale.ROOT);
        return c.equals("en") ? "eng" : c.equals("es") ? "spa" : c;
    }

    /** Runs a command fed stdin (from another thread) and returns its stdout; a non-zero exit throws. */
    private byte[] run(byte[] stdin, String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        pool.execute(() -> {
            try (OutputStream o = p.getOutputStream()) { o.write(stdin); } catch (IOException ignored) { }
        });
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException(cmd[0] + " exited with " + p.exitValue());
        return out;
    }

    /** espeak-ng -v VOICE --stdout TEXT | lame; VOICE is the full language code, else the part before '-'. */
    private byte[] speak(String text, String language) throws IOException, InterruptedException {
        String voice = language.isEmpty() ? "en" : language.toLowerCase(Locale.ROOT).replace('_', '-');
        String say = " " + text; // the space keeps a text starting with '-' from being read as an option
        byte[] wav;
        try {
            wav = run(new byte[0], "espeak-ng", "-v", voice, "--stdout", say);
        } catch (IOException e) {
            wav = run(new byte[0], "espeak-ng", "-v", voice.split("-")[0], "--stdout", say);
        }
        // resampled to 44.1 kHz: MPEG-1 Layer III frames (0xFF 0xFB) rather than MPEG-2 ones at espeak's 22.05 kHz
        return run(wav, "lame", "--quiet", "--resample", "44.1", "-", "-");
    }

    /** LINEAR16 mono PCM as a WAV temp file, through pocketsphinx_continuous; English only (else null), and null
     *  when nothing is heard: Google answers both with no results. */
    private String transcribe(RecognitionConfig config, ByteString pcm) throws IOException, InterruptedException {
        if (!config.getLanguageCode().toLowerCase(Locale.ROOT).startsWith("en")) return null;
        int rate = config.getSampleRateHertz() > 0 ? config.getSampleRateHertz() : 16000;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(ISO_8859_1)).putInt(pcm.size());
        Path wav = Files.createTempFile("standin", ".wav");
        try {
            // content that carries its own WAV header is taken as it is, as Google takes it
            Files.write(wav, (pcm.startsWith(ByteString.copyFromUtf8("RIFF")) ? pcm : ByteString.copyFrom(h.array()).concat(pcm)).toByteArray());
            String text = new String(run(new byte[0], "pocketsphinx_continuous", "-infile", wav.toString(), "-hmm", MODEL + "en-us",
                    "-lm", MODEL + "en-us.lm.bin", "-dict", MODEL + "cmudict-en-us.dict", "-logfn", "/dev/null"), UTF_8)
                    .lines().collect(Collectors.joining(" ")).trim();
            return text.isEmpty() ? null : text;
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    private static SpeechRecognitionAlternative alt(String text) {
        return SpeechRecognitionAlternative.newBuilder().setTranscript(text).build();
    }

    private static StatusRuntimeException failure(Exception e) {
        return Status.INTERNAL.withDescription("stand-in failed: " + e.getMessage()).asRuntimeException();
    }

    private final class Speech extends SpeechGrpc.SpeechImplBase {
        @Override public void recognize(RecognizeRequest req, StreamObserver<RecognizeResponse> out) {
            try {
                // The encoding field is not read: content without a RIFF header is always taken as
                // 16-bit mono PCM, unlike Google, which also decodes FLAC, MULAW and its other
                // listed encodings.
                String text = transcribe(req.getConfig(), req.getAudio().getContent());
                RecognizeResponse.Builder r = RecognizeResponse.newBuilder();
                if (text != null) r.addResults(SpeechRecognitionResult.newBuilder().addAlternatives(alt(text)));
                out.onNext(r.build());
                out.onCompleted();
            } catch (Exception e) {
                out.onError(failure(e));
            }
        }

        @Override public StreamObserver<StreamingRecognizeRequest> streamingRecognize(
                StreamObserver<StreamingRecognizeResponse> out) {
            return new StreamObserver<>() {
                StreamingRecognitionConfig config = StreamingRecognitionConfig.getDefaultInstance();
                ByteString audio = ByteString.EMPTY;

                @Override public void onNext(StreamingRecognizeRequest r) {
                    if (r.hasStreamingConfig()) config = r.getStreamingConfig();
                    audio = audio.concat(r.getAudioContent());
                }

                @Override public void onError(Throwable t) { }

                @Override public void onCompleted() { // the client half-closed: transcribe all the audio
                    try {
                        String text = transcribe(config.getConfig(), audio);
                        // The interim result comes only after the whole stream, with the same text
                        // as the final result right after it; Google sends interim results while
                        // audio is still arriving.
                        if (text != null && config.getInterimResults()) out.onNext(result(text, false));
                        if (text != null) out.onNext(result(text, true));
                        out.onCompleted();
                    } catch (Exception e) {
                        out.onError(failure(e));
                    }
                }
            };
        }

        private StreamingRecognizeResponse result(String text, boolean isFinal) {
            return StreamingRecognizeResponse.newBuilder()
                    .addResults(StreamingRecognitionResult.newBuilder().setIsFinal(isFinal).addAlternatives(alt(text))).build();
        }
    }

    private final class Tts extends TextToSpeechGrpc.TextToSpeechImplBase {
        @Override public void synthesizeSpeech(SynthesizeSpeechRequest req, StreamObserver<SynthesizeSpeechResponse> out) {
            // Google's Text-to-Speech also returns LINEAR16 or OGG_OPUS audio; this stub refuses
            // every encoding but MP3.
            if (req.getAudioConfig().getAudioEncoding() != AudioEncoding.MP3) {
                out.onError(Status.INVALID_ARGUMENT.withDescription("The stand-in only speaks MP3.").asRuntimeException());
                return;
            }
            try {
                // SSML goes to espeak-ng as text with no markup option, unlike Google, which
                // interprets its tags.
                String text = req.getInput().hasSsml() ? req.getInput().getSsml() : req.getInput().getText();
                // Only the language code picks a voice; the voice name, gender, speaking rate and
                // pitch that Google honours are ignored here.
                byte[] mp3 = speak(text, req.getVoice().getLanguageCode());
                out.onNext(SynthesizeSpeechResponse.newBuilder().setAudioContent(ByteString.copyFrom(mp3)).build());
                out.onCompleted();
            } catch (Exception e) {
                out.onError(failure(e));
            }
        }
    }
}
