/*
 * Wraps an androidx Pool so that a factory makes items when the pool is empty, and each Trackable
 * item's Releasable.Tracker flag shows whether the item sits in the pool. create builds such a
 * pool over a SimplePool, with a releaser that does nothing.
 */
package pool;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

public final class Pools {

  public static final Releaser<Object> NOOP = new Releaser<Object>() {
    @Override
    public void release(final Object item) {
      /* NOP */
    }
  };

  public static final class TrackingPool<T> implements Pool<T> {
    public final Pool<T> pool;
    public final Factory<T> factory;
    public final Releaser<T> releaser;

    public TrackingPool(final Pool<T> pool,
        final Factory<T> factory,
        final Releaser<T> releaser) {
      this.pool = pool;
      this.factory = factory;
      this.releaser = releaser;
    }

    @Override
    public T acquire() {
      T instance = pool.acquire();
      if (instance == null) {
        instance = factory.create();
      }
      // getReleasable must return a Releasable.Tracker, or the cast throws ClassCastException.
      if (instance instanceof Trackable) {
        ((Releasable.Tracker) ((Trackable) instance).getReleasable()).released = false;
      }
      return instance;
    }

    @Override
    public boolean release(final T instance) {
      if (instance instanceof Trackable) {
        ((Releasable.Tracker) ((Trackable) instance).getReleasable()).released = true;
      }
      // The item is marked released and passed to the releaser even when the pool is full and
      // returns false.
      releaser.release(instance);
      return pool.release(instance);
    }
  }

  public static <T extends Trackable> Pool<T> create(final int maxPoolSize, final Factory<T> factory) {
    return new TrackingPool<T>(new SimplePool<T>(maxPoolSize), factory, (Pools.Releaser<T>) (Pools.Releaser<?>) NOOP);
  }

  public interface Trackable {
    Releasable getReleasable();
  }

  public interface Factory<T> {
    T create();
  }

  public interface Releaser<T> {
    void release(T item);
  }
}
