package app.holder;

/**
 * Static slot for a shared instance, with the object used as its lock.
 */
public final class InstanceHolder {

  public static volatile InstanceHolder instance;
  /**
   * Final, so every block synchronizing on it locks the same monitor.
   */
  public static final Object lock = new Object();
}
