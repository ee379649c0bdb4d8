package ai.dorrivo.justworkemail;

/** The one lock every sync holds, so a sync from the app and a background sync never overlap. */
public final class SyncGate {
    private SyncGate() {}

    static final Object LOCK = new Object();
}
