package ai.dorrivo.justworkemail;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide flag recording whether the app's UI is currently resumed.
 */
public final class AppVisibility {

  /**
   * Atomic so any thread sees the latest write. It stays false until the UI first reports resumed.
   */
  private static final AtomicBoolean RESUMED = new AtomicBoolean(false);

  private AppVisibility() {}

  public static void setResumed(boolean resumed) {
    RESUMED.set(resumed);
  }

  public static boolean isResumed() {
    return RESUMED.get();
  }
}
