/*
 * Downloads an HTTP or HTTPS link for import into a temporary audio file, or, when the reply is a
 * web page, returns either the audio links found in it or the page text. Every fetch overload
 * passes defaults to the ten-argument version. That version follows redirects by hand, checks each
 * hop with uri, and streams the body under a size limit and a shared deadline. A Cancel object
 * lets another thread disconnect the active connection at any point. A Result holds either the
 * kept file or page data, and a null file marks a page result.
 */
package com.garretro.takeandjam;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.unmodifiableList;
import static java.util.Locale.ROOT;

final class UrlAudioImport {
    /**
     * Byte limits. MAX_AUDIO is the audio limit used by the shortest fetch overloads.
     */
    static final long MAX_AUDIO = 150_000_000L;
    /**
     * MAX_HTML caps buffered pages and any untyped body that is read back as text. MAX_REDIRECTS
     * allows up to six requests in all. MAX_LINKS caps how many links a page result can carry.
     */
    static final int MAX_HTML = 2_000_000, MAX_REDIRECTS = 5, MAX_LINKS = 32;
    /**
     * Called after each chunk with the bytes so far and the Content-Length, which is -1 when the
     * server sends none.
     */
    interface Progress { void update(long done, long total); }

    /**
     * Shared by the download thread and a cancelling thread. The lock lets cancel see the
     * connection that is attached right now. The volatile flag lets check read it without taking
     * the lock.
     */
    final static class Cancel {
        private HttpURLConnection connection;
        private Closeable input;
        private volatile boolean cancelled;

        /**
         * Checks before storing, so a connection attached after cancel throws instead of going on
         * unseen.
         */
        synchronized void attach(HttpURLConnection value) throws IOException { check(); connection=value; }
        /**
         * Only clears the stored connection when it is the same one, so a late detach cannot drop
         * a newer connection.
         */
        synchronized void detach(HttpURLConnection value) { if(connection==value) connection=null; }
        synchronized void input(Closeable value) throws IOException { check(); input=value; }
        synchronized void clearInput() { input=null; }
        /**
         * Runs the action under the lock after a check, so a cancel either happens before the
         * action and stops it, or waits until the action has finished.
         */
        synchronized void commit(Commit value) throws Exception { check(); value.run(); }
        /**
         * The flag is set before closing, so a read that fails because of the disconnect is
         * followed by a check that reports cancellation. Errors from closing the input are
         * ignored.
         */
        synchronized void cancel() {
            cancelled=true;
            HttpURLConnection value=connection;
            if(value!=null) value.disconnect();
            Closeable source=input;
            if(source!=null) try { source.close(); } catch(IOException ignored) {}
        }
        /**
         * Also honours thread interruption. isInterrupted does not clear the interrupt flag.
         */
        void check() throws IOException {
            if(cancelled||Thread.currentThread().isInterrupted()) throw new IOException("导入已取消");
        }
        boolean isCancelled() { return cancelled; }
    }

    interface Commit { void run() throws Exception; }

    /**
     * Rejects null or over-long input, schemes other than http and https, a missing host, user
     * info and out-of-range ports (-1 means no port). Every failure, including a
     * URISyntaxException, becomes the same IOException.
     */
    static URI uri(String raw) throws IOException {
        try {
            if(raw==null||raw.length()>8192) throw new IllegalArgumentException();
            URI value=new URI(raw.trim());
            String scheme=value.getScheme();
            if(scheme==null||(!scheme.equalsIgnoreCase("https")&&!scheme.equalsIgnoreCase("http"))
                    ||value.getHost()==null||value.getRawUserInfo()!=null
                    ||value.getPort()<-1||value.getPort()>65535)
                throw new IllegalArgumentException();
            // Drop the fragment before normalizing
            String safe=value.toString(); int fragment=safe.indexOf('#');
            return new URI(fragment>=0?safe.substring(0,fragment):safe).normalize();
        } catch(Exception e) { throw new IOException("请输入有效的 HTTP 或 HTTPS 链接",e); }
    }

    // Checks the file header for WAV, Ogg, FLAC, MP3 (ID3 or frame sync) or MP4 containers
    static boolean signature(File file) throws IOException {
        // A single read of up to 16 bytes. At least 12 are needed because the WAVE tag sits at
        // offset 8.
        byte[] header=new byte[16]; int count;
        try(InputStream input=new FileInputStream(file)) { count=input.read(header); }
        if(count<12) return false;
        String riff=new String(header,0,4,ISO_8859_1), wave=new String(header,8,4,ISO_8859_1);
        // Frame sync means the first byte is all ones and the top three bits of the second byte
        // are set. MP4 is recognised by ftyp at offset 4.
        return (riff.equals("RIFF")&&wave.equals("WAVE"))
                ||riff.equals("OggS")||riff.equals("fLaC")||new String(header,0,3,ISO_8859_1).equals("ID3")
                ||(header[0]&255)==255&&(header[1]&224)==224
                ||new String(header,4,4,ISO_8859_1).equals("ftyp");
    }

    /**
     * Takes the last path segment and drops its final extension, so /music/song.live.mp3 gives
     * song.live. A path ending in a slash gives the default name.
     */
    static String name(String link) throws IOException {
        String path=uri(link).getPath();
        String value=path.substring(path.lastIndexOf('/')+1);
        if(value.trim().isEmpty()) return "导入的音乐";
        return value.replaceFirst("\\.[^.]+$","");
    }

    static List<String> links(String html, URI base) throws IOException {
        LinkedHashSet<String> out=new LinkedHashSet<>();
        // Comments, scripts and styles are removed first, so links inside them are never
        // collected.
        html=html.replaceAll("(?is)<!--.*?-->|<(script|style)\\b[^>]*>.*?</\\1\\s*>","");
        Matcher tags=Pattern.compile("(?is)<(audio|source|a)\\b([^>]*)>").matcher(html);
        // Only quoted href and src values match. Unquoted attributes are skipped.
        Pattern attr=Pattern.compile("(?is)(?:^|\\s)(href|src)\\s*=\\s*([\"'])(.*?)\\2");
        while(tags.find()) {
            Matcher match=attr.matcher(tags.group(2));
            while(match.find()) {
                // Decodes HTML entities, so &amp; in a link becomes &.
                String raw=Html.fromHtml(match.group(3),Html.FROM_HTML_MODE_LEGACY).toString();
                try {
                    // Each link is resolved against the page's final address and checked again
                    // through uri. Invalid links are skipped silently.
                    URI link=uri(base.resolve(raw.trim()).toString());
                    // Plain anchors only count when they point at an audio file
                    boolean typed=!tags.group(1).equalsIgnoreCase("a")||link.getPath().toLowerCase(ROOT).matches(".*\\.(mp3|wav|m4a|ogg|flac)$");
                    if(typed) out.add(link.toString());
                } catch(IllegalArgumentException|IOException ignored) {}
                // The LinkedHashSet keeps the first-seen order and drops duplicates, and
                // collection stops once 32 distinct links are found.
                if(out.size()>=MAX_LINKS) return unmodifiableList(new ArrayList<>(out));
            }
        }
        return unmodifiableList(new ArrayList<>(out));
    }

    static Result fetch(String raw,File dir,Cancel cancel,Progress progress) throws Exception {
        // Defaults are the MAX_AUDIO limit, no certificate exception, page checks on, no extra
        // headers, no cookies and a GET request.
        return fetch(raw,dir,cancel,progress,MAX_AUDIO);
    }

    static Result fetch(String raw,File dir,Cancel cancel,Progress progress,long audioLimit)
            throws Exception { return fetch(raw,dir,cancel,progress,audioLimit,false); }

    static Result fetch(String raw,File dir,Cancel cancel,Progress progress,long audioLimit,
                        boolean ignoreCertificates) throws Exception {
        return fetch(raw,dir,cancel,progress,audioLimit,ignoreCertificates,false,emptyMap());
    }

    static Result fetch(String raw,File dir,Cancel cancel,Progress progress,long audioLimit,
                        boolean ignoreCertificates,boolean allowHtmlAudio,Map<String,String> headers)
            throws Exception { return fetch(raw,dir,cancel,progress,audioLimit,ignoreCertificates,allowHtmlAudio,
            headers,null,null); }

    static Result fetch(String raw,File dir,Cancel cancel,Progress progress,long audioLimit,
                        boolean ignoreCertificates,boolean allowHtmlAudio,Map<String,String> headers,
                        CookieManager cookies,byte[] postData) throws Exception {
        // seen stops redirect loops: coming back to an address already visited fails at once.
        URI source=uri(raw), current=source; Set<URI> seen=new HashSet<>();
        byte[] nextPost=postData;
        // Overall time budget for the whole download
        long deadline=System.nanoTime()+180_000_000_000L;
        // Steps 0 to 5 mean six requests, and a redirect on the last step throws.
        for(int step=0;step<=MAX_REDIRECTS;step++) {
            cancel.check();
            if(!seen.add(current)) throw new IOException("链接重定向次数过多");
            HttpURLConnection connection=(HttpURLConnection)current.toURL().openConnection();
            File temp=null; boolean keepTemp=false;
            try {
                // Optional certificate exception: accept any certificate and host name
                if(ignoreCertificates&&(!allowHtmlAudio||SongLinkResolver.allowsCertificateException(current))
                        &&connection instanceof HttpsURLConnection) {
                    HttpsURLConnection secure=(HttpsURLConnection)connection;
                    SSLContext context=SSLContext.getInstance("TLS");
                    context.init(null,new TrustManager[]{new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain,String authType) {}
                        public void checkServerTrusted(X509Certificate[] chain,String authType) {}
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    }},new SecureRandom());
                    secure.setSSLSocketFactory(context.getSocketFactory());
                    secure.setHostnameVerifier((host,tls)->true);
                }
                // Redirects are followed by hand so each hop is checked and an HTTPS-to-HTTP hop
                // can be refused.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(allowHtmlAudio?20_000:10_000);
                connection.setReadTimeout(allowHtmlAudio?20_000:10_000);
                connection.setRequestProperty("Accept","audio/*, application/octet-stream, text/html;q=0.5");
                // Asking for identity keeps the byte count comparable to Content-Length and the
                // saved bytes raw. Any other encoding in the reply is rejected below.
                connection.setRequestProperty("Accept-Encoding","identity");
                // Custom headers are only sent to the original address
                if(current.equals(source)) for(Map.Entry<String,String> header:headers.entrySet())
                    connection.setRequestProperty(header.getKey(),header.getValue());
                // The CookieManager returns request headers such as Cookie, whose values are
                // joined with "; ".
                if(cookies!=null) for(Map.Entry<String,List<String>> cookie:
                        cookies.get(current,emptyMap()).entrySet())
                    connection.setRequestProperty(cookie.getKey(),String.join("; ",cookie.getValue()));
                // Attached before the body is written and the response is awaited, so a cancel can
                // disconnect a blocked request.
                cancel.attach(connection);
                if(nextPost!=null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(nextPost.length);
                    try(OutputStream output=connection.getOutputStream()) { output.write(nextPost); }
                }
                int response=connection.getResponseCode();
                // Cookies from every reply, redirects included, are stored so that later hops send
                // them.
                if(cookies!=null) cookies.put(current,connection.getHeaderFields());
                if(response==301||response==302||response==303||response==307||response==308) {
                    if(step>=MAX_REDIRECTS) throw new IOException("链接重定向次数过多");
                    String location=connection.getHeaderField("Location");
                    if(location==null) throw new IOException("链接响应无效");
                    // A relative Location is resolved against the current address and then checked
                    // again.
                    URI next=uri(current.resolve(location).toString());
                    if(current.getScheme().equalsIgnoreCase("https")
                            &&next.getScheme().equalsIgnoreCase("http"))
                        throw new IOException("不允许 HTTPS 跳转到 HTTP");
                    // 307/308 keep the POST body, the others switch to GET
                    if(response==301||response==302||response==303) nextPost=null;
                    current=next; continue;
                }
                // Any other status, such as 206 or 304, fails.
                if(response!=HttpURLConnection.HTTP_OK) throw new IOException("下载失败，请检查网络或链接");
                String encoding=connection.getHeaderField("Content-Encoding");
                if(encoding!=null&&!encoding.equalsIgnoreCase("identity")) throw new IOException("链接响应无效");
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes audio/mpeg.
                // A missing type becomes "", which counts as audio.
                String type=Optional.ofNullable(connection.getContentType()).orElse("").split(";",2)[0].trim().toLowerCase(ROOT);
                // With allowHtmlAudio, html is never true and the type check is skipped, so every
                // body goes to a temporary file without the signature check.
                boolean html=!allowHtmlAudio&&(type.equals("text/html")||type.equals("application/xhtml+xml"));
                boolean audio=Arrays.asList("audio/mpeg","audio/mp3","audio/wav","audio/x-wav","audio/wave",
                        "audio/mp4","audio/x-m4a","audio/ogg","application/ogg","audio/flac","audio/x-flac",
                        "application/octet-stream","").contains(type);
                if(!allowHtmlAudio&&!html&&!audio) throw new IOException("链接不是支持的音频或静态网页");
                // reported is -1 when the length is unknown, so only a declared length is tested
                // up front.
                long limit=html?MAX_HTML:audioLimit, reported=connection.getContentLengthLong();
                if(reported>limit) throw new IOException("文件超过大小限制");
                // Only audio goes to disk, and the finally block deletes the file unless it is
                // returned.
                if(!html) temp=File.createTempFile("url-import-",".audio",dir);
                long done=0; byte[] buffer=new byte[32768];
                try(InputStream input=connection.getInputStream();
                    OutputStream output=html?new ByteArrayOutputStream():new FileOutputStream(temp)) {
                    int count;
                    while((count=input.read(buffer))!=-1) {
                        cancel.check();
                        if(System.nanoTime()>deadline) throw new IOException("下载超时，请重试");
                        // Counts the bytes actually received, so an absent or false length still
                        // stops at the limit. With a limit of 2,000,000 and 32768-byte reads, the
                        // read that crosses the limit throws.
                        if((done+=count)>limit) throw new IOException("文件超过大小限制");
                        output.write(buffer,0,count);
                        progress.update(done,reported);
                    }
                    cancel.check();
                    // A body shorter or longer than the declared length fails.
                    if(reported>=0&&done!=reported) throw new IOException("下载未完成，请重试");
                    if(html) {
                        // The page is decoded as UTF-8 whatever charset the server declares.
                        String page=((ByteArrayOutputStream)output).toString(UTF_8.name());
                        if(SongLinkResolver.isSongPage(page))
                            return new Result(null,source.toString(),current.toString(),emptyList(),page);
                        // Links are resolved against the final address, not the one the user
                        // entered.
                        List<String> candidates=links(page,current);
                        if(candidates.isEmpty()) throw new IOException("网页没有可用的静态音频链接");
                        return new Result(null,source.toString(),current.toString(),candidates);
                    }
                    // Flushed and synced before signature reads the header back from disk.
                    output.flush();
                    ((FileOutputStream)output).getFD().sync();
                    // Content without a known audio header may still be a small song page
                    if(!allowHtmlAudio&&!signature(temp)) {
                        // Only bodies up to MAX_HTML are loaded into memory as text.
                        if(done>MAX_HTML) throw new IOException("链接不是支持的音频或静态网页");
                        String page=new String(Files.readAllBytes(temp.toPath()),UTF_8);
                        if(!SongLinkResolver.isSongPage(page))
                            throw new IOException("链接不是支持的音频或静态网页");
                        return new Result(null,source.toString(),current.toString(),emptyList(),page);
                    }
                    // Keeps the finally block from deleting the file handed to the caller.
                    keepTemp=true;
                    return new Result(temp,source.toString(),current.toString(),emptyList());
                }
            } finally {
                // Also runs on continue, so each redirect reply is disconnected before the next
                // hop.
                if(!keepTemp&&temp!=null) temp.delete();
                cancel.detach(connection);
                connection.disconnect();
            }
        }
        throw new IOException("链接重定向次数过多");
    }

    /**
     * file is null for page results, and songPage is "" unless a song page was found. equals and
     * hashCode cover all five fields, with the file compared by path.
     */
    final static class Result {
        private final File file;
        private final String source, resolved;
        private final List<String> links;
        private final String songPage;
        Result(File file,String source,String resolved,List<String> links) {
            this(file,source,resolved,links,"");
        }
        Result(File file,String source,String resolved,List<String> links,String songPage) {
            this.file=file; this.source=source; this.resolved=resolved; this.links=links;
            this.songPage=songPage;
        }
        public File file() { return file; }
        public String source() { return source; }
        public String resolved() { return resolved; }
        public List<String> links() { return links; }
        public String songPage() { return songPage; }
        boolean isPage() { return file==null; }
        @Override public boolean equals(Object other) {
            if(other==this) return true; if(!(other instanceof Result)) return false;
            Result value=(Result)other;
            return Objects.equals(file,value.file)&&Objects.equals(source,value.source)
                    &&Objects.equals(resolved,value.resolved)&&Objects.equals(links,value.links)
                    &&Objects.equals(songPage,value.songPage);
        }
        @Override public int hashCode() {
            return Objects.hash(file,source,resolved,links,songPage);
        }
        @Override public String toString() {
            return "Result[file="+file+", source="+source+", resolved="+resolved+", links="+links
                    +", songPage="+songPage+"]";
        }
    }
}
