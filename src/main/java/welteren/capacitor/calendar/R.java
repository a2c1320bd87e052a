package welteren.capacitor.calendar;

public final class R {
    private R() {}
}
