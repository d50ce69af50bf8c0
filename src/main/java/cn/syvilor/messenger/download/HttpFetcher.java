/*
 * Does the network work for one DownloadThread part: it opens a GET connection, optionally through
 * HttpNetManager.proxy, applies the caller's headers, and checks status and Content-Type before
 * reading. The body is read fully into memory, then written either to the task's file at offset
 * start or into the task's byte buffer at index start. It records Last-Modified on the task, or
 * clears modified on a 304, and DownloadThread reads those task fields afterwards.
 */
package cn.syvilor.messenger.download;

import cn.syvilor.messenger.protocol.exception.HttpResponseException;
import cn.syvilor.messenger.protocol.http.HttpNetManager;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Set;

/**
 * Performs a GET, retrying on timeouts, unexpected status codes, HTML pages and I/O errors. The
 * return value is 0 once a response was read (a 304 is read from the task), -1 when nothing was.
 */
public final class HttpFetcher {

    final int retryLimit = 1;
    final int notModifiedCode = 304;

    /**
     * start and end only bound the copy into the byte buffer and set the file offset; the Range
     * header itself comes from requestProp.
     */
    public static int fetch(String url, Hashtable requestProp, boolean debug, DownloadTask task, int start, int end) {
        if (StringUtils.isNotEmpty(url)) {
            String dummy;
            if (url.toLowerCase().startsWith("http://")) {
                dummy = url.substring(7);
            } else {
                dummy = url;
            }
            // get host & port
            int index = dummy.indexOf(47);
            if (index > 0) {
                dummy = dummy.substring(0, index);
            }
            index = dummy.indexOf(":");
            String host = null;
            String port = null;
            if (index >= 0) {
                port = dummy.substring(index + 1);
                host = dummy.substring(0, index);
            }
            int retryNum;
            // Both branches allow three attempts, so the port does not change the retry count.
            if (port == null) {
                retryNum = 3;
            } else {
                retryNum = 3;
            }
            
            // Each caught exception uses one attempt. After the third failure the loop ends and -1
            // is returned with nothing written to the task.
            while (retryNum > 0) {
                HttpURLConnection conn = null;
                RandomAccessFile file = null;
                try {
                    URL urlObject = new URL(url);
                    if (debug) {
                        // With debug set, the connection goes through the shared proxy object held
                        // by HttpNetManager.
                        conn = (HttpURLConnection) urlObject.openConnection(HttpNetManager.proxy);
                    } else {
                        conn = (HttpURLConnection) urlObject.openConnection();
                    }
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    // Every entry becomes a request header, with its value cast to String.
                    if (requestProp != null) {
                        for (String key : (Set<String>) requestProp.keySet()) {
                            String s = key.toString();
                            conn.setRequestProperty(s, (String) requestProp.get(s));
                        }
                    }

                    // getResponseCode sends the request; any I/O failure from here on lands in the
                    // catch blocks and costs one attempt.
                    int responseCode = conn.getResponseCode();
                    
                    // A 304 ends the fetch at once without reading a body; clearing modified is
                    // what makes DownloadThread report failure.
                    if (responseCode == 304) {
                        task.modified = false;
                        return 0;
                    }
                    // Both 200 and 206 are accepted, so a full body sent in reply to a Range
                    // request is read like a partial one.
                    if (responseCode != HttpURLConnection.HTTP_OK &&
                            responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        throw new HttpResponseException("Responsecode: " +
                                responseCode + ",start=" + start + ",end=" +
                                end);
                    }
                    String contentType = conn.getHeaderField("Content-Type");
                    if (contentType != null) {
                        contentType = contentType.toLowerCase();
                        // Any WML type is rejected, and "xhtml+xml" or "html" only past index 0:
                        // "text/html; charset=utf-8" has "html" at index 5, so it is rejected and
                        // retried.
                        if ((contentType.indexOf("vnd.wap.wml") >= 0) ||
                                (contentType.indexOf("xhtml+xml") > 0) ||
                                (contentType.indexOf("html") > 0)
                                ) {
                            DebugLog.logVerbose("unknown page found Content-Type=" +
                                    contentType + ",url=" + url);
                            throw new HttpResponseException("Responsecode: " +
                                    responseCode);
                        }
                    }
                    // Null when the response carries no Last-Modified header.
                    task.lastModified = conn.getHeaderField("Last-Modified");
                    DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
                    switch (task.getType()) {
                        case DownloadTask.FILE:
                            FileDownloadTask fileDownloadTask = (FileDownloadTask) task;
                            // Opened in read-write mode; seeking to start places this part at its
                            // own offset in the file.
                            file = new RandomAccessFile(fileDownloadTask.getFile(), "rw");
                            file.seek(start);
                            byte[] buffer = new byte[1024];

                            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                            while (true) {
                                int offset = dataInputStream.read(buffer, 0, buffer.length);
                                if (offset == -1) {
                                    break;
                                }
                                bufferStream.write(buffer, 0, offset);
                            }
                            // The whole part is held in memory and written in one call.
                            file.write(bufferStream.toByteArray());
                            file.close();
                            bufferStream.close();
                            dataInputStream.close();
                            return 0;
                        case DownloadTask.BYTE:
                            ByteDownloadTask byteDownloadTask = (ByteDownloadTask) task;

                            buffer = new byte[1024];
                            ByteArrayOutputStream tempBufferStream = new ByteArrayOutputStream();
                            while (true) {
                                int offset = dataInputStream.read(buffer, 0, buffer.length);
                                if (offset == -1) {
                                    break;
                                }
                                tempBufferStream.write(buffer, 0, offset);
                            }
                            // With start 0 and end 102399, a 3000-byte body copies 3000 bytes and
                            // a 200000-byte body only 102400; the destination index is start, so
                            // parts fill separate ranges of one array.
                            byte[] result = tempBufferStream.toByteArray();

                            // Copy no more than the requested range into the shared buffer
                            System.arraycopy(result, 0, byteDownloadTask.getData(), start,
                                    end - start + 1 > result.length ? result.length : end - start + 1);
                            tempBufferStream.close();
                            dataInputStream.close();
                            return 0;
                    }
                    // Reached only for a type that is neither FILE nor BYTE.
                    dataInputStream.close();
                    return 0;
                } catch (SocketTimeoutException e) {
                    if (retryNum > 0) {
                      retryNum--;
                    } else {
                        return 0;
                    }
                } catch (HttpResponseException e) {
                    if (retryNum > 0) {
                        retryNum--;
                    } else {
                      return 0;
                    }
                } catch (IOException e) {
                    if (retryNum > 0) {
                      retryNum--;
                    } else {
                        return 0;
                    }
                } finally {
                    // Closing the connection also closes its stream when a read or status failed.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        // An empty url returns here without sending a request, as do three failed attempts.
        return -1;
    }
}
