/*
 * A stand-in of the proxy's task scheduler (see StandInProxy): tasks run on a pool of daemon
 * threads, and cancel really cancels. Members that nothing calls throw.
 */
package standin;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInScheduler implements TaskScheduler {
  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
    Thread thread = new Thread(runnable, "StandInScheduler");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * The owner is ignored here, while BungeeCord's scheduler rejects a null owner and files each
   * task under its plugin, so cancel(Plugin) can stop them.
   */
  @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
    return new Task(executor.schedule(task, delay, unit));
  }

  @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
    return new Task(executor.scheduleAtFixedRate(task, delay, period, unit));
  }

  @Override public void cancel(ScheduledTask task) { task.cancel(); }
  @Override public void cancel(int id) { throw new UnsupportedOperationException(); }
  @Override public int cancel(Plugin plugin) { throw new UnsupportedOperationException(); }
  @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { throw new UnsupportedOperationException(); }
  @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

  private static final class Task implements ScheduledTask {
    private final Future<?> future;

    Task(Future<?> future) {
      this.future = future;
    }

    @Override public void cancel() { future.cancel(false); }
    @Override public int getId() { throw new UnsupportedOperationException(); }
    @Override public Plugin getOwner() { throw new UnsupportedOperationException(); }
    @Override public Runnable getTask() { throw new UnsupportedOperationException(); }
  }
}
