package com.cysadex.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading whole files and streams as UTF-8 text.
 */
public class FileUtils
{
  public static String readFileToString(String path) throws IOException
  {
    try (InputStream in = new FileInputStream(path))
    {
      return readStreamToString(in);
    }
  }

  /**
   * Reads the stream to its end; the caller closes it.
   */
  public static String readStreamToString(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int count; (count = in.read(buffer)) != -1; )
    {
      out.write(buffer, 0, count);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
