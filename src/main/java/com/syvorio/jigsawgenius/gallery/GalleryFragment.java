package com.syvorio.jigsawgenius.gallery;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.PuzzlePack;

/**
 * Base class for the fragments of the gallery.
 */
public abstract class GalleryFragment extends androidx.fragment.app.Fragment {

    /**
     * Interface implemented by the activity hosting this fragment to be
     * told about interactions with the gallery.
     */
    public interface GalleryHost {
        /**
         * Invoked when the user selects the picture they want to jigsaw.
         *
         * @param type      the type of the selected item
         * @param pack      the active <code>PuzzlePack</code>
         * @param position  the position of the selected item; this is either a
         *                  number between 0 and getPictureCount() - 1 or
         *                  getPictureCount() for the shop
         */
        void onItemSelected(ItemType type, PuzzlePack pack, int position);

        /**
         * Invoked when the user clicks the item or shop associated
         * with the position indicated.
         *
         * @param type      the type of the clicked item
         * @param pack      the active <code>PuzzlePack</code>
         * @param position  the position of the selected item; this is either a
         *                  number between 0 and getPictureCount() - 1 or
         *                  getPictureCount() for the shop
         */
        void onItemOpened(ItemType type, PuzzlePack pack, int position);
    }

    /**
     * This enumeration denotes the type of item at a gallery position.
     */
    public enum ItemType {
        /** A puzzle picture. */
        PUZZLE,
        /** A shop page. */
        SHOP,
        /** Not a valid position. */
        NOT_SELECTED;

        /**
         * Checks a position and identifies its type.
         * @param pack the current <code>PuzzlePack</code>
         * @param position the position to check
         * @return the type
         */
        public static ItemType typeOf(PuzzlePack pack, int position) {
            // The shop is always the slot just past the last picture, so an empty pack has only
            // the shop, at position 0.
            if (position == pack.getPictureCount()) {
                return SHOP;
            }
            if (position >= 0 && position < pack.getPictureCount()) {
                return PUZZLE;
            }
            return NOT_SELECTED;
        }
    }

    SharedPreferences preferences;

    /**
     * Returns the {@link GalleryFragment.GalleryHost}.
     *
     * @return The {@link GalleryFragment.GalleryHost}, or null if the
     *         activity is not one.
     */
    public GalleryHost getGalleryHost() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // Returns null instead of throwing when the fragment is detached or hosted by another
        // activity.
        return (activity instanceof GalleryHost)
                ? (GalleryHost) activity : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceDefaults.getPreferences(requireActivity());
    }

    public abstract void refresh();
    public abstract void setFilter(String filter);

    @SuppressWarnings({"NullableProblems", "RedundantSuppression"})
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
