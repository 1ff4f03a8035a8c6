package pool;

public abstract class Releasable {

  /**
   * The private constructor means Tracker is the only subclass.
   */
  private Releasable() {}

  public abstract void throwIfReleased();

  // Flags whether a pooled object is currently back in its pool.
  public static class Tracker extends Releasable {
    /**
     * Volatile, so a release on one thread is seen by a check on another.
     */
    public volatile boolean released;

    @Override
    public void throwIfReleased() {
      if (this.released) {
        throw new IllegalStateException("Already released");
      }
    }
  }

}
