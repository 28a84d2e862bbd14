package host;

/**
 * Implemented by the activity that hosts the help dialog; the help page's bridge opens the store
 * through it.
 */
public interface ProgressHost {

    /**
     * Opens the store's page listing the maker's other apps.
     */
    void openOurApps();

    /**
     * Opens the store's page of this app.
     */
    void openThisApp();
}
