/*
 * Draws a speech bubble: a rounded rectangle with an optional triangular tail at an anchor
 * position, outlined by one paint and filled by another, with an optional drop shadow on the
 * outline. Sizes set in dp are turned into pixels with the display density captured at
 * construction. onBoundsChange shrinks the drawable bounds into a body rectangle, setting aside
 * the tail height on the tail's side, the stroke width and the shadow offset, and getPadding
 * reports the same reserves outward. draw rebuilds the whole path from that rectangle on every
 * call.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.util.AnchorPosition;

public final class CalloutDrawable extends Drawable {
    /**
     * An ARGB value with alpha byte 0x7F and black RGB, applied by initDefaults.
     */
    private static final int defaultShadowColor = 0x7F000000;

    /**
     * Pixels per dp. The dp setters, setArrowSize, setPaddingSides and setPaddingRect all multiply
     * by it, but setPadding does not.
     */
    private final float density;

    public enum BubbleStyle {
	REGULAR, ACCENTED
    };

    /**
     * Body rectangle in drawable-local coordinates. Only onBoundsChange sets it, and buildPath
     * draws from it, so it stays empty until bounds are assigned.
     */
    private final RectF bounds = new RectF();

    private final Rect padding= new Rect();
    /**
     * Both are in pixels. arrowWidth runs along the edge that carries the tail, and arrowHeight is
     * how far the tip sticks out, which is also the strip reserved from the bounds.
     */
    private int arrowWidth, arrowHeight;
 
    private BubbleStyle style = BubbleStyle.ACCENTED;
    private AnchorPosition tailSide;

    private float cornerRadius;
 
    private Paint fillPaint, strokePaint;
    private int fillColor;
    private int strokeColor;
    private int strokeWidth;
    private float shadowRadius;
    private int shadowColor;

    private Path path;

    public CalloutDrawable(Context context) {
    	this(context, AnchorPosition.NONE);
    }
 
    /**
     * density has to be assigned before initDefaults, because its dp setters multiply by it.
     */
    CalloutDrawable(Context context, AnchorPosition side) {
    	density = context.getResources().getDisplayMetrics().density;

    	setTailSide(side);
    	initDefaults();
    }
 
    /**
     * At density 2 this gives a 4 px stroke, a 4 px shadow radius, a 16 px corner radius, a 64x64
     * px arrow and 40 px padding on each side.
     */
    private void initDefaults() {
    	setFillColor(Color.WHITE);
    	setStrokeColor(Color.BLACK);
    	setStrokeWidthDp(2);
    	setShadowRadiusDp(2);
    	setShadowColor(defaultShadowColor);
    	setCornerRadiusDp(8);

    	setArrowSize(32, 32);
    	setPaddingDp(20);
 
    	fillPaint = new Paint();
    	fillPaint.setAntiAlias(true);
    	fillPaint.setStyle(Paint.Style.FILL);
    	fillPaint.setStrokeJoin(Paint.Join.ROUND);
 
    	strokePaint = new Paint();
    	strokePaint.setAntiAlias(true);
    	strokePaint.setStyle(Paint.Style.STROKE);
    	strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }
 
    @Override
    public int getOpacity() {
    	return PixelFormat.TRANSLUCENT;
    }
 
    @Override
    public void setAlpha(int alpha) {
    	// Only the top byte of each color is replaced, so alpha 0x80 turns 0xFFFFFFFF into
    	// 0x80FFFFFF. A later setFillColor or setStrokeColor overwrites the result.
    	fillColor = (fillColor & 0x00FFFFFF) | (alpha << 24);
    	strokeColor = (strokeColor & 0x00FFFFFF) | (alpha << 24);
    }
 
    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    public int getTailSize() {
    	// ACCENTED returns half the corner radius. REGULAR returns half the arrow width plus the
    	// radius, so a 64 px arrow with a 16 px radius gives 48.
    	return (int)(style == BubbleStyle.ACCENTED ? cornerRadius / 2 : arrowWidth / 2 + cornerRadius);
    }
 
    public CalloutDrawable setFillColor(int color){
    	fillColor = color;
    	return this;
    }
 
    public CalloutDrawable setStrokeColor(int color){
    	strokeColor = color;
    	return this;
    }

    private void setStrokeWidthDp(int dp){
    	strokeWidth = (int)(dp * density);
    }

    public CalloutDrawable setCornerRadiusDp(float dp){
    	cornerRadius = dp * density;
    	return this;
    }

    /**
     * Takes pixels as given, unlike the other padding setters.
     */
    public CalloutDrawable setPadding(int padding){
    	this.padding.left = padding;
    	this.padding.top = padding;
    	this.padding.right = padding;
    	this.padding.bottom = padding;
    	return this;
    }
 
    public boolean getPadding(Rect outRect){
    	outRect.set(this.padding);
    	int w = strokeWidth;
    	// Rect.offset adds w to left and right and to top and bottom, so every side grows by the
    	// stroke width.
    	outRect.offset(w, w);
    	// The shadow is drawn shifted right and down by shadowRadius, so only those two sides need
    	// extra room.
    	if (this.shadowColor != 0) {
    		outRect.right += shadowRadius;
    		outRect.bottom += shadowRadius;
    	}
    	// Worked example with 40 px padding, a 4 px stroke, a 4 px shadow and a top tail 64 px
    	// high: the result is left 44, top 108, right 48, bottom 48.
    	switch (tailSide.getSide()) {
        	case TOP: outRect.top += arrowHeight; break;
        	case LEFT: outRect.left += arrowHeight; break;
        	case BOTTOM: outRect.bottom += arrowHeight; break;
        	case RIGHT: outRect.right += arrowHeight; break;
        	default: break;
    	}
    	// Returning true tells the framework this drawable supplies padding.
    	return true;
    }

    public CalloutDrawable setPaddingDp(int padding){
    	return setPadding((int)(padding * density));
    }

    public CalloutDrawable setPaddingSides(int left, int top, int right, int bottom){
    	padding.left = (int)(left * density);
    	padding.top = (int)(top * density);
    	padding.right = (int)(right * density);
    	padding.bottom = (int)(bottom * density);
    	return this;
    }

    public CalloutDrawable setPaddingRect(Rect padding) {
    	this.padding.left = (int)(padding.left * density);
    	this.padding.top = (int)(padding.top * density);
    	this.padding.right = (int)(padding.right * density);
    	this.padding.bottom = (int)(padding.bottom * density);
    	return this;
    }
 
    public CalloutDrawable setTailSide(AnchorPosition tailSide){
    	this.tailSide = tailSide;
    	return this;
    }

    public CalloutDrawable setArrowSize(int width, int height){
    	arrowWidth = (int)(width * density);
    	arrowHeight = (int)(height * density);
    	return this;
    }

    public CalloutDrawable setShadowColor(int color){
    	shadowColor = color;
    	return this;
    }
    
    private void setShadowRadiusDp(float d){
    	shadowRadius = (d * density);
    }

    public CalloutDrawable setStyle(BubbleStyle style) {
    	this.style = style;
    	return this;
    }
 
    /**
     * Worked example with 200x100 bounds, a left tail 64 px high, a 4 px stroke and a 4 px shadow:
     * the body first spans x 64..200, the inset makes it 68..196, and the shadow trims it to
     * 68..192, with y ending at 4..92.
     */
    protected void onBoundsChange(Rect bounds) {
    	int boundsWidth = bounds.width();
    	int boundsHeight = bounds.height();
    	int boundsOffsetX = 0;
    	int boundsOffsetY = 0;
 
    	// Only TOP and LEFT shift the origin, because there the tail sits before the body; for
    	// BOTTOM and RIGHT the reserved strip is simply cut from the far end.
    	switch(tailSide.getSide()){
        	case TOP:
        		boundsHeight -= arrowHeight;
        		boundsOffsetY = arrowHeight;
        		break;
        	case LEFT:
        		boundsWidth -= arrowHeight;
        		boundsOffsetX = arrowHeight;
        		break;
        	case BOTTOM:
        		boundsHeight -= arrowHeight;
        		break;
        	case RIGHT:
        		boundsWidth -= arrowHeight;
        		break;
        	default:
        		//no arrow
        		break;
    	}

        this.bounds.set(
            boundsOffsetX, 
            boundsOffsetY, 
            boundsOffsetX + boundsWidth, 
            boundsOffsetY + boundsHeight);
        
        this.bounds.inset(strokeWidth, strokeWidth);
        
        if (shadowColor != 0) {
        	this.bounds.right -= shadowRadius;
        	this.bounds.bottom -= shadowRadius;
        }

    	super.onBoundsChange(bounds);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	fillPaint.setColor(fillColor);
    	strokePaint.setStrokeWidth(strokeWidth);
    	strokePaint.setColor(strokeColor);
 
    	// The shadow layer goes on the stroke paint only, offset right and down by its own radius.
    	if (shadowColor != 0){
        	strokePaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor);
    	}
 
    	buildPath();

    	if(path != null){
        	// The stroke is drawn first and the fill on top, so the fill hides the inner half of
        	// the stroke and any shadow beneath the body.
        	canvas.drawPath(path, strokePaint);
        	canvas.drawPath(path, fillPaint);
    	}
    }
 
    private void buildPath() {
    	// A new path is built on each draw, so changes to size, style or tail side show on the
    	// next draw without any cache to clear.
    	path = new Path();
    	path.setFillType(Path.FillType.EVEN_ODD);

    	// Centered arrows always use half the arrow width on each side
    	float arrowHalfWidth = arrowWidth * 0.5f;
    	float arrowPosX1, arrowPosY1, arrowPosX2, arrowPosY2;

    	// ACCENTED moves the tip half a corner radius toward the nearer corner, and the second leg
    	// covers arrowWidth plus that shift so the base stays arrowWidth wide. With radius 16 and
    	// width 64 the legs run -8 and then +72. REGULAR puts the tip at the middle of the base.
    	switch (style) {
    	case ACCENTED:
            arrowPosX1 = -cornerRadius / 2F;
            arrowPosY1 = arrowPosX1;
            arrowPosX2 = arrowWidth + cornerRadius / 2F;
            arrowPosY2 = arrowPosX2;
        	break;
    	default:
    	case REGULAR:
        	arrowPosX1 = arrowPosX2 = arrowHalfWidth;
        	arrowPosY1 = arrowPosY2 = arrowPosX1;
            break;
    	}
             

        // Step 1: draw the arrow
        switch (tailSide) {
        // Without a tail, the path starts where the left edge meets the bottom-left arc, which is
        // also where the loop below ends.
        default:
        	path.moveTo(bounds.left, bounds.bottom - cornerRadius);
        	break;
        case TOP_LEFT:
        	path.moveTo(bounds.left + cornerRadius, bounds.top);
        	path.rLineTo(arrowPosX1, -arrowHeight);
        	path.rLineTo(arrowPosX2, arrowHeight);
        	break;
        case TOP_CENTER:
        	path.moveTo(bounds.centerX() - arrowHalfWidth, bounds.top);
        	path.rLineTo(arrowHalfWidth, -arrowHeight);
        	path.rLineTo(arrowHalfWidth, arrowHeight);
        	break;
        case TOP_RIGHT:
        	path.moveTo(bounds.right - cornerRadius - arrowWidth, bounds.top);
        	path.rLineTo(arrowPosX2, -arrowHeight);
        	path.rLineTo(arrowPosX1, arrowHeight);
        	break;
        case RIGHT_TOP:
        	path.moveTo(bounds.right, bounds.top + cornerRadius);
        	path.rLineTo(arrowHeight, arrowPosY1);
        	path.rLineTo(-arrowHeight, arrowPosY2);
        	break;
        case RIGHT_CENTER:
        	path.moveTo(bounds.right, bounds.centerY() - arrowHalfWidth);
        	path.rLineTo(arrowHeight, arrowHalfWidth);
        	path.rLineTo(-arrowHeight, arrowHalfWidth);
        	break;
        case RIGHT_BOTTOM:
        	path.moveTo(bounds.right, bounds.bottom - cornerRadius - arrowWidth);
        	path.rLineTo(arrowHeight, arrowPosY2);
        	path.rLineTo(-arrowHeight, arrowPosY1);
        	break;
        case BOTTOM_RIGHT:
        	path.moveTo(bounds.right - cornerRadius, bounds.bottom);
        	path.rLineTo(-arrowPosY1, arrowHeight);
        	path.rLineTo(-arrowPosY2, -arrowHeight);
        	break;
        case BOTTOM_CENTER:
        	path.moveTo(bounds.centerX() + arrowHalfWidth, bounds.bottom);
        	path.rLineTo(-arrowHalfWidth, arrowHeight);
        	path.rLineTo(-arrowHalfWidth, -arrowHeight);
        	break;
        case BOTTOM_LEFT:
        	path.moveTo(bounds.left + cornerRadius + arrowWidth, bounds.bottom);
        	path.rLineTo(-arrowPosX2, arrowHeight);
        	path.rLineTo(-arrowPosX1, -arrowHeight);
        	break;
        case LEFT_BOTTOM:
        	path.moveTo(bounds.left, bounds.bottom - cornerRadius);
        	path.rLineTo(-arrowHeight, -arrowPosY1);
        	path.rLineTo(arrowHeight, -arrowPosY2);
        	break;
        case LEFT_CENTER:
        	path.moveTo(bounds.left, bounds.centerY() + arrowHalfWidth);
        	path.rLineTo(-arrowHeight, -arrowHalfWidth);
        	path.rLineTo(arrowHeight, -arrowHalfWidth);
        	break;
        case LEFT_TOP:
        	path.moveTo(bounds.left, bounds.top + cornerRadius + arrowWidth);
        	path.rLineTo(-arrowHeight, -arrowPosY2);
        	path.rLineTo(arrowHeight, -arrowPosY1);
        	break;
        }

    	// Step 2: draw large rounded rectangle & close the path
    	RectF rectF = new RectF();
    	// The walk starts at the side holding the tail and covers four sides clockwise. Each pass
    	// draws a line to the end of that side, then a 90-degree arc into the next, so a top tail
    	// gives top, right, bottom, left.
    	AnchorPosition.Side side = tailSide.getSide();
    	for (int i = 0; i < 4; i++) {
    		switch (side) {
    		default: // Left Side
    			path.lineTo(bounds.left, bounds.top + cornerRadius);
            	rectF.set(bounds.left, bounds.top, bounds.left + cornerRadius, bounds.top + cornerRadius);
            	path.arcTo(rectF, 180, 90);
            	break;
    		case TOP: // Top Side 
    			path.lineTo(bounds.right - cornerRadius, bounds.top);
            	rectF.set(bounds.right - cornerRadius, bounds.top, bounds.right, bounds.top + cornerRadius);
            	path.arcTo(rectF, 270, 90);
            	break;
    		case RIGHT: // RIGHT_SIDE
            	path.lineTo(bounds.right, bounds.bottom - cornerRadius);
            	rectF.set(bounds.right - cornerRadius, bounds.bottom - cornerRadius, bounds.right, bounds.bottom);
            	path.arcTo(rectF, 0, 90);
            	break;
    		case BOTTOM: // BOTTOM_SIDE
            	path.lineTo(bounds.left + cornerRadius, bounds.bottom);
            	rectF.set(bounds.left, bounds.bottom - cornerRadius, bounds.left + cornerRadius, bounds.bottom);
            	path.arcTo(rectF, 90, 90);
            	break;
            }
    		// nextClockwise advances to the next side, so after four passes the outline has
    		// returned to the starting side.
    		side = side.nextClockwise();
    	}
        // Closing joins the last arc back to the path's starting point.
        path.close();
    }
}
