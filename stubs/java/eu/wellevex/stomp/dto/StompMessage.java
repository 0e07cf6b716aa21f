/*
 * Holds one STOMP frame and turns it into bytes and back. compile writes the command, the headers,
 * a content-length for any body, a blank line, the body and a NUL. parse skips leading newlines,
 * giving null for a heart-beat, and reads the body by content-length or up to the first NUL.
 */
package eu.wellevex.stomp.dto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (STOMP library, see eu.wellevex.stomp.Stomp): a STOMP frame, its command, headers and
 * body, with its wire form.
 */
public class StompMessage {
    private final String command;
    private final List<StompHeader> headers;
    private final byte[] body;

    public StompMessage(String command, List<StompHeader> headers, byte[] body) {
        this.command = command;
        this.headers = headers;
        this.body = body;
    }

    public String getCommand() {
        return command;
    }

    public String getPayload() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public String findHeader(String key) {
        for (StompHeader header : headers) {
            if (header.getKey().equals(key)) return header.getValue();
        }
        return null;
    }

    /**
     * COMMAND, header lines (with the body's content-length), a blank line, the body and NUL.
     */
    public byte[] compile() {
        StringBuilder head = new StringBuilder(command).append('\n');
        for (StompHeader header : headers) {
            head.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        if (body != null) head.append("content-length:").append(body.length).append('\n');
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(head.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) frame.writeBytes(body);
        frame.write(0);
        return frame.toByteArray();
    }

    /**
     * The frame in the bytes, or null for a heart-beat (end of line only).
     */
    public static StompMessage parse(byte[] frame) {
        int start = 0;
        while (start < frame.length && frame[start] == '\n') start++;
        if (start == frame.length) return null;
        int end = start;
        while (end < frame.length - 1 && !(frame[end] == '\n' && frame[end + 1] == '\n')) end++;
        String[] lines = new String(frame, start, end - start, StandardCharsets.UTF_8).split("\n");
        List<StompHeader> headers = new ArrayList<>();
        String length = null;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon < 0) continue;
            headers.add(new StompHeader(lines[i].substring(0, colon), lines[i].substring(colon + 1)));
            if (lines[i].startsWith("content-length:")) length = lines[i].substring(colon + 1);
        }
        int bodyStart = Math.min(frame.length, end + 2);
        int bodyEnd = bodyStart;
        if (length != null) {
            bodyEnd = Math.min(frame.length, bodyStart + Integer.parseInt(length.trim()));
        } else {
            while (bodyEnd < frame.length && frame[bodyEnd] != 0) bodyEnd++;
        }
        return new StompMessage(lines[0], headers, Arrays.copyOfRange(frame, bodyStart, bodyEnd));
    }
}
