package welteren.capacitor.securestore;

public final class R {
    private R() {}
}
