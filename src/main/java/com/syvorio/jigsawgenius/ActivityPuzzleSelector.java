/*
 * Pack changes from PuzzlePackCollection arrive through onChanged, which rebuilds the row of pack
 * items with favourites first and selects one; the selected uid either refilters the gallery
 * fragment in place or creates a new one. Opening an available picture leads to the shape-and-size
 * dialog, whose confirmed result in onDialogAction stores the pack and picture in preferences and
 * starts ActivityJigsaw. Dialog results come back by the ids below, and the message of the day is
 * checked on every resume. The shop page's callbacks pass through to BillingManager and
 * EntitlementManager.
 */
package com.syvorio.jigsawgenius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvorio.jigsawgenius.gallery.GalleryFragment;
import com.syvorio.jigsawgenius.gallery.GalleryFragment2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.ProgressHost;

import com.syvorio.jigsawgenius.billing.BillingManager;

/**
 * The puzzle selector: the installed packs, a gallery of the chosen pack's pictures with the shop
 * slot, and the settings, help and message-of-the-day dialogs. Opening a picture asks for the
 * shape and size, then starts the puzzle.
 */
public final class ActivityPuzzleSelector
        extends BaseActivity
        implements
            GalleryFragment.GalleryHost,
            BaseDialogFragment.DialogListener,
            ProgressHost,
            PuzzlePackCollection.PackListener,
            shop.ShopListener {
    /**
     * Each id goes to a dialog's newInstance and returns as dialogId in onDialogAction; results
     * for DIALOG_SHOP and DIALOG_HELP fall through the switch and change nothing.
     */
    private static final int DIALOG_SHAPE_SIZE = 1;
    private static final int DIALOG_SHOP       = 2;
    private static final int DIALOG_SETTINGS   = 3;
    private static final int DIALOG_HELP       = 4;
    private static final int DIALOG_PROMO      = 5;

    // MessageOfTheDay's display contexts
    private static final int ON_STARTUP = 1;
    private static final int ON_RESUME  = 4;

    private LinearLayout    packList;
    /**
     * Empty means no pack has been chosen yet, which lets onChanged pick the first pack after the
     * favourites.
     */
    private String          selectedUid = "";
    /**
     * Not kept in the saved state, so a recreated activity checks messages in the startup context
     * again.
     */
    private boolean         started = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_puzzle_selector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packList = findViewById(R.id.pack_list);
        findViewById(R.id.settings_button).setOnClickListener(
                v -> showDialog(GallerySettingsDialog.newInstance(DIALOG_SETTINGS, 0)));
        findViewById(R.id.help_button).setOnClickListener(
                v -> showDialog(HelpDialog.newInstance(DIALOG_HELP)));
        PuzzlePackCollection.getInstance(this).setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume of this activity object counts as startup; every later one counts as a
        // resume.
        showDueMessage(started ? ON_RESUME : ON_STARTUP);
        started = true;
    }

    @Override
    protected void onDestroy() {
        PuzzlePackCollection.getInstance(this).setListener(null);
        super.onDestroy();
    }

    /**
     * The installed packs in the collection's order, or by name with pAlphaSort, after the
     * favourites.
     */
    @Override
    public void onChanged(ArrayList list, Date date) {
        // The copy lets the list be sorted and given the favourites entry without changing the
        // caller's list.
        final List<PuzzlePack> packs = new ArrayList<>(list);
        if (prefs.getBoolean("pAlphaSort", false)) {
            // String.valueOf turns a null name into text, so the case-insensitive compare never
            // fails on it.
            packs.sort((a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
        }
        // The favourites entry is inserted after sorting, so it always stays first.
        packs.add(0, FavouritesStore.getInstance(this));

        packList.removeAllViews();
        for (PuzzlePack pack : packs) {
            final TextView item = new TextView(this);
            item.setText(pack.getName());
            item.setTag(pack.getUid());
            item.setTextColor(0xFFFFFFFF);
            item.setBackgroundResource(R.drawable.pack_item_background);
            item.setPadding(24, 16, 24, 16);
            item.setOnClickListener(v -> selectPack((String) v.getTag()));
            packList.addView(item, new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // With nothing selected, the pack after the favourites is chosen: for [favourites, A, B]
        // that is A. With only the favourites entry, selectPack gets the empty uid.
        selectPack((selectedUid.isEmpty() && packs.size() > 1) ? packs.get(1).getUid() : selectedUid);
    }

    private void selectPack(String uid) {
        selectedUid = uid;
        for (int i = 0; i < packList.getChildCount(); i++) {
            final View item = packList.getChildAt(i);
            // uid must be non-null; exactly the items whose tag equals it end up selected.
            item.setSelected(uid.equals(item.getTag()));
        }
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.gallery_container);
        // selectedUid is set before this check, so a newly created gallery opens on the same pack.
        if (fragment instanceof GalleryFragment) {
            ((GalleryFragment) fragment).setFilter(uid);
        } else {
            showGallery();
        }
    }

    private void showGallery() {
        // Committing with state loss lets the gallery be replaced even after the activity has
        // saved its state, for example when onChanged arrives in the background.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.gallery_container, GalleryFragment2.newInstance(selectedUid))
                .commitAllowingStateLoss();
    }

    private void showDialog(BaseDialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows the first catalogue message due in this display context.
     */
    private void showDueMessage(int context) {
        final Catalogue catalogue = Catalogue.instance;
        if (catalogue == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // The state is reloaded before the check and saved right after marking, so the display
        // counts persist between visits.
        catalogue.loadState(getSharedPreferences("MotdNewPrefs", MODE_PRIVATE));
        for (MessageOfTheDay message : catalogue.getMessages()) {
            // At most one message is shown per call; the return leaves the others for a later
            // resume.
            if (message.shouldDisplay(now, context)) {
                message.markDisplayed(now, this);
                catalogue.saveState(getSharedPreferences("MotdNewPrefs", MODE_PRIVATE));
                showDialog(PromoDialog.newInstance(DIALOG_PROMO, message,
                        PuzzlePackCollection.getInstance(this).getPack(message.getUid()), R.drawable.ic_gallery_placeholder));
                return;
            }
        }
    }

    @Override
    public void onItemSelected(GalleryFragment.ItemType type, PuzzlePack pack, int position) {
    }

    @Override
    public void onItemOpened(GalleryFragment.ItemType type, PuzzlePack pack, int position) {
        // A picture that is not available, or any other item except NOT_SELECTED, opens the shop
        // for the pack with the referrer "gallery".
        if ((type == GalleryFragment.ItemType.PUZZLE) && pack.isPictureAvailable(position)) {
            // The uid and picture number given to the dialog come from the pack returned by
            // setPictureNumber, not from the gallery's pack.
            final PuzzlePack source = pack.setPictureNumber(position);
            showDialog(ShapeSizeDialog.newInstance(DIALOG_SHAPE_SIZE, source.getUid(), source.getPictureNumberValue()));
        } else if (type != GalleryFragment.ItemType.NOT_SELECTED) {
            showDialog(ShopDialogFragment.newInstance(DIALOG_SHOP, pack.getUid(), "gallery"));
        }
    }

    @Override
    public void onDialogAction(int dialogId, Bundle extra) {
        // A dialog that returns no "yes" key, such as a declined one, leaves everything unchanged.
        if ((extra == null) || !extra.containsKey("yes")) {
            return;
        }
        switch (dialogId) {
            case DIALOG_SHAPE_SIZE:
                final PuzzlePack pack = PuzzlePackCollection.getInstance(this).getPack(extra.getString("uid", ""));
                if (pack != null) {
                    // ActivityJigsaw gets its pack and picture only through these preference keys;
                    // the intent carries no extras.
                    prefs.edit()
                            .putString("jsPuzzlePack", pack.toJsonWithClass().toString())
                            .putInt("jsPictureNumber", extra.getInt("pictureNumber"))
                            .apply();
                    startActivity(new Intent(this, ActivityJigsaw.class));
                }
                break;

            case DIALOG_SETTINGS:
                if (extra.getBoolean("refreshGallery") || extra.getBoolean("refreshTopGallery")) {
                    // The pack list is rebuilt from the collection's current packs, and
                    // showGallery then creates a fresh gallery even if selectPack had just
                    // refiltered the old one.
                    onChanged(new ArrayList(PuzzlePackCollection.getInstance(this).getPacks()), new Date());
                    showGallery();
                }
                break;

            case DIALOG_PROMO:
                final String uid = extra.getString("uid", "");
                // An installed pack is simply selected. An unknown uid opens the shop with the
                // referrer "promo", and an empty uid does nothing.
                if (PuzzlePackCollection.getInstance(this).getPack(uid) != null) {
                    selectPack(uid);
                } else if (!uid.isEmpty()) {
                    showDialog(ShopDialogFragment.newInstance(DIALOG_SHOP, uid, "promo"));
                }
                break;
        }
    }

    @Override
    public void onDialogCancelled(int dialogId) {
    }

    /**
     * The shop page's free download of a pack the catalogue lists as free: it is entitled as the
     * catalogue's free packs are (state 4), so the content loader downloads it, and the purchase listeners (the page, analytics) get
     * the billing front's free-pack transaction.
     */
    @Override
    public void onDownloadFree(String uid, long ed, String referrer, String couponCode) {
        // uid is the catalogue alias here: the entitlement uses the uid converted by aliasToUid,
        // while onPurchaseComplete gets the alias unchanged.
        final ThemePack pack = (Catalogue.instance == null) ? null : Catalogue.instance.getPackByAlias(uid);
        if ((pack == null) || !pack.isFree()) {
            return;
        }
        EntitlementManager.getInstance(this).setState(Catalogue.aliasToUid(uid), 4);
        BillingManager.getInstance(this).onPurchaseComplete(uid, BillingManager.getInstance(this).getFreePack());
    }

    /**
     * The shop page's purchase: iap is the price tier the page asked getPrice for (the pictures
     * made free, PriceCache's freeImages), cols the coins spent on them.
     */
    @Override
    public void onPurchase(String uid, long iap, int type, int cols, String referrer, String couponCode) {
        // iap is cast to int before it is passed to the purchase flow.
        BillingManager.getInstance(this).launchPurchaseFlow(this, uid, (int) iap, cols, referrer, couponCode);
    }

    /**
     * Removes the pack from the device; the deferred flag keeps the content loader from
     * downloading it again until it is restored.
     */
    @Override
    public void onRemove(String uid) {
        // The deferred flag is set even when the pack is not in the collection.
        EntitlementManager.getInstance(this).setDeferred(uid, true);
        final PuzzlePack pack = PuzzlePackCollection.getInstance(this).getPack(uid);
        if (pack != null) {
            PuzzlePackCollection.getInstance(this).removePacks(java.util.Collections.singletonList(pack));
        }
    }

    /**
     * Brings a removed pack back and asks the store for the purchases it holds.
     */
    @Override
    public void onRestore(String uid, long iap) {
        EntitlementManager.getInstance(this).setDeferred(uid, false);
        // The store is asked for all of its purchases, not only the one for this uid.
        BillingManager.getInstance(this).restorePurchases();
    }

    @Override
    public void openOurApps() {
        AppStoreLauncher.openStoreListing(this);
    }

    @Override
    public void openThisApp() {
        AppStoreLauncher.openStoreForThisApp(this);
    }
}
