package com.cysadex.common.io;

import com.cysadex.log.Logger;
import com.cysadex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Makes HTTP GET requests that accept a gzip-encoded reply and unwrap it.
 */
public class GzipHttpClientFactory
{
  private static final Logger log = new Logger(GzipHttpClientFactory.class);

  private static final int TIMEOUT_MS = 30000;

  /**
   * GETs the URL with "Accept-Encoding: gzip".
   *
   * @return the reply body as UTF-8 text, unzipped if the server sent it gzip-encoded
   * @throws IOException on a connection failure (e.g. UnknownHostException) or an HTTP status
   * of 400 or more
   */
  public String get(String url) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try
    {
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestProperty("Accept-Encoding", "gzip");
      int status = connection.getResponseCode();
      log.i("GET ", url, " returned ", status);
      if (status >= 400)
      {
        throw new IOException("HTTP " + status + " from " + url);
      }
      InputStream body = connection.getInputStream();
      if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
      {
        body = new GZIPInputStream(body);
      }
      try (InputStream in = body)
      {
        return FileUtils.readStreamToString(in);
      }
    }
    finally
    {
      connection.disconnect();
    }
  }
}
