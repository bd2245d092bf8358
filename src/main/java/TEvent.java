// A wake-up signal between threads: signal() wakes one waitFor(ms), and a signal given while no
// thread waits is kept for the next waitFor, which then returns at once.
public class TEvent {
    // A signal that no waitFor has taken yet.
    private boolean signalled = false;

    //==========================================================================
    // Wakes the waiting thread, or the next one to wait.
    public synchronized void signal() {
        signalled = true;
        notify();
    }

    //==========================================================================
    // Waits up to ms milliseconds for a signal and takes it.
    public synchronized void waitFor(long ms) {
        if (!signalled) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
            }
        }

        signalled = false;
    }
}
