/*
 * Spends count calls of Thread.yield and then ends; it keeps no state besides that count.
 */
package zenvetia.core.provider.random;

/**
 * A thread that runs for count scheduling rounds, so that another thread can count how often it
 * gets scheduled meanwhile and take that count as seed material.
 */
public class Randomizer extends Thread {

  private final int count;

  public Randomizer(int count) {
    this.count = count;
    // A daemon, so a running Randomizer never keeps the JVM from exiting.
    setDaemon(true);
  }

  @Override
  public void run() {
    for (int i = 0; i < count; i++) {
      Thread.yield();
    }
  }
}
