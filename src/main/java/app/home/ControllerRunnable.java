package app.home;

public final class ControllerRunnable implements Runnable {
    public final int id;
    public final AmbientListener r;
    public ControllerRunnable(AmbientListener r, int id) { this.id = id; this.r = r; }
    /**
     * Id 0 starts the lifecycle and any other id stops it. A lifecycle that is not an
     * AmbientLifecycle throws ClassCastException.
     */
    @Override public final void run() { if(id == 0) ((AmbientLifecycle) r.lifecycle).start(); else ((AmbientLifecycle) r.lifecycle).stop(); }
}
