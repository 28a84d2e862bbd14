/*
 * Shows one puzzle pack as a horizontally scrolling gallery of pictures, followed by a single
 * trailing placeholder item. The fragment resolves the pack from the "selectedUid" argument,
 * builds the recycler in onCreateView and posts the adapter's creation until after the view
 * exists. The adapter sizes every bitmap to a 3:2 box that fits the available height, draws edge
 * fades, an optional cutter overlay and an optional mirrored reflection, and substitutes a shared
 * background image for pictures that are hidden. SelectionHandler saves the selected position in
 * per-pack preferences, tells the host and places a label under the selected item. Tapping the
 * selected item opens it through the host, tapping any other item scrolls to it, and each
 * picture's select button toggles its membership in FavouritesStore.
 */
package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.FavouritesStore;
import com.syvorio.jigsawgenius.PuzzlePack;
import com.syvorio.jigsawgenius.PuzzlePackCollection;
import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.SpacingItemDecoration;
import com.syvorio.jigsawgenius.ThemeManager;

import app.util.BitmapDecoder;
import app.util.Size;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the state that the nested GalleryAdapter and SelectionHandler read and write directly.
 * That covers source, selectedIndex, packPreferences, galleryRecycler, the label fields and
 * backgroundDrawable.
 */
public class GalleryFragment2 extends GalleryFragment {
    private final int placeholderRes = R.drawable.ic_gallery_placeholder;
    /**
     * Null until loadSource runs. After that it is never null, because an EmptyPuzzlePack replaces
     * a failed lookup.
     */
    private PuzzlePack source = null;
    /**
     * Adapter position last reported by onSelected, or -1 before any selection. Tapped positions
     * are compared with it to choose between opening an item and scrolling to it.
     */
    private int selectedIndex = -1;
    /**
     * Preferences file named after the pack uid, opened by GalleryAdapter.setSource. It stores the
     * last selected position under "pSelectedPicture".
     */
    private SharedPreferences packPreferences = null;

    private GalleryRecyclerView galleryRecycler;
    private final Drawable overlayDrawable = null;
    /**
     * Reloaded in onCreateView and onResume. createBackgroundBitmap reads it only when its cached
     * bitmap is rebuilt, so a newer theme shows only after that cache is cleared.
     */
    private Drawable backgroundDrawable;
    private FrameLayout containerView;

    /**
     * When true, the label's top edge is placed at the item's bottom edge. When false, the label's
     * bottom edge sits labelMargin above the item's bottom edge. The adapter forces this to false
     * in one reflection case.
     */
    private boolean labelAbove = false;
    private int labelMargin;
    private SimpleDateFormat dateFormat;
    private String lockedLabelText;
    /**
     * Set to null when the layout has no label or the transition policy has flag 8. Every label
     * method returns early on null.
     */
    private TextView labelView = null;
    private GalleryAdapter adapter = null;
    /**
     * The label margins are computed once, from the first child of the first selected item view,
     * and this flag is never reset.
     */
    private boolean labelPositioned = false;

    /**
     * Clearing the tag makes the next updateLabel treat any text as new, so the label fades back
     * in. The fade-out starts only if the label is not already fully transparent.
     */
    private void hideLabel() {
        if (labelView != null) {
            labelView.setTag(null);
            labelView.animate().cancel();
            if (labelView.getAlpha() != 0f)
                labelView.animate()
                        .alpha(0f)
                        .setDuration(100L);
        }
    }

    /**
     * Runs as a posted task from onViewCreated, and does nothing if the fragment is already
     * detached. A single SelectionHandler serves both as the recycler's selection listener and as
     * the adapter's click listener.
     */
    private void setupAdapter() {
        if (getActivity() == null) return;

        SelectionHandler listener = new SelectionHandler();
        galleryRecycler.setOnSelectionListener(listener);
        // The constructor ends by calling setSource, which opens packPreferences and scrolls to
        // the saved position.
        adapter = new GalleryAdapter(this, source);
        adapter.setListener(listener);
        galleryRecycler.setAdapter(adapter);
    }

    /**
     * Looks up the solved state with the pack and key returned by setPictureNumber, not with the
     * raw index. PictureViewHolder.bind maps the index the same way.
     */
    private boolean isPictureSolved(PuzzlePack pack, int pictureNumber) {
        pack = pack.setPictureNumber(pictureNumber);
        int key = pack.getPictureNumberValue();
        return pack.hasSeenPicture(key, getContext());
    }

    /**
     * Must run before setupAdapter, because the adapter constructor reads galleryRecycler and its
     * transition policy.
     */
    private void setupRecyclerView(@NonNull ViewGroup containerView) {
        galleryRecycler = containerView.findViewById(R.id.frgGallery_recycler);
        galleryRecycler.setHasFixedSize(false);

        GalleryLayoutManager manager = new GalleryLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        galleryRecycler.setLayoutManager(manager);
        galleryRecycler.addItemDecoration(new SpacingItemDecoration(SpacingItemDecoration.Orientation.HORIZONTAL,
                galleryRecycler.getItemSpacing(), true));

        // The label is found in the same container the recycler lives in. When the transition
        // policy has flag 8, the label is hidden and dropped, so every later label call becomes a
        // no-op.
        labelView = containerView.findViewById(R.id.txtReward);
        GalleryTransformPolicy transition = galleryRecycler.getTransitionPolicy();

        if ((labelView != null) && transition.hasFlag(8)) {
            labelView.setVisibility(View.GONE);
            labelView = null;
        }
    }

    /**
     * The uid is stored under "selectedUid". onCreateView reads that key and setFilter rewrites
     * it; an empty string means no pack.
     */
    public static Fragment newInstance(String puzzleUid) {
        Fragment frp = new GalleryFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("selectedUid", puzzleUid);
        frp.setArguments(bundle);
        return frp;
    }

    /**
     * The favourites store is tried first and kept when its uid matches; otherwise the pack comes
     * from the collection. With an empty uid the current source stays unchanged. Only a null
     * result is replaced by EmptyPuzzlePack, so later code can call the source without null
     * checks.
     */
    private void loadSource(String selectedUid) {
        if (!selectedUid.isEmpty()) {
            Context ctx = requireContext();
            source = FavouritesStore.getInstance(ctx);
            if (!source.getUid().equals(selectedUid)) {
                source = PuzzlePackCollection.getInstance(ctx).getPack(selectedUid);
            }
        }

        if (source == null)
            source = new PuzzlePack.EmptyPuzzlePack();

    }

    /**
     * Ignores the call when there is no context or source, or when the index is out of range. That
     * includes the placeholder position (index equal to the picture count) and NO_POSITION (-1).
     */
    private void setPictureState(int index, boolean state) {
        Context context = getContext();
        if ((context == null) || (source == null) || (index < 0) || (index >= source.getPictureCount()))
            return;

        // The pack and key come from setPictureNumber, so the favourite is recorded against the
        // pack the picture belongs to.
        PuzzlePack pack = source.setPictureNumber(index);
        FavouritesStore favouritesStore = FavouritesStore.getInstance(context);
        int key = pack.getPictureNumberValue();

        if (state) { // selected
            favouritesStore.add(pack, key);
        } else {
            favouritesStore.remove(pack, key);
        }

        // For a favourites source, setSource is called. It resets the list only if the store's
        // getKey() differs from the key recorded earlier. Any other source is simply rebound.
        if (adapter != null) {
            if (source instanceof FavouritesStore)
                adapter.setSource(source);
            else
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Converts screen coordinates into container coordinates by subtracting the container's top.
     * For example, with the item bottom at 900 and the container top at 100, labelAbove gives a
     * top margin of 800. Otherwise a label 60 tall with labelMargin 16 gets 800 - 76 = 724. The
     * view must be a NewGalleryContainer, or the cast throws.
     */
    private void positionLabel(@NonNull View view) {
        if ((labelView == null) || labelPositioned) return;

        ViewGroup container = (NewGalleryContainer) view;
        if (container.getChildCount() <= 0) return;

        View item = container.getChildAt(0);
        // One array is reused for both screen-position lookups; index 1 holds y.
        int selected[] = new int[2];

        item.getLocationOnScreen(selected);
        int itemBottom = selected[1] + item.getHeight();

        containerView.getLocationOnScreen(selected);
        int containerTop = selected[1];

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) labelView.getLayoutParams();
        if (labelAbove) {
            params.setMargins(0, itemBottom - containerTop, 0, 0);
        } else {
            int height = labelView.getHeight() + labelMargin;
            params.setMargins(0, itemBottom - containerTop - height, 0, 0);
        }

        labelView.setLayoutParams(params);
        labelPositioned = true;
    }

    /**
     * Uses the theme that is current when called. requireContext throws if the fragment is
     * detached.
     */
    private void loadBackground() {
        Context context = this.requireContext();
        backgroundDrawable = ThemeManager.getCurrentThemeFor(context).galleryBackground.getDrawable(context, null);
    }

    /**
     * Only PUZZLE items produce text. Every other type leaves the text empty, which hides the
     * label.
     */
    private void updateLabel(PuzzlePack source, int index) {
        if (labelView == null) return;

        ItemType type = ItemType.typeOf(source, index);
        String labelText = "";

        if (type == ItemType.PUZZLE) {
            // For phased packs an unsolved picture shows the locked text when unavailable, otherwise
            // the date it unlocked; solved or unphased pictures show their name, read from the pack
            // the picture belongs to (the source pack for a favourite).
            if (source.isPhased() && !isPictureSolved(source, index))
                if (!source.isPictureAvailable(index))
                    labelText = lockedLabelText;
                else
                    labelText = dateFormat.format(source.getPhaseDate(index));
            else {
                PuzzlePack pack = source.setPictureNumber(index);
                labelText = pack.getPictureName(pack.getPictureNumberValue());
            }
        }

        if (labelText.isEmpty()) {
            hideLabel();
            return;
        }

        // The tag holds the text currently shown. Re-selecting an item with the same text does not
        // restart the fade-in.
        if (!labelText.equals(labelView.getTag())) {
            labelView.animate().cancel();
            labelView.setAlpha(0f);
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(labelText);
            labelView.animate().alpha(1f).setDuration(100L);
            labelView.setTag(labelText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        labelAbove = resources.getBoolean(R.bool.gallery_label_above);
        labelMargin = resources.getDimensionPixelOffset(R.dimen.gallery_label_margin);

        // Phase dates use a pattern from resources, formatted in the device's default locale and
        // time zone.
        dateFormat = new SimpleDateFormat(resources.getString(R.string.phase_date_format), Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        lockedLabelText = resources.getString(R.string.text_error_unavailable);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root must be a FrameLayout. positionLabel measures against it, and casts the label's
        // params to FrameLayout.LayoutParams.
        containerView = (FrameLayout) inflater.inflate(R.layout.frg_gallery, container, false);

        // Arguments exist when the fragment was created through newInstance. A missing key yields
        // an empty string, which loadSource treats as "keep the current source".
        String selectedUid = getArguments().getString("selectedUid", "");
        loadSource(selectedUid);
        loadBackground();

        setupRecyclerView(containerView);
        return containerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadBackground();
        if ((adapter != null) && (selectedIndex != adapter.getItemCount() - 1))
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers adapter creation to a later turn of the main thread's message loop, after
        // the view has been returned and attached.
        galleryRecycler.post(this::setupAdapter);
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.restoreScrollPosition();
        }
    }

    @Override
    public void setFilter(String puzzleUid) {
        getArguments().putString("selectedUid", puzzleUid);
        loadSource(puzzleUid);

        if (adapter != null)
            adapter.setSource(source);
    }

    /**
     * Positions 0 through pictureCount - 1 are pictures, and the last position is the placeholder.
     * An archived pack shows only the placeholder.
     */
    private static class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.BaseViewHolder> {
        private final GalleryFragment2 fragment;
        private final boolean showDecoration;
        private final boolean showReflection;
        private final Bitmap.Config bitmapConfig;
        /**
         * A mutable target size shared by every bind and decode, kept at a 3:2 ratio through
         * setHeightRatio. updateSize rewrites it before each bind.
         */
        private final Size size;
        /**
         * Upper bound for the item height, taken from the initial 3:2 fit.
         */
        private final int maxHeight;
        private final int reflectionHeight;

        private final LayoutInflater inflater;

        private PuzzlePack source;
        /**
         * The parent content height seen by the last updateSize call. Starting at -1 makes the
         * first measurement count as a change.
         */
        private int lastHeight = -1;
        /**
         * One canvas is retargeted with setBitmap for every decoration and reflection draw, so
         * these draws must happen one after another on the main thread.
         */
        private final Canvas reflectionCanvas = new Canvas();
        private Matrix flipMatrix;
        private Paint topFadePaint, bottomFadePaint;
        private Paint reflectionPaint;
        private final int itemSpacing;
        private final boolean cutterEnabled;
        private Paint cutterPaint = null;
        private Bitmap cutterBitmap = null;

        /**
         * Holds source.getKey(), not the uid. setSource compares against it to skip redundant
         * resets.
         */
        private String lastUid = "";
        /**
         * Cached hidden-picture background. It is cleared by setSource and by
         * restoreScrollPosition on a height change.
         */
        private Bitmap backgroundBitmap = null;

        private OnItemClickListener listener = null;

        GalleryAdapter(@NonNull GalleryFragment2 fragment, PuzzlePack source) {
            this.fragment = fragment;
            inflater = LayoutInflater.from(fragment.requireActivity());
            Resources res = this.fragment.getResources();
            GalleryRecyclerView recycler = this.fragment.galleryRecycler;
            GalleryTransformPolicy transition = recycler.getTransitionPolicy();
            // Decoration is off when the transition policy has flag 6. Reflection is off when flag
            // 1 is set or the resource disables it.
            showDecoration = !transition.hasFlag(6);

            boolean allowReflection = res.getBoolean(R.bool.enable_gallery_reflection);
            showReflection = !transition.hasFlag(1) && allowReflection;
            // "pGalleryCutter" is read from the fragment's preferences once, so changing it takes
            // effect only for a new adapter.
            cutterEnabled = this.fragment.preferences.getBoolean("pGalleryCutter", false);
            bitmapConfig = Bitmap.Config.ARGB_8888;

            int maxWidth = res.getDimensionPixelSize(R.dimen.gallery_max_size);
            int maxHeight = res.getDimensionPixelSize(R.dimen.gallery_item_size);

            // The initial size has a 3:2 ratio derived from the max-size and item-size dimensions.
            // Its height becomes maxHeight, the cap used by updateSize.
            size = Size.fitAspect(maxWidth, maxHeight, 3, 2);
            this.maxHeight = size.height;
            reflectionHeight = res.getDimensionPixelSize(R.dimen.gallery_reflection_size);
            itemSpacing = res.getDimensionPixelSize(R.dimen.gallery_item_spacing);

            // When reflection is allowed but flag 1 is set, the reflection strip's height is added
            // to the item height. The label is then switched to the layout that ends labelMargin
            // above the item's bottom edge.
            if (allowReflection && transition.hasFlag(1)) {
                size.setHeightRatio(size.height + reflectionHeight, 3, 2);
                this.fragment.labelAbove = false;
            }

            // The paints are built only when some decoration will be drawn. Otherwise they stay
            // null and decorateView never touches them.
            if (showDecoration || showReflection) {
                int gradientColors[] = new int[]{0, Color.WHITE};
                PorterDuffXfermode dstInXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
                Shader topShader, bottomShader;

                // Both fade shaders run from y 0 to y 2 in canvas coordinates and clamp beyond
                // that range. Under DST_IN, the bitmap keeps the shader's alpha, so the top two
                // rows fade from transparent to opaque.
                topShader = new LinearGradient(0f, 0f, 0f, 2f, gradientColors[0], gradientColors[1],
                        Shader.TileMode.CLAMP);
                topFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                topFadePaint.setXfermode(dstInXfermode);
                topFadePaint.setShader(topShader);

                bottomShader = new LinearGradient(0f, 0f, 0f, 2f, gradientColors[1], gradientColors[0],
                        Shader.TileMode.CLAMP);
                bottomFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bottomFadePaint.setXfermode(dstInXfermode);
                bottomFadePaint.setShader(bottomShader);

                // The reflection keeps at most alpha 0x68 (104 of 255) at its top row, falling to
                // 0 over reflectionHeight rows.
                int reflectionColors[] = new int[]{0x68FFFFFF, 0x00FFFFFF};
                Shader reflectionShader = new LinearGradient(0f, 0f, 0f, (float) reflectionHeight,
                        reflectionColors[0], reflectionColors[1], Shader.TileMode.CLAMP);

                flipMatrix = new Matrix();
                // A vertical flip, applied when the bottom strip is cut out, so the reflection
                // mirrors the picture.
                flipMatrix.preScale(1f, -1f);
                reflectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                reflectionPaint.setXfermode(dstInXfermode);
                reflectionPaint.setShader(reflectionShader);
            }

            if (cutterEnabled) {
                cutterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                PorterDuffXfermode srcOverXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
                cutterPaint.setXfermode(srcOverXfermode);
                Context ctx = fragment.requireContext();
                // Decoded at the size set during construction. Later size changes do not decode it
                // again.
                cutterBitmap = BitmapDecoder.decodeResourceToSize(ctx, R.drawable.ic_gallery_placeholder, size, bitmapConfig, null);
            }

            setSource(source);
        }

        /**
         * Height is the parent's height minus the vertical padding of the parent and the recycler,
         * minus each helper's vertical padding. It is then capped at maxHeight, rounded down to an
         * even number, and the width is set for 3:2. For example, parent 700 with paddings
         * 20+20+10+10 gives 640, and helper padding 8+8 gives 624. A maxHeight of 600 caps it to
         * 600, so the width is 900. The method returns true only when the parent measurement
         * changed; helper padding does not count.
         */
        private boolean updateSize(View... helpers) {
            GalleryRecyclerView recycler = this.fragment.galleryRecycler;
            boolean doRebind = false;
            int height = size.height;

            ViewParent viewParent = recycler.getParent();
            if (viewParent instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) viewParent;

                height = parent.getHeight()
                        - parent.getPaddingTop()
                        - parent.getPaddingBottom()
                        - recycler.getPaddingTop()
                        - recycler.getPaddingBottom();

                if (height != lastHeight)
                    doRebind = true;

                lastHeight = height;

                for (View view : helpers) {
                    if (view == null) continue;
                    height -= view.getPaddingTop() + view.getPaddingBottom();
                }
            }

            height = Math.min(height, maxHeight);
            // An even height keeps the 3:2 width whole. For example, 601 becomes 600, giving width
            // 900.
            height &= ~(0x01); // make sure height is an even number

            size.setHeightRatio(height, 3, 2);
            return doRebind;
        }

        /**
         * With the "scrollAhead" feature, the target moves one item past the tapped one, away from
         * the current selection. It is clamped to 0 and to the last index. For example, with
         * selection 5, tapping 3 scrolls to 2 and tapping 7 scrolls to 8.
         */
        private void scrollAfterSelection(@NonNull final BaseViewHolder viewHolder) {
            if (fragment.galleryRecycler == null)
                return;

            int position = viewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            if (Catalogue.instance != null && Catalogue.instance.hasFeature("scrollAhead")) {
                // step one item further in the direction of the tapped item
                if (position < fragment.selectedIndex) {
                    if (position > 0) position--;
                } else {
                    int itemCount = getItemCount() - 1;
                    position = Math.min(itemCount, position + 1);
                }
            }

            fragment.galleryRecycler.smoothScrollToPosition(position);
        }

        private Bitmap createBackgroundBitmap() {
            // Built once and copied for every hidden picture until setSource or a size change in
            // restoreScrollPosition clears it; it depends on size and the fragment background at
            // the time of first use. Each item gets its own copy because decorateView draws its
            // fades into the bitmap it is given.
            if (backgroundBitmap == null) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);

                // DENSITY_NONE stops the bitmap from being rescaled for screen density when drawn.
                backgroundBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                backgroundBitmap.setHasAlpha(true);
                backgroundBitmap.setDensity(Bitmap.DENSITY_NONE);

                Canvas canvas = new Canvas(backgroundBitmap);
                Drawable background = fragment.backgroundDrawable;
                background.setBounds(0, 0, size.width, size.height);
                background.draw(canvas);

                // The decoration overlay is decoded at the current size and drawn over the themed
                // background.
                Bitmap overlay = BitmapDecoder.decodeResourceToSize(fragment.requireContext(), R.drawable.ic_gallery_bg_decoration, size, bitmapConfig, null);
                canvas.drawBitmap(overlay, 0, 0, paint);
            }

            // Returns a mutable copy, because Canvas.setBitmap in decorateView requires a mutable
            // bitmap.
            return backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        /**
         * Draws into the given bitmap in place: the cutter (real pictures only), the overlay and
         * the edge fades. It then shows the bitmap. The bitmap must be mutable and at least
         * size.height tall, since the reflection is cut from its bottom reflectionHeight rows. A
         * null bitmap leaves both views unchanged, so a recycled holder stays cleared.
         */
        void decorateView(ImageView imageView, ImageView reflection, Bitmap bitmap, boolean isPicture) {
            if (bitmap == null) return;
            int width = size.width;
            int height = size.height;

            if (showDecoration) {
                bitmap.setHasAlpha(true);
                reflectionCanvas.setBitmap(bitmap);
                // The cutter is drawn at the origin with SRC_OVER, over the picture's pixels.
                if (cutterEnabled && isPicture)
                    reflectionCanvas.drawBitmap(cutterBitmap, 0f, 0f, cutterPaint);
                if (fragment.overlayDrawable != null) {
                    fragment.overlayDrawable.setBounds(0, 0, width, height);
                    fragment.overlayDrawable.draw(reflectionCanvas);
                }

                reflectionCanvas.drawRect(0f, 0f, width, 2f, topFadePaint);
                reflectionCanvas.drawRect(0f, height - 2f, width, height, bottomFadePaint);
            }

            imageView.setImageBitmap(bitmap);

            if (showReflection) {
                // Cuts the bottom strip, flips it through flipMatrix and copies it to a mutable
                // bitmap. DST_IN then applies the reflection fade to that copy.
                Bitmap reflectionBitmap = Bitmap.createBitmap(bitmap, 0, height - reflectionHeight, width,
                        reflectionHeight, flipMatrix, true)
                        .copy(Bitmap.Config.ARGB_8888, true);

                if (reflectionBitmap != null) {
                    reflectionBitmap.setHasAlpha(true);
                    reflectionCanvas.setBitmap(reflectionBitmap);
                    reflectionCanvas.drawRect(0f, 0f, width, reflectionHeight, reflectionPaint);
                    reflection.setImageBitmap(reflectionBitmap);
                } else {
                    Log.e("FrgRecyclerGallery", "GalleryAdapter:decorateView failed to build reflection image");
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int itemIndex) {
            holder.bind(this, itemIndex);
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layoutResId;
            BaseViewHolder viewHolder;
            View view;

            switch (viewType) {
                case 0:
                    layoutResId = R.layout.adpt_gallery;
                    view = inflater.inflate(layoutResId, parent, false);
                    viewHolder = new PictureViewHolder(view, showReflection);
                    break;

                case 1:
                    layoutResId = R.layout.adpt_gallery_empty;
                    view = inflater.inflate(layoutResId, parent, false);
                    viewHolder = new PlaceholderViewHolder(view, showReflection);
                    break;

                default:
                    throw new RuntimeException("GalleryAdapter: invalid View Type");
            }

            return viewHolder;
        }

        @Override
        public void onViewRecycled(@NonNull BaseViewHolder holder) {
            super.onViewRecycled(holder);
            // Clearing the images drops the views' references to the large bitmaps while holders
            // wait in the pool.
            holder.clearImages();
        }

        /**
         * Acts only when the parent has been laid out with a height greater than 0 and updateSize
         * reports a change. It then drops the cached background, rebinds everything and posts a
         * scroll to the saved position. That position is clamped to [0, count - 2], so it lands no
         * further than the last picture; for an archived pack, count - 2 = -1 becomes 0.
         */
        void restoreScrollPosition() {
            GalleryRecyclerView recycler = this.fragment.galleryRecycler;
            ViewParent viewParent = recycler.getParent();

            if ((viewParent instanceof ViewGroup)
                    && (((ViewGroup) viewParent).getHeight() > 0)
                    && updateSize()) {
                backgroundBitmap = null;
                notifyDataSetChanged();

                if (this.fragment.packPreferences != null) {
                    final int position = Math.max(0, Math.min(this.fragment.packPreferences
                                    .getInt("pSelectedPicture", 0),
                            getItemCount() - 2));
                    fragment.galleryRecycler.post(() -> scrollRecyclerTo(position));
                }
            }
        }

        private void scrollRecyclerTo(int position) {
            this.fragment.galleryRecycler.smoothScrollToPosition(position);
        }

        private void scrollRecyclerToDeferred(int pos) {
            this.fragment.galleryRecycler.smoothScrollToPosition(pos);
        }

        /**
         * Does nothing when given the same object with the same key; the source must be non-null,
         * because getKey is called on it. Otherwise it resets the cache, rebinds and opens the
         * pack's preferences. For example, with 10 pictures the count is 11, so the saved position
         * is clamped to 9.
         */
        void setSource(PuzzlePack source) {
            if ((source == this.source) && lastUid.equals(source.getKey()))
                return;

            this.source = source;
            lastUid = source.getKey(); // record the new key and prevent unnecessary bitmap rebinding
            backgroundBitmap = null; // flush bg to match the new source
            notifyDataSetChanged();

            int position = 0;
            String uid = source.getUid();
            fragment.packPreferences = fragment.requireContext().
                    getSharedPreferences(uid, Context.MODE_PRIVATE);

            // restore the gallery position saved in shared preferences
            position = Math.max(0, Math.min(fragment.packPreferences.getInt("pSelectedPicture", 0), getItemCount() - 2));

            LinearLayoutManager lm = (LinearLayoutManager) fragment.galleryRecycler.getLayoutManager();
            // Jumps without animation so the next layout starts at the restored item. The posted
            // smooth scroll then settles on the same position after layout.
            if (lm != null) lm.scrollToPositionWithOffset(position, 0);

            int restoredPosition = position;
            fragment.galleryRecycler.post(() -> scrollRecyclerToDeferred(restoredPosition));
        }

        void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            if (source == null) return 0;
            if (source.isArchived()) return 1;
            return source.getPictureCount() + 1; // one more for a placeholder
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the placeholder (type 1). For an archived pack that is
            // position 0.
            if (position == getItemCount() - 1)
                return 1;
            return 0;
        }

        interface OnItemClickListener {
            void onItemClick(int selectedIndex);
        }

        /**
         * A non-static inner class, so holders can reach the adapter's listener and
         * scrollAfterSelection directly.
         */
        abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final View rootView;
            final ImageView imageView;
            final ImageView reflectionView;

            BaseViewHolder(View view, boolean showReflection) {
                super(view);
                rootView = view;

                rootView.setOnClickListener(this);
                imageView = rootView.findViewById(R.id.adpGallery_image);

                View reflection = rootView.findViewById(R.id.adpGallery_reflection);
                // With reflections off, the reflection view is removed from its parent so it takes
                // no space, and reflectionView stays null. decorateView touches reflectionView
                // only when showReflection is true.
                if (!showReflection && (reflection != null)) {
                    ViewGroup parent = (ViewGroup) reflection.getParent();
                    if (parent != null) parent.removeView(reflection);
                    reflection = null;
                }

                reflectionView = (ImageView) reflection;
            }

            void showBitmap(GalleryAdapter adapter, Bitmap bitmap, boolean isPicture) {
                adapter.decorateView(imageView, reflectionView, bitmap, isPicture);
            }

            void clearImages() {
                if (imageView != null) imageView.setImageDrawable(null);
                if (reflectionView != null) reflectionView.setImageDrawable(null);
            }

            @Override
            public void onClick(View v) {
                // Tapping the already selected item opens it through the listener; tapping any
                // other item scrolls toward it instead.
                int selectedIndex = this.getAdapterPosition();
                if (selectedIndex == fragment.selectedIndex) {
                    if (listener != null)
                        listener.onItemClick(fragment.selectedIndex);
                } else {
                    scrollAfterSelection(this);
                }
            }

            protected abstract void bind(GalleryAdapter adapter, int itemIndex);
        }

        private class PlaceholderViewHolder extends BaseViewHolder {
            PlaceholderViewHolder(View view, boolean showReflection) {
                super(view, showReflection);
            }

            @Override
            public void bind(GalleryAdapter adapter, int itemIndex) {
                // The root and image padding are subtracted so the decoded bitmap fits inside this
                // item's own padding.
                GalleryAdapter.this.updateSize(rootView, imageView);
                Context ctx = adapter.fragment.requireContext();
                // The end image is decoded again on every bind, at the size just computed.
                Bitmap bitmap = BitmapDecoder.decodeResourceToSize(ctx, R.drawable.ic_gallery_end, adapter.size, adapter.bitmapConfig, null);
                showBitmap(adapter, bitmap, false);
            }
        }

        private class PictureViewHolder extends BaseViewHolder {
            private final ImageView thumbnail;
            private final ImageButton selectButton;

            PictureViewHolder(View view, boolean showReflection) {
                super(view, showReflection);
                thumbnail = view.findViewById(R.id.adpGallery_thumbnail);
                selectButton = view.findViewById(R.id.adpGallery_sel_button);
                selectButton.setOnClickListener(this::onSelectClicked);
            }

            /**
             * Flips the button state at once, then records it. setPictureState ignores
             * NO_POSITION, so a tap during removal only changes the button.
             */
            private void onSelectClicked(View v) {
                boolean state = !selectButton.isSelected();
                selectButton.setSelected(state);
                int position = this.getAdapterPosition();
                fragment.setPictureState(position, state);
            }

            @Override
            public void bind(GalleryAdapter adapter, int itemIndex) {
                GalleryAdapter.this.updateSize(rootView, imageView);

                // Without a context, only the cached background copy is shown, and the status
                // views keep whatever an earlier bind set.
                Context ctx = adapter.fragment.getContext();
                if (ctx == null) {
                    showBitmap(adapter, adapter.createBackgroundBitmap(), false);
                    return;
                }

                // Maps the adapter index to the owning pack and its number. Solved, available and
                // favourite states are all looked up with that pair.
                PuzzlePack source = adapter.source.setPictureNumber(itemIndex);
                int number = source.getPictureNumberValue();
                boolean solved = source.hasSeenPicture(number, ctx);
                boolean available = source.isPictureAvailable(number);

                // A solved picture shows a check and an unavailable one shows a lock; otherwise
                // the thumbnail is hidden. Only available pictures get a select button.
                if (solved)
                    thumbnail.setImageResource(R.drawable.ic_thumb_check);
                else if (!available)
                    thumbnail.setImageResource(R.drawable.ic_thumb_lock);

                thumbnail.setVisibility((solved || !available) ? View.VISIBLE : View.GONE);
                selectButton.setVisibility(available ? View.VISIBLE : View.GONE);

                FavouritesStore favouritesStore = FavouritesStore.getInstance(ctx);
                boolean selected = favouritesStore.contains(source, number);
                selectButton.setSelected(selected);

                Bitmap bitmap;
                boolean isPicture;

                // A real picture is shown when it is solved, or when neither the pack nor the
                // "pHidePictures" preference hides pictures. Otherwise the background copy is
                // used, and decorateView skips the cutter for it.
                if (solved
                        || ((!source.isHidePictures()) && !adapter.fragment.preferences.getBoolean("pHidePictures", false))) {
                    isPicture = true;
                    // The picture is loaded from the adapter's own source using the raw index, at
                    // the current size.
                    bitmap = adapter.source.getPicture(adapter.fragment.getActivity(), itemIndex,
                            adapter.size, adapter.bitmapConfig);
                } else {
                    bitmap = adapter.createBackgroundBitmap();
                    isPicture = false;
                }

                // A missing bitmap is only logged. decorateView then leaves the image view
                // unchanged.
                if (bitmap == null)
                    Log.w("FrgRecyclerGallery", "PictureViewHolder UID = " + source.getUid()
                            + "; Picture number = " + itemIndex);

                showBitmap(adapter, bitmap, isPicture);
            }
        }
    }

    /**
     * Handles selection reports from the recycler and open requests from the adapter for this
     * fragment.
     */
    private class SelectionHandler implements GalleryAdapter.OnItemClickListener,
            GalleryRecyclerView.OnSelectionListener {

        /**
         * Returns null when the recycler's adapter is not a GalleryAdapter. onSelected then hides
         * the label.
         */
        private PuzzlePack getSourceOf(@NonNull RecyclerView recycler) {
            RecyclerView.Adapter<?> adapter = recycler.getAdapter();
            PuzzlePack source = null;

            if (adapter instanceof GalleryAdapter)
                source = ((GalleryAdapter) adapter).source;

            return source;
        }

        /**
         * NO_POSITION hides the label and leaves selectedIndex unchanged. Otherwise it records the
         * index and informs the host, and the label updates only for a PUZZLE item whose holder is
         * currently laid out.
         */
        @Override
        public void onSelected(@NonNull RecyclerView recycler, int index) {
            if (index == RecyclerView.NO_POSITION) {
                hideLabel();
                return;
            }

            selectedIndex = index;
            PuzzlePack source = getSourceOf(recycler);

            if (source != null) {
                GalleryFragment.ItemType type = GalleryFragment.ItemType.typeOf(source, index);
                GalleryFragment.GalleryHost host = GalleryFragment2.this.getGalleryHost();

                if (host != null)
                    host.onItemSelected(type, source, index);

                if (packPreferences != null) {
                    // Skips the write when the stored value already matches. The -1 default
                    // ensures a first selection of 0 is still saved.
                    if (index != packPreferences.getInt("pSelectedPicture", -1))
                        packPreferences.edit().putInt("pSelectedPicture", index).apply();
                }

                if (labelView != null) {
                    RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(index);

                    if ((type == GalleryFragment.ItemType.PUZZLE) && (holder != null)) {
                        positionLabel(holder.itemView);
                        updateLabel(source, index);
                    } else {
                        hideLabel();
                    }
                }
            } else {
                hideLabel();
            }
        }

        @Override
        public void onItemClick(int itemIndex) {
            GalleryFragment.GalleryHost host = getGalleryHost();

            if (host != null)
                host.onItemOpened(ItemType.typeOf(source, itemIndex), source, itemIndex);
        }
    }
}
