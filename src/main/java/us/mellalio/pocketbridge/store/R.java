package us.mellalio.pocketbridge.store;

public final class R {
    private R() {
    }
}
