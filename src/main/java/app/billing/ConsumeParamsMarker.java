package app.billing;

/**
 * Marker type of the unused constructor argument of the params class it is named after; callers
 * pass null.
 */
final class ConsumeParamsMarker {
    /**
     * Never instantiated; only null is ever passed for this type.
     */
    private ConsumeParamsMarker() {
    }
}
