/*
 * Saves the pieces placed on a stage and rebuilds them later. encodeBoard and encodeIds write
 * format 2: a header of x, y, w, h and radix 36, plus a "pieces" string. In that string each group
 * is an optional ":x,y[,orientation]" position (written only for loose groups), then ';' and
 * comma-separated base-36 id runs "start[-length]", and the whole string ends in '|'. apply reads
 * "model" and routes format 2 to applyPieces, which parses the string with a Cursor, and anything
 * else to applyBoardedSets, which reads a JSON array of sets. Both readers rebuild each group the
 * same way: they create views, merge them into a chain, add the chain to the stage, rotate and
 * lock it, then place it.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes and restores the board layout in two alternative formats.
 * <ul>
 * <li>model 1 has a "boardedSets" JSON array of piece sets</li>
 * <li>model 2 has a compact "pieces" string of radix-encoded piece sets</li>
 * </ul>
 */
public final class PieceLayoutCodec {

  /**
   * A missing "model" counts as 1, and any value other than 2 also takes the JSON-array path.
   */
  public void apply(JigsawBoard board, ViewGroup stage,
           JSONObject targetSave, View jigsawLayout, int jigsawWidth, int jigsawHeight) throws JSONException {
    if (targetSave.optInt("model", 1) != 2) {
      applyBoardedSets(board, stage, targetSave, jigsawLayout, jigsawWidth, jigsawHeight);
    }
    else {
      applyPieces(board, stage, targetSave, jigsawLayout, jigsawWidth, jigsawHeight);
    }
  }

  public void encodeBoard(JSONObject modelGoal, ViewGroup stage, int jigsawX, int jigsawY, int jigsawWidth, int jigsawHeight) throws JSONException {
    modelGoal.put("x", jigsawX);
    modelGoal.put("y", jigsawY);
    modelGoal.put("w", jigsawWidth);
    modelGoal.put("h", jigsawHeight);
    modelGoal.put("model", 2);
    modelGoal.put("radix", 36);

    // Locked chains are gathered before loose ones, so they are written first. 600 is only a
    // capacity hint.
    List<PuzzlePieceView> chainBoardPieces   = new ArrayList<PuzzlePieceView>(600);
    List<PuzzlePieceView> trayBoardPieces = new ArrayList<PuzzlePieceView>(600);
    for (int i = 0; i < stage.getChildCount(); i++) {
      View  face = stage.getChildAt(i);
      if (PuzzlePieceView.isFace(face)) {
        PuzzlePieceView piece = (PuzzlePieceView)face;
        if (piece.isChainLocked())
          chainBoardPieces.add(piece);
        else
          trayBoardPieces.add(piece);
      }
    }
    chainBoardPieces.addAll(trayBoardPieces);

    List<PuzzlePieceView>    boardChain = new ArrayList<PuzzlePieceView>(chainBoardPieces.size());
    BitSet                        visited = new BitSet(600);
    StringBuilder                sb = new StringBuilder(1024);
    // Every id written is marked in visited, so a chain reached again through another of its
    // pieces is skipped.
    for (PuzzlePieceView chainHead : chainBoardPieces) {
      if (visited.get(chainHead.getBaseId()))
        continue;

      boardChain.clear();
      chainHead.forEachPiece(boardChain::add);
      // Ascending ids let consecutive pieces collapse into runs.
      if (boardChain.size() > 1)
        Collections.sort(boardChain, (a, b) -> Integer.compare(a.getBaseId(), b.getBaseId()));

      // The lowest-id piece carries the group's position. For example, a loose group at (120, 40)
      // rotated 90 holding ids 0 and 1 becomes ":3c,14,2i;0-2".
      PuzzlePieceView headPiece = boardChain.get(0);
      // Locked chains get no ':' header, and the decoder treats a header-less group as in place.
      if (!headPiece.isChainLocked()) {
        sb.append(':');
        appendRadix(sb, (int)headPiece.getRestingX(), 36);
        sb.append(',');
        appendRadix(sb, (int)headPiece.getRestingY(), 36);
        // A zero orientation is left out, and the decoder defaults it to 0.
        if (headPiece.orientation != 0) {
          sb.append(',');
          appendRadix(sb, headPiece.orientation, 36);
        }
      }
      sb.append(';');

      // Ids are run-length encoded. Tracing ids 3, 4, 5, 9: runLength grows to 3, then 9 breaks
      // the run and "3-3" is written, then the exhausted iterator flushes "9", giving ";3-3,9".
      int  runStart=headPiece.getBaseId(), runLength=0;
      boolean  firstOfRun = true;
      Iterator<PuzzlePieceView>         it;
      for (it=boardChain.iterator(), runLength=0; true;) {
        // An id of -1 means the iterator is empty. It matches no run end, so it flushes the last
        // run and reaches the break.
        int    id = -1;
        if (it.hasNext()) {
          id = it.next().getBaseId();
        }

        if (id == runStart + runLength) {
          ++runLength;
        }
        else {
          if (!firstOfRun)
            sb.append(',');
          appendRadix(sb, runStart, 36);
          if (runLength > 1) {
            sb.append('-');
            appendRadix(sb, runLength, 36);
          }
          if (id == -1)
            break;
          firstOfRun = false;
          runStart = id;
          runLength = 1;
        }
        visited.set(id);
      }
    }
    // applyPieces rejects a string that lacks this trailing '|'.
    modelGoal.put("pieces", sb.append('|'));
  }

  /**
   * Writes one group with no ':' header, so it decodes as an in-place group. An empty array gives
   * ";|", which decodes to nothing.
   */
  public void encodeIds(JSONObject modelGoal, int jigsawX, int jigsawY, int jigsawWidth, int jigsawHeight, int[] sortedIds) throws JSONException {
    modelGoal.put("x", jigsawX);
    modelGoal.put("y", jigsawY);
    modelGoal.put("w", jigsawWidth);
    modelGoal.put("h", jigsawHeight);
    modelGoal.put("model", 2);
    modelGoal.put("radix", 36);

    StringBuilder    sb = new StringBuilder(1024);
    sb.append(';');
    boolean  firstOfRun = true;
    int           runLength;
    for (int i=0; i < sortedIds.length; i += runLength) {
      // This extends the run while each id is its predecessor plus one. For example, {4, 5, 6, 10}
      // gives "4-3" and then "a", producing ";4-3,a|".
      for (runLength = 1; i + runLength < sortedIds.length && sortedIds[i+runLength] == sortedIds[i+runLength-1]+1; runLength++);
      if (!firstOfRun)
        sb.append(',');
      appendRadix(sb, sortedIds[i], 36);
      if (runLength > 1) {
        sb.append('-');
        appendRadix(sb, runLength, 36);
      }
      firstOfRun = false;
    }
    modelGoal.put("pieces", sb.append('|'));
  }

  /**
   * Reads the older layout. getInt throws JSONException when anchorTop, pictureWidth or
   * pictureHeight is missing, while anchorLeft defaults to 0.
   */
  private void applyBoardedSets(JigsawBoard board, ViewGroup stage,
                    JSONObject targetSave, View jigsawBoard, int jigsawWidth, int jigsawHeight) throws JSONException {
    Activity    act = (Activity)stage.getContext();
    int      boardX = jigsawBoard.getLeft();
    int      boardY = jigsawBoard.getTop();
    int      saveBaseX = targetSave.optInt("anchorLeft");
    int      saveBaseY = targetSave.getInt("anchorTop");
    int      saveJigsawWidth = targetSave.getInt("pictureWidth");
    int      saveJigsawHeight = targetSave.getInt("pictureHeight");
    boolean  layoutChanged = boardX != saveBaseX
                  || boardY != saveBaseY
                  || jigsawWidth != saveJigsawWidth
                  || jigsawHeight != saveJigsawHeight;
    float         layoutScaleX = 0, layoutScaleY = 0;
    if (layoutChanged) {
      // A scale example: a saved width of 800 with a current width of 1200 gives 1.5. A piece
      // saved at x 300 with base 100 on a board now at 50 lands at 50 + 200 * 1.5 = 350.
      layoutScaleX = (float)jigsawWidth / saveJigsawWidth;
      layoutScaleY = (float)jigsawHeight / saveJigsawHeight;
    }

    Rect                     stageBounds = new Rect(stage.getLeft(), stage.getTop(), stage.getRight(), stage.getBottom());
    JSONArray            boardedSets = targetSave.optJSONArray("boardedSets");                // An array of JSON objects with "x", "y", "inPlace", "orientation" and either "ids" or "views" fields.
    if (boardedSets != null) {
      // Place sets that are in-place first
      List<JSONObject>    allPieces = new ArrayList<JSONObject>(boardedSets.length());
      for (int i=0; i < boardedSets.length(); i++) {
        JSONObject    pieceSet = boardedSets.getJSONObject(i);
        if (pieceSet.optBoolean("inPlace"))
          allPieces.add(pieceSet);
      }
      for (int i=0; i < boardedSets.length(); i++) {
        JSONObject    pieceSet = boardedSets.getJSONObject(i);
        if (!pieceSet.optBoolean("inPlace"))
          allPieces.add(pieceSet);
      }
      for (JSONObject pieceSet : allPieces) {
        int    x = pieceSet.optInt("x");
        int    y = pieceSet.optInt("y");
        boolean  isInPlace = pieceSet.optBoolean("inPlace");
        int  orientation = pieceSet.optInt("orientation");
        PuzzlePieceView  head = null;
        if (pieceSet.has("ids")) {
          // Ids here are decimal, so "7-3" means 7, 8 and 9. Bad text makes Integer.parseInt throw
          // NumberFormatException.
          for (String idsField : pieceSet.optString("ids").split(",")) {
            int    dash = idsField.indexOf('-');
            int    start, end;
            if (dash == -1) {
              start = Integer.parseInt(idsField);
              end = start + 1;
            }
            else {
              start = Integer.parseInt(idsField.substring(0, dash));
              end = start + Integer.parseInt(idsField.substring(dash + 1));
            }
            while (start < end) {
              PuzzlePieceView  view = PuzzlePieceView.create(act, board.getPiece(start));
              // The first view created becomes the head, and each later view is merged into its
              // chain.
              if (head == null)
                head = view;
              else
                head.mergeChain(view);
              ++start;
            }
          }
        }
        else {
          // This is used when "ids" is absent. getJSONArray throws if "views" is missing too, and
          // optInt gives 0 for an entry that is not a number.
          JSONArray viewIds = pieceSet.getJSONArray("views");
          head = PuzzlePieceView.create(act, board.getPiece(viewIds.optInt(0)));
          for (int viewIndex=1; viewIndex < viewIds.length(); viewIndex++) {
            PuzzlePieceView  next = PuzzlePieceView.create(act, board.getPiece(viewIds.optInt(viewIndex)));
            head.mergeChain(next);
          }
        }

        if (head != null) {
          head.addToGroup(stage);
          if (orientation != 0)
            head.setRotationDegrees(orientation);
          head.setChainLocked(isInPlace);
          // In-place chains go to the board origin plus their target offset, and the saved x and y
          // are ignored.
          if (isInPlace)
            head.layoutChain(boardX + head.getTargetDx(), boardY + head.getTargetDy());
          else {
            if (!layoutChanged)
              head.layoutChain(x, y);
            else
              head.layoutChain(boardX + (int)((x - saveBaseX) * layoutScaleX), boardY + (int)((y - saveBaseY) * layoutScaleY));
            // Loose chains are snapped against the stage bounds after positioning.
            head.snapToRect(stageBounds);
          }
        }
      }
    }
  }

  private void applyPieces(JigsawBoard board, ViewGroup stage,
                    JSONObject targetSave, View jigsawBoard, int jigsawWidth, int jigsawHeight) throws JSONException {
    Activity    act = (Activity)stage.getContext();
    char[]    cText = targetSave.optString("pieces").toCharArray();
    // An empty string, a missing '|' or a missing "x" restores nothing. The trailing '|' is not a
    // digit, so it halts every scan before the end of the array.
    if (cText.length != 0 && cText[cText.length-1] == '|' && targetSave.has("x")) {
      int      boardX = jigsawBoard.getLeft();
      int      boardY = jigsawBoard.getTop();
      int      saveBaseX = targetSave.optInt("x");
      int      saveBaseY = targetSave.getInt("y");
      int      saveJigsawWidth = targetSave.getInt("w");
      int      saveJigsawHeight = targetSave.getInt("h");
      // The radix defaults to 10 when absent, while both encoders write 36.
      int           radix = targetSave.optInt("radix", 10);

      boolean  layoutChanged = boardX != saveBaseX
                    || boardY != saveBaseY
                    || jigsawWidth != saveJigsawWidth
                    || jigsawHeight != saveJigsawHeight;
      float         layoutScaleX = 0, layoutScaleY = 0;
      if (layoutChanged) {
        layoutScaleX = (float)jigsawWidth / saveJigsawWidth;
        layoutScaleY = (float)jigsawHeight / saveJigsawHeight;
      }
      Rect                    stageBounds = new Rect(stage.getLeft(), stage.getTop(), stage.getRight(), stage.getBottom());
      Cursor         cursor = new Cursor();
      // Each pass decodes one group. Tracing ";0-2,5:3c,14;7|" yields an in-place group of ids 0,
      // 1 and 5, then a loose group holding id 7 at (120, 40).
      while (cText[cursor.position] != '|') {
        char    tag = cText[cursor.position];
        int     x = 0;
        int     y = 0;
        int     orientation = 0;
        // Only a ':' header makes a group loose.
        boolean isInPlace = true;
        if (tag == ':') {
          cursor.advance();
          x = parseRadixInt(cText, cursor, radix);
          // A malformed header ends the whole decode, and groups already placed stay on the stage.
          if (cText[cursor.position] != ',')
            break;
          cursor.advance();
          y = parseRadixInt(cText, cursor, radix);
          if (cText[cursor.position] == ',') {
            cursor.advance();
            orientation = parseRadixInt(cText, cursor, radix);
          }
          isInPlace = false;
        }

        if (cText[cursor.position] != ';')
          break;

        PuzzlePieceView  head = null;
        int         start, end, length;
        while (true) {
          // Each pass steps over the ';' or ',' that precedes a run.
          cursor.advance();
          int  runPosition = cursor.position;
          start = end = parseRadixInt(cText, cursor, radix);
          // If no digits were consumed, the id list has ended, as with ";|".
          if (cursor.position == runPosition)
            break;
          if (cText[cursor.position] == '-') {
            cursor.advance();
            length = parseRadixInt(cText, cursor, radix);
          }
          else
            length = 1;
          end += length;

          while (start < end) {
            JigsawPiece pce = board.getPiece(start);
            // An unknown id ends only this run, and later runs in the group are still read.
            if (pce == null)
              break;
            ++start;
            PuzzlePieceView  view = PuzzlePieceView.create(act, pce);
            if (head == null)
              head = view;
            else
              head.mergeChain(view);
          }

          // Any character other than ',' ends the list, leaving the cursor on the next ':', ';' or
          // '|'.
          if (cText[cursor.position] != ',')
            break;
        }

        if (head != null) {
          head.addToGroup(stage);
          if (orientation != 0)
            head.setRotationDegrees(orientation);
          head.setChainLocked(isInPlace);
          if (isInPlace)
            head.layoutChain(boardX + head.getTargetDx(), boardY + head.getTargetDy());
          else {
            if (!layoutChanged)
              head.layoutChain(x, y);
            else
              head.layoutChain(boardX + (int)((x - saveBaseX) * layoutScaleX), boardY + (int)((y - saveBaseY) * layoutScaleY));
            head.snapToRect(stageBounds);
          }
        }
      }
    }
  }

  /**
   * A mutable position shared across calls, so parseRadixInt can return a value and also move the
   * scan forward.
   */
  private static final class Cursor {
    int    position = 0;

    void advance() {
      ++position;
    }

  }

  /**
   * Digits are accumulated as a negative value and negated at the end unless a '-' sign was seen,
   * so Integer.MIN_VALUE can be parsed. For example, "3c" in base 36 gives -3, then -3 * 36 - 12 =
   * -120, and the method returns 120. At the end of the array it returns 0 and leaves the cursor
   * unmoved.
   */
  private static int parseRadixInt(char[] cText, Cursor cursor, int radix) {
    int     result = 0;
    int     cIndex=cursor.position;
    if (cIndex >= cText.length)
      return 0;
    boolean     negative = cText[cIndex] == '-';
    if (negative)
      cIndex++;
    for (int digit; cIndex < cText.length; cIndex++) {
      digit = Character.digit(cText[cIndex], radix);
      if (digit < 0)
        break;
      result = result * radix - digit;
    }
    cursor.position = cIndex;
    return negative ? result : -result;
  }

  /**
   * 11 chars hold a sign plus the 10 decimal digits of the largest int magnitude, and base 36
   * needs fewer.
   */
  private final char[] buffer = new char[11];

  /**
   * Fills buffer from its end, least significant digit first, then appends the filled tail. For
   * example, 120 in base 36 gives 'c' (remainder 12) and then '3', producing "3c". Because the
   * digits table has 36 entries, the radix must not exceed 36.
   */
  private void appendRadix(StringBuilder sb, int value, int radix) {
    // Negating Integer.MIN_VALUE overflows an int, so this case converts through long.
    if (value == Integer.MIN_VALUE) {
        long v = -(long)value;
        long charPos = buffer.length;
        do {
            long r = v / radix;
            buffer[(int)--charPos] = digits[(int)(v - (r * radix))];
            v = r;
        } while (v > 0);
        buffer[(int)--charPos] = '-';
        sb.append(buffer, (int)charPos, buffer.length-(int)charPos);
        return;
    }

    boolean negative = value < 0;
    if (negative)
        value = -value;

    int charPos = buffer.length;
    do {
        int r = value / radix;
        buffer[--charPos] = digits[value - (r * radix)];
        value = r;
    } while (value > 0);

    if (negative)
      buffer[--charPos] = '-';
    sb.append(buffer, charPos, buffer.length-charPos);
  }

  /**
   * Lowercase digits. Character.digit accepts either case when the string is decoded.
   */
  static final char [] digits = {
    '0' , '1' , '2' , '3' , '4' , '5' ,
    '6' , '7' , '8' , '9' , 'a' , 'b' ,
    'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
    'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
    'o' , 'p' , 'q' , 'r' , 's' , 't' ,
    'u' , 'v' , 'w' , 'x' , 'y' , 'z'
  };
}
