/*
 * Fetches a SHOUTcast server's status page for a stream URL and parses it into a StreamMetadata.
 * load builds the page address from the stream's protocol, host and port, and sends the request
 * with a browser User-Agent and 15-second timeouts. It reads the whole body as UTF-8 and passes it
 * to parse, which takes the text between the body tags and splits it into the seven fields. A
 * non-200 answer, or a body that does not parse, ends in an IOException, and the connection is
 * disconnected in every case.
 */
package com.JalreTec.mohadaratislamia2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page, 7.html at the root of the stream's host and port.
 * Its body is one line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    /**
     * SHOUTcast answers 7.html only to browsers; other clients get the stream itself.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * DOTALL lets the body span line breaks, the lazy group stops at the first closing tag, and
     * CASE_INSENSITIVE also accepts <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public RemoteMetadataTask(MetadataLoader callback) {
        super(callback);
    }

    @Override
    protected void load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            // Request headers and timeouts must be set before getResponseCode, which sends the
            // request.
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // A connect or read that runs past 15 seconds surfaces as a SocketTimeoutException,
            // which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + statusPage);
            }
            parse(readText(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded only after all of them are read, so a multi-byte character
            // split across two buffer reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The song title may itself hold commas, so the line is split into at most seven fields.
     */
    private static StreamMetadata parse(String page) throws IOException {
        Matcher matcher = BODY.matcher(page);
        if (matcher.find()) {
            // For example "12,1,40,100,9,128,Artist - Song, Live" gives seven fields, and the last
            // one is "Artist - Song, Live".
            String[] fields = matcher.group(1).trim().split(",", 7);
            // A truncated line with fewer than seven fields is rejected.
            if (fields.length == 7) {
                try {
                    return new StreamMetadata(Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[4].trim()),
                            Integer.parseInt(fields[5].trim()),
                            fields[6].trim());
                } catch (NumberFormatException e) {
                    // Falls through to the error below.
                }
            }
        }
        // Reached when there is no body element, when there are too few fields, or when a number
        // field does not parse.
        throw new IOException("Not a SHOUTcast status page");
    }
}
