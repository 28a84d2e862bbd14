package j$.util;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Final and immutable. Every empty Optional is the shared EMPTY instance.
 */
public final class Optional<T> {
    // Singleton instance of an Optional with no value present.
    private static final Optional EMPTY = new Optional();
    // The value wrapped by this Optional. If value is null, then this
    // Optional is considered to not have a value present.
    private final Object value;

    /**
     * Constructs a new empty {@link Optional}.
     */
    private Optional() {
        value = null;
    }

    private Optional(Object value) {
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Returns an empty Optional. The Optional's {@link #value} field will be null.
     */
    public static <T> Optional<T> empty() {
        // Unchecked cast of the shared singleton, so empty() always returns the same object
        // whatever T is.
        return EMPTY;
    }

    /**
     * Returns an Optional that wraps the Object.
     */
    public static Optional of(Object value) {
        return new Optional(value);
    }

    /**
     * If the value is null, then it returns an empty Optional. Otherwise, it returns an Optional
     * that wraps the Object.
     */
    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.empty() : Optional.of(value);
    }

    /**
     * Returns true if the Objects contained by both Optionals are equal. That is, the result of (o1.equals(o2)).
     */
    @Override
    public boolean equals(Object obj) {
        // Two empty Optionals are both the EMPTY object, so they match here.
        if (this == obj) {
            return true;
        }
        // Also returns false for a null argument, since instanceof fails on null.
        if (!(obj instanceof Optional)) {
            return false;
        }

        Optional other = (Optional) obj;
        return Objects.equals(value, other.value);
    }

    /**
     * Returns the object contained in the Optional. If the object is null, then a NoSuchElementException is thrown.
     */
    public Object get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * Returns the hashcode of the value. Just calls {@link Objects#hashCode(Object)}.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * If a value is present, {@code consumer.accept(value)} is called.
     */
    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            // Unchecked cast, because value is stored as Object since of() accepts any Object.
            consumer.accept((T) value);
        }
    }

    /**
     * Returns true if there is a non-null value contained in the {@link Optional}.
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * Returns the value if present, otherwise returns the provided default value.
     */
    public T orElse(T other) {
        // other is returned unchanged, so orElse(null) yields null when empty.
        return value != null ? (T) value : other;
    }

    /**
     * Returns a string representation of the {@link Optional}.
     */
    @Override
    public String toString() {
        // A wrapped Integer 5 gives "Optional[5]".
        return value != null
                ? String.format("Optional[%s]", value)
                : "Optional.empty";
    }
}
