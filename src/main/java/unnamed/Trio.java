package unnamed;

/** A notification channel's id, name and importance. */
public final class Trio {

    public final String first;
    public final String second;
    public final Integer third;

    public Trio(String first, String second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
