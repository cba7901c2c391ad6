/*
 * Narrows a list of resolved activities to candidates at construction. chooseApplication then
 * either fails at once, starts the only or first candidate, or asks the user in a dialog. The
 * subclass's pickAndStartActivity decides how a candidate is started, and any dialog it returns is
 * shown. startActivity here reports the outcome through the two optional callbacks.
 */
package com.cysadex.common.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lets the user pick which app handles an intent (for example which dialer places a native call).
 * Apps whose package starts with one of the false prefixes are left out; with one app left it is
 * used straight away.
 */
public abstract class ApplicationChoosingHelper
{
  private static final Logger log = new Logger(ApplicationChoosingHelper.class);

  private final Context context;
  private final String title;
  private final List<ResolveInfo> candidates = new ArrayList<>();
  private final Runnable success;
  private final Runnable failure;

  public ApplicationChoosingHelper(Context context,
                                   String title,
                                   List<ResolveInfo> resolveInfos,
                                   Set<String> falsePackagePrefixes,
                                   Runnable success,
                                   Runnable failure)
  {
    this.context = context;
    this.title = title;
    this.success = success;
    this.failure = failure;

    for (ResolveInfo info : resolveInfos)
    {
      boolean isFalse = false;
      for (String prefix : falsePackagePrefixes)
      {
        // The match is by prefix. With prefix "com.example", both "com.example" and
        // "com.example.dialer" are dropped.
        isFalse |= info.activityInfo.packageName.startsWith(prefix);
      }
      if (!isFalse)
      {
        candidates.add(info);
      }
    }
  }

  /**
   * Starts the chosen app; may return a dialog to show instead.
   */
  public abstract Dialog pickAndStartActivity(ResolveInfo info);

  public void chooseApplication()
  {
    log.i("Choosing from ", candidates.size(), " apps");
    if (candidates.isEmpty())
    {
      // Having no candidate left after filtering counts as failure.
      run(failure);
    }
    else if (candidates.size() == 1 || !(context instanceof Activity))
    {
      // The choice dialog is only offered on an Activity context. Otherwise, as with a single
      // candidate, the first one is taken.
      show(pickAndStartActivity(candidates.get(0)));
    }
    else
    {
      CharSequence[] labels = new CharSequence[candidates.size()];
      for (int i = 0; i < labels.length; i++)
      {
        labels[i] = candidates.get(i).loadLabel(context.getPackageManager());
      }
      // The labels keep the candidates' order, so "which" indexes the same list. Cancelling the
      // dialog runs failure.
      new AlertDialog.Builder(context)
          .setTitle(title)
          .setItems(labels, (dialog, which) -> show(pickAndStartActivity(candidates.get(which))))
          .setOnCancelListener(dialog -> run(failure))
          .show();
    }
  }

  protected void startActivity(ResolveInfo info, Intent intent)
  {
    // Copies the intent and makes it explicit for the chosen package and class, so the caller's
    // intent stays unchanged.
    Intent chosen = new Intent(intent)
        .setClassName(info.activityInfo.packageName, info.activityInfo.name);
    try
    {
      context.startActivity(chosen);
      // success runs only if the start did not throw.
      run(success);
    }
    catch (ActivityNotFoundException | SecurityException e)
    {
      log.exception("Could not start " + info.activityInfo.name, e);
      run(failure);
    }
  }

  private static void show(Dialog dialog)
  {
    if (dialog != null)
    {
      dialog.show();
    }
  }

  private static void run(Runnable runnable)
  {
    if (runnable != null)
    {
      runnable.run();
    }
  }
}
