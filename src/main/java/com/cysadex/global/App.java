package com.cysadex.global;

import android.app.Application;
import android.content.Context;

import com.cysadex.log.Logger;

/**
 * The application: holds the application Context for code that has none, and starts Koin.
 */
public class App extends Application
{
  private static final Logger log = new Logger(App.class);

  /**
   * The application Context, set in onCreate.
   */
  public static Context context;

  public static Context getContext()
  {
    return context;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    context = this;
    log.i("onCreate");
    AppModuleKt.startAppKoin(this);
  }
}
