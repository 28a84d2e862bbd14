package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.util.BitmapDecoder;
import app.util.TaskRunner;
import app.util.DateTimeUtils;

import ui.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stores a list of favourite puzzle pictures, chosen from other packs */
public class FavouritesStore extends PuzzlePack
{

    /** Maximum size of this public store */
    private static final int MAX_PUBLIC_PHOTOS = 30;

    /** Class identifier for debugging */
    private static final String CLASS_ID = "PuzzlePackFavourites";

    /** Preferences file containing the list of favourites */
    private final SharedPreferences prefs;

    /** List of favourites entries */
    private List<FavouriteEntry> entries;

    /** Singleton reference of this class */
    private static volatile FavouritesStore instance = null;

    /** Application context */
    private final Context appContext;

    /** Synchronises to the contents of the PuzzlePackCollection
     *  so we can translate our entries to current puzzle references */
    private WeakReference<List<PuzzlePack>> sourcePuzzles;

    /** The installed packs' list that sourcePuzzles refers to, once loaded from the collection */
    private List<PuzzlePack> installedPacks;

    /** Tag constant name for showing during debugging */
    @Override
    protected String getClassName()
    {
        return CLASS_ID;
    }

    /** Holds the date of the last modified change that has been 'broadcast' */
    private Date lastModified = DateTimeUtils.minDate();
    private FavouritesListener listener = null;

    /**
     * Pictures are numbered from 0 in list order, so any index below the entry count has an entry
     * behind it.
     */
    @Override
    public boolean isPictureAvailable(int pictureNumber)
    {
        // there is only a picture if there is a favourite entry for it
        return pictureNumber < entries.size();
    }

    @Override
    boolean isDeletable()
    {
        return true;
    }

    /** Manages the callback for FavouritesStore via a listener interface */
    public interface FavouritesListener
    {
        void onLastModifiedChanged( Date lastModified );
    }

    /** Represents a single entry in the favourites list,
     * tying a picture belonging to a puzzle pack to this store */
    private static class FavouriteEntry
    {
        final PuzzlePack puzzle;
        final int pictureNumber;
        boolean puzzleStarted;

        /** Instance constructor from an API value */
        FavouriteEntry( PuzzlePack puzzle, int pictureNumber, boolean puzzleStarted )
        {
            this.puzzle = puzzle;
            this.pictureNumber = pictureNumber;
            this.puzzleStarted = puzzleStarted;
        }

        /** Instance constructor from a stored json object */
        FavouriteEntry( PuzzlePack puzzle,  JSONObject json ) throws JSONException
        {
            this.puzzle = puzzle;
            this.pictureNumber = json.getInt( "pictureNumber" );
            this.puzzleStarted = json.getBoolean( "puzzleStartedFlag" );
        }

        /** Converts our entry data into a JSON representation */
        JSONObject toJson() throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put( "uid", puzzle.getUid() );
            json.put( "pictureNumber", this.pictureNumber );
            // the pack version this entry applies to,
            // so it is removed from the list once the pack has changed
            json.put( "version", puzzle.getVersion() );
            // whether the puzzle for this entry has been started
            json.put( "puzzleStartedFlag", this.puzzleStarted );
            return json;
        }
        @Override
        public boolean equals( Object o )
        {
            if ( this == o )
            {
                return true;
            }
            if ( o == null || getClass() != o.getClass() )
            {
                return false;
            }
            FavouriteEntry that = (FavouriteEntry) o;
            return this.pictureNumber == that.pictureNumber
                    && this.puzzle.getKey().equals(that.puzzle.getKey());
        }

        @Override
        public int hashCode()
        {
            return (puzzle.getKey() + pictureNumber + puzzleStarted).hashCode();
        }
    }

    /** Class used with addBatchAsync() to perform additions, removals, updates, and reordering in one single go */
    public static class BatchFavouriteItem
    {
        final String uid;
        final int pictureNumber;
        final boolean insertion;

        /** Instance constructor */
        public BatchFavouriteItem( String uid, int pictureNumber, boolean insertion )
        {
            this.uid = uid;
            this.pictureNumber = pictureNumber;
            this.insertion = insertion;
        }

        @Override
        public boolean equals( Object o )
        {
            if ( this == o ) return true;
            if ( o == null || getClass() != o.getClass() ) return false;
            BatchFavouriteItem that = (BatchFavouriteItem) o;
            return this.pictureNumber == that.pictureNumber
                    && this.uid.equals(that.uid);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(this.uid, this.pictureNumber);
        }

        @Override
        public String toString()
        {
            return "BatchFavouriteItem{" +
                    "uid='" + uid + '\'' +
                    ", pictureNumber=" + pictureNumber +
                    ", insertion=" + insertion +
                    '}';
        }
    }

    /** Private constructor used by getInstance() */
    private FavouritesStore( Context context )
    {
        // Only the application context is kept, so this singleton never holds on to the calling
        // Activity.
        this.entries = new ArrayList<>();
        this.sourcePuzzles = new WeakReference<>(null);
        this.appContext = context.getApplicationContext();
        this.uid = "_favourites";
        this.name = context.getString(R.string.favourites_title);
        this.prefs = context.getSharedPreferences( "FavouritesPreferences", Context.MODE_PRIVATE );
    } //ctor

    /** Singleton method to obtain an instance of this class */
    public static FavouritesStore getInstance( Context context )
    {
        if ( instance == null )
        {
            synchronized (FavouritesStore.class)
            {
                if ( instance == null )
                {
                    instance = new FavouritesStore( context );
                }
            }
        }
        instance.loadInstalled();
        return instance;
    }

    /** Loads the list against the installed packs when first needed, until there are packs to load it against */
    private void loadInstalled()
    {
        final List<PuzzlePack> puzzlePacks = this.sourcePuzzles.get();
        if ( puzzlePacks == null || puzzlePacks.isEmpty() )
        {
            @SuppressWarnings("unchecked")
            final List<PuzzlePack> packs = PuzzlePackCollection.getInstance( this.appContext ).getPacks();
            if ( !packs.isEmpty() )
            {
                this.installedPacks = packs;
                load( packs );
            }
        }
    }

    /** Validate any potentially changed favourites in a batch collection, update/remove where necessary the list, then save */
    private synchronized void mergeBatch( List<BatchFavouriteItem> batch )
    {
        // Nothing changes when the batch is empty or the pack list is gone or empty, for example
        // before load has been called.
        if ( batch != null && !batch.isEmpty() )
        {
            final List<PuzzlePack> puzzlePacks = this.sourcePuzzles.get();
            if ( puzzlePacks != null && !puzzlePacks.isEmpty() )
            {
                List<FavouriteEntry> allVisible = new ArrayList<>();
                List<FavouriteEntry> newList = new ArrayList<>( MAX_PUBLIC_PHOTOS );
                for ( BatchFavouriteItem item : batch )
                {
                    // Items whose pack uid is not found in the current packs are skipped, so they
                    // neither add nor remove an entry.
                    PuzzlePack puzzle = PuzzlePackCollection.findPackIn( puzzlePacks, item.uid );
                    if ( puzzle == null )
                    {
                        // if no such puzzle, we ignore this item and continue
                        continue;
                    }
                    FavouriteEntry entry = findEntry(puzzle, item.pictureNumber);
                    // An existing entry whose puzzle has not been started is left where it is and
                    // is not counted in allVisible.
                    if ( entry != null && !entry.puzzleStarted )
                    {
                        // if the entry already exists, and not started,
                        // then we may need no change to this entry
                        // as it is already up-to-date
                        continue;
                    }
                    // if a new entry, or the puzzle has changed
                    if ( entry == null )
                    {
                        entry = new FavouriteEntry( puzzle, item.pictureNumber, true );
                    }
                    // Every item handled past this point is taken out of its old position. Only
                    // insertions are put back, at the front.
                    allVisible.add( entry );
                    if ( item.insertion )
                    {
                        newList.add( entry );
                    }
                }
                // now we have finished checks, we can update the list
                Collections.reverse( newList );
                // The remaining old entries keep their order after the new ones. The list is
                // capped at MAX_PUBLIC_PHOTOS, so the oldest tail is dropped.
                for ( FavouriteEntry entry : this.entries )
                {
                    if ( allVisible.contains(entry) )
                    {
                        continue;
                    }
                    if ( newList.size() < MAX_PUBLIC_PHOTOS )
                    {
                        newList.add( entry );
                    }
                    else
                    {
                        // exceeded list size, stop looping
                        break;
                    }
                }
                // now we have the new list, we can replace the old
                this.entries = newList;
                // and ask the store to save the changes
                save();
            }
        }
    }

    /** Validate any potentially changed favourites in a batch collection, update/remove where necessary the list, then save */
    private void addBatch( List<BatchFavouriteItem> batch )
    {
        mergeBatch( batch );
    }

    /** Adds a batch of favourites in an asynchronous (threaded) fashion */
    public void addBatchAsync( List<BatchFavouriteItem> batch ) { TaskRunner.execute(() -> addBatch(batch)); }

    /** Loads the list of favourite items from its store */
    public synchronized void load( List<PuzzlePack> allPacks )
    {
        // we need this collection as the all-packs list for validating and 'hooking up' data from favourite entries
        this.sourcePuzzles = new WeakReference<>(allPacks);
        // The list is cleared before the early return, so no stale entries remain when there are
        // no packs.
        entries.clear();
        if ( allPacks == null || allPacks.isEmpty() )
        {
            // if no puzzles then no need to see if our data entries are relevant
            return;
        }
        boolean isDirty = false;
        try
        {
            // A missing preference gives "{}", which has no "entries" array. getJSONArray then
            // throws, and the empty list is saved.
            JSONObject json = new JSONObject( this.prefs.getString("favourites", "{}") );
            JSONArray jsonArray = json.getJSONArray( "entries" );
            for ( int i = 0; i < jsonArray.length(); i++ )
            {
                JSONObject jsonObject = jsonArray.getJSONObject( i );
                String packUid = jsonObject.optString( "uid" );
                int version = jsonObject.optInt("version", 0);
                PuzzlePack puzzleFound = PuzzlePackCollection.findPackIn( allPacks, packUid );
                // An entry is dropped when its pack is gone, when the stored version differs (a
                // missing version reads as 0), or when the pack is not deletable.
                boolean isNotCached = ( puzzleFound == null || puzzleFound.getVersion() != version || !puzzleFound.isDeletable() );
                if ( isNotCached )
                {
                    // this version has not yet been cached, or has been changed since
                    // so we need remove it from the favourites list
                    isDirty = true;
                    continue;
                }
                // The cap is checked before adding, so at most MAX_PUBLIC_PHOTOS entries are
                // loaded. Any surplus marks the list dirty, so the shortened list is written back.
                if ( entries.size() >= MAX_PUBLIC_PHOTOS )
                {
                    // no more place in the favourites list,
                    // so the shortened list is saved
                    isDirty = true;
                    break;
                }
                FavouriteEntry entry = new FavouriteEntry( puzzleFound, jsonObject );
                entries.add( entry );
            }
        }
        catch ( JSONException jex )
        {
            Log.w( CLASS_ID, "load: JSON Error - " + jex.getLocalizedMessage() );
            // After a parse error, the entries read before the failure are kept and saved, and the
            // rest are discarded.
            isDirty = true;
        }
        if ( isDirty )
        {
            // the loaded list differs from the stored one
            // so we need to save the changes
            save();
        }
    } //load

    /** Commits the array of favourites to this persistent store */
    private void save()
    {
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try
        {
            for ( FavouriteEntry entry : this.entries )
            {
                jsonArray.put(entry.toJson());
            }
            json.put( "entries", jsonArray );
            // The same Date is stored as the timestamp and passed to the listener.
            this.lastModified = new Date();
            json.put("timestamp", this.lastModified.getTime());
            this.prefs.edit().putString("favourites", json.toString()).apply();
        }
        catch ( JSONException jex )
        {
            Log.w( CLASS_ID, "commit: Error writing to JSON file - " + jex.getLocalizedMessage() );
        }
        // The suffix is bumped on every save, even when writing the JSON failed.
        ++this.versionOrKeySuffix;
        FavouritesListener listener = this.listener;
        if ( listener != null )
        {
            // let any recipients know we have changed favourites
            listener.onLastModifiedChanged( this.lastModified );
        }
    }

    /** Returns the entry matching the given picture */
    private FavouriteEntry findEntry( PuzzlePack puzzle, int pictureNumber )
    {
        // Entries are matched by pack key rather than object identity, with a linear scan over at
        // most MAX_PUBLIC_PHOTOS entries.
        for ( FavouriteEntry entry : this.entries )
        {
            if ( entry.pictureNumber == pictureNumber && entry.puzzle.getKey().equals(puzzle.getKey()) )
            {
                return entry;
            }
        }
        return null;
    }

    /** Returns true if this collection has a favourite matching the given picture */
    public boolean contains( PuzzlePack matchPuzzle, int matchPicture )
    {
        FavouriteEntry entry = findEntry( matchPuzzle, matchPicture );
        return entry != null;
    }

    /** Adds an entry to, or removes an entry from, this favourites store */
    private synchronized void updateEntry( PuzzlePack fromPuzzle, int pictureNumber, boolean addEntry, boolean puzzleStarted )
    {
        // check that we have a list of puzzles to 'hook up' the data to
        final List<PuzzlePack> collection = this.sourcePuzzles.get();
        if ( collection == null || collection.isEmpty() )
        {
            // no puzzles, so no need to even try
            return;
        }
        // Any entry equal to the new one is removed whether adding or removing. Adding a picture
        // already present therefore moves it to the front and replaces its started flag.
        FavouriteEntry newEntry = new FavouriteEntry( fromPuzzle, pictureNumber, puzzleStarted );
        final List<FavouriteEntry> tmpList = new ArrayList<>( MAX_PUBLIC_PHOTOS );
        if ( addEntry )
        {
            tmpList.add( newEntry );
        }
        for ( FavouriteEntry entry : this.entries )
        {
            if ( !entry.equals(newEntry) )
            {
                // When the list is full, the remaining old entries are dropped, a notice is shown,
                // and the count message below is suppressed.
                if ( tmpList.size() >= MAX_PUBLIC_PHOTOS )
                {
                    ToastUtil.show( this.appContext, R.string.favourites_full, ToastUtil.Level.INFO );
                    // this will ensure we can skip the message below
                    puzzleStarted = true;
                    break;
                }
                tmpList.add(entry);
            }
        }
        this.entries = tmpList;
        save();
        // The count message is only shown for unstarted changes that did not overflow. It is
        // formatted with the new entry count and MAX_PUBLIC_PHOTOS.
        if ( !puzzleStarted )
        {
            int resourceId = ( addEntry ? R.string.favourites_added : R.string.favourites_removed );
            String message = this.appContext.getString( resourceId, this.entries.size(), MAX_PUBLIC_PHOTOS );
            ToastUtil.showText(this.appContext, message, ToastUtil.Level.INFO);
        }
    }

    /** Adds a new entry to this favourites store that has not been completed yet */
    public void add( PuzzlePack fromPuzzle, int pictureNumber )
    {
        updateEntry( fromPuzzle, pictureNumber, true, false );
    }

    /** Adds a new entry to this favourites store */
    public void addChecked( PuzzlePack fromPuzzle, int pictureNumber, boolean puzzleStarted )
    {
        // With puzzleStarted false this behaves exactly like add, including the count message.
        if ( puzzleStarted )
        {
            // an existing entry whose puzzle has not been started is left as it is
            FavouriteEntry entry = findEntry( fromPuzzle, pictureNumber );
            if ( entry != null && !entry.puzzleStarted )
            {
                return;
            }
        }
        updateEntry( fromPuzzle, pictureNumber, true, puzzleStarted );
    }

    /** Removes the favourite entry for this store */
    public void remove( PuzzlePack fromPuzzle, int pictureNumber )
    {
        updateEntry( fromPuzzle, pictureNumber, false, false );
    }

    /** Removes a favourite entry for this store, checking first if the puzzle for this picture has been started */
    public void removeChecked( PuzzlePack fromPuzzle, int pictureNumber, boolean puzzleStarted )
    {
        // With puzzleStarted false this behaves exactly like remove, including the count message.
        if ( puzzleStarted )
        {
            // an existing entry whose puzzle has not been started is left as it is
            FavouriteEntry entry = findEntry( fromPuzzle, pictureNumber );
            if ( entry != null && !entry.puzzleStarted )
            {
                return;
            }
        }
        updateEntry( fromPuzzle, pictureNumber, false, puzzleStarted );
    }

    void setListener( FavouritesListener listener )
    {
        this.listener = listener;
    }

    @Override
    public int getPictureCount()
    {
        return this.entries.size();
    }

    @Override
    public Bitmap getPictureBitmap( Activity context, int pictureNumber, int requestedWidth, int requestedHeight, Bitmap.Config preferredConfig )
    {
        final Bitmap bmap;
        // The bitmap comes from the source pack using that pack's own picture number. An index
        // past the entry count gives null.
        if ( pictureNumber < this.entries.size() )
        {
            final FavouriteEntry entry = this.entries.get( pictureNumber );
            bmap = entry.puzzle.getPictureBitmap( context, entry.pictureNumber,
                    requestedWidth, requestedHeight, preferredConfig );
        }
        else
        {
            bmap = null;
        }
        return bmap;
    } //getPictureBitmap

    @Override
    public PuzzlePack setPictureNumber( int pictureNumber )
    {
        final PuzzlePack puzzleResult;
        // The result is whatever the source pack returns for its own picture number, not this
        // store. An out-of-range index gives null.
        if ( pictureNumber < 0 || pictureNumber >= this.entries.size() )
        {
            puzzleResult = null;
        }
        else
        {
            final FavouriteEntry entry = this.entries.get( pictureNumber );
            puzzleResult = entry.puzzle.setPictureNumber( entry.pictureNumber );
        }
        return puzzleResult;
    } //setPictureNumber

    @Override
    public Bitmap getPictureOverlay( Activity context, int pictureNumber, Bitmap faded, int gradientOn, int gradientOff )
    {
        if ( pictureNumber < this.entries.size() )
        {
            FavouriteEntry entry = this.entries.get( pictureNumber );
            return entry.puzzle.getPictureOverlay(context, entry.pictureNumber,
                    faded, gradientOn, gradientOff);
        }
        return null;
    } //getPictureOverlay

    @Override
    public Drawable getThumbnail( Activity context, int widthHint, int heightHint )
    {
        Bitmap bmapOnBlackBackground = BitmapDecoder.decodeResource( context, R.drawable.favourites_thumbnail,
                widthHint, heightHint, Bitmap.Config.ARGB_8888, null );
        // When the background cannot be decoded there is no thumbnail. Otherwise the favourite
        // count is drawn onto it.
        if ( null == bmapOnBlackBackground )
            return null;
        drawPictureNumber( bmapOnBlackBackground, this.entries.size() );
        return new BitmapDrawable(null, bmapOnBlackBackground);
    }

}
