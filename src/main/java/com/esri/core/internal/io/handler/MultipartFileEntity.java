/*
 * Builds a multipart/form-data request body in memory, holding one file part named attachment and
 * a field f set to json, and exposes it as an Apache HttpEntity. The constructor reads the file
 * and assembles every byte once, and writeTo sends that stored array, so the entity reports itself
 * repeatable with a known length. The boundary is a fixed run of dashes followed by the
 * construction time in milliseconds, and getContentType announces the same boundary the body uses.
 */
package com.esri.core.internal.io.handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartFileEntity implements HttpEntity {
    File file;
    String contentType;
    /**
     * The timestamp appended to this prefix varies the boundary between entities made at different
     * milliseconds.
     */
    final static byte[] boundary = "---------------------------".getBytes();
    final byte[] timestamp;
    // body contains a complete multipart body
    final byte[] content;

    public MultipartFileEntity(File file, String contentType) throws IOException {
        this.file = file;
        this.contentType = contentType;
        timestamp = Long.toString(System.currentTimeMillis()).getBytes();
        content = buildMultipartBody();
    }

    /**
     * Every boundary line is two dashes plus boundary plus timestamp, and the last adds two more
     * dashes to close the body. A blank line separates each part's headers from its data.
     */
    byte[] buildMultipartBody() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        // Write headers
        byteStream.write('-');
        byteStream.write('-');
        byteStream.write(boundary);
        byteStream.write(timestamp);
        byteStream.write('\r');
        byteStream.write('\n');
        byteStream
                .write("Content-Disposition: form-data; name=\"attachment\"; filename=\"".getBytes());
        // Name bytes use the platform default charset and go between quotes unescaped.
        byteStream.write(file.getName().getBytes());
        byteStream.write("\"\r\n".getBytes());
        byteStream.write("Content-Type: ".getBytes());
        // A null contentType falls back to application/octet-stream.
        byteStream
                .write(contentType == null ? "application/octet-stream".getBytes()
                        : contentType.getBytes());
        byteStream.write('\r');
        byteStream.write('\n');
        byteStream.write('\r');
        byteStream.write('\n');

        // Write file contents
        byteStream.write(readFileBytes(file));

        // Write footer
        byteStream.write('\r');
        byteStream.write('\n');
        byteStream.write('-');
        byteStream.write('-');
        byteStream.write(boundary);
        byteStream.write(timestamp);
        byteStream.write('\r');
        byteStream.write('\n');
        byteStream.write("Content-Disposition: form-data; name=\"f\"\r\n".getBytes());
        byteStream.write("\r\njson\r\n".getBytes());
        byteStream.write('-');
        byteStream.write('-');
        byteStream.write(boundary);
        byteStream.write(timestamp);
        byteStream.write('-');
        byteStream.write('-');
        byteStream.flush();
        byteStream.close();
        return byteStream.toByteArray();
    }

    /**
     * Copies the file in 1024-byte reads until read returns -1, closing the stream in finally even
     * when reading fails; an empty file gives an empty array.
     */
    private static final byte[] readFileBytes(File file) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int bytesRead = 0;

            while ((bytesRead = fileInputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            bos.close();
            return bos.toByteArray();
        } finally {
            if (fileInputStream != null)
                fileInputStream.close();
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    /**
     * Not chunked because the length is known from content.
     */
    @Override
    public boolean isChunked() {
        return !isRepeatable();
    }

    @Override
    public long getContentLength() {
        // Counts headers, file bytes and the f part together.
        return content == null ? 0L : content.length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary="
                + new String(boundary) + new String(timestamp));
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    /**
     * Callers must use writeTo; no stream over content is offered.
     */
    @Override
    public InputStream getContent() throws IllegalStateException {
        throw new UnsupportedOperationException(
                "Multipart form entity does not implement #getContent()");
    }

    /**
     * Writes the stored bytes, so repeated calls send the same body; the given stream is closed
     * afterwards.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
        out.flush();
        out.close();
    }

    @Override
    public boolean isStreaming() {
        return !isRepeatable();
    }

    /**
     * Does nothing, since isStreaming is false and nothing remains to release.
     */
    @Override
    public void consumeContent() {
        if (isStreaming()) {
            throw new UnsupportedOperationException(
                    "Streaming entity does not implement #consumeContent()");
        }
    }
}
