package com.cysadex.call;

import android.content.Context;

import com.cysadex.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies raw WAV prompts to files that the native code can play.
 */
public class VoiceFileAssets
{
  private static final Logger log = new Logger(VoiceFileAssets.class);

  private final Context context;

  public VoiceFileAssets(Context context)
  {
    this.context = context;
  }

  /**
   * @return the paths of the files written (or already present), in the order of the ids; an id
   *         that cannot be copied is left out.
   */
  public String[] extractFiles(int[] rawResIds, boolean overwrite)
  {
    List<String> paths = new ArrayList<>();
    for (int id : rawResIds)
    {
      File file = new File(context.getFilesDir(), context.getResources().getResourceEntryName(id) + ".wav");
      if (overwrite || !file.exists())
      {
        try (InputStream in = context.getResources().openRawResource(id);
             OutputStream out = new FileOutputStream(file))
        {
          byte[] buffer = new byte[8192];
          for (int count; (count = in.read(buffer)) != -1; )
          {
            out.write(buffer, 0, count);
          }
        }
        catch (IOException e)
        {
          log.exception("Failed to extract voice file " + file, e);
          continue;
        }
      }
      paths.add(file.getAbsolutePath());
    }
    return paths.toArray(new String[0]);
  }
}
