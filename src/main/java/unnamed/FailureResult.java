package unnamed;

/** Holds the error of a call that threw, in place of its result. */
public final class FailureResult {

    public final Throwable error;

    public FailureResult(Throwable error) {
        this.error = error;
    }
}
