package jalvalio.core.util;

public final class Preconditions {

    /**
     * Returns the reference, or throws a NullPointerException carrying the message when it is null.
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            // String.valueOf turns a null message into the text "null" instead of throwing a
            // second time.
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
