/*
 * Builds the bitmaps a board renderer draws: the frame with see-through holes, the two disc images
 * with a winning-marker paint, and, for colorizable themes, a stand and a floor strip with its
 * reflected edge. prepare first sets scale factors that cap the frame's larger side and the
 * floor's width at 1440 pixels, then runs the four render steps in a fixed order. It returns the
 * shared BitmapSet marked ready, or null if release was called in the meantime. Each render step
 * checks the released flag before doing any work, and release recycles every bitmap in the set.
 */
package com.syneza.veltetra.ui.board;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;

public class BoardBitmapFactory {

	/**
	 * Holder for the finished bitmaps; its fields are volatile so values written by the thread
	 * running prepare are seen by the thread that reads them.
	 */
	static class BitmapSet {
		volatile Bitmap discPlayer1, discPlayer2, stand, frame, floorBlurred, floorShadow;
		volatile Paint paint;
		volatile boolean ready = false;
	}
	
	/**
	 * Uses the CLEAR transfer mode, so each circle drawn with it erases pixels and leaves a
	 * transparent hole in the frame.
	 */
	private final Paint paint;
	private final BoardLayout boardLayout;
	private final int viewWidth;
	/**
	 * Both values are reset by prepare before any render step reads them.
	 */
	private float scale = 1, shadowScale = 0.7f;
	private volatile boolean released = false;
	private final BitmapSet bitmaps = new BitmapSet();
	private final BoardTheme theme;
	
	public BoardBitmapFactory(BoardTheme palette, int width, BoardLayout layout) {
		this.theme = palette;
		this.viewWidth = width;
		this.boardLayout = layout;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	private void renderBackdrop(Resources res) {
		if(released) return;
		
		Drawable background = theme.getBoardDrawable(res, BoardTheme.ShadeLevel.FRONT_NORMAL);
		this.bitmaps.frame = renderHoleGrid(res, background);
	}

	/**
	 * Draws the tinted backdrop clipped to rounded top corners, adds an outline and a white fade,
	 * and then cuts one hole per cell with an embossed rim over it. Returns null when the scaled
	 * frame or the hole spacing comes out as zero.
	 */
	private Bitmap renderHoleGrid(Resources res, Drawable back) {
		BoardLayout layout = boardLayout;
	  BoardLayout.Bounds boardBounds = layout.frame;
	    // Example: a 1600 x 1200 frame makes prepare set scale to 1440 / 1600 = 0.9, so the bitmap
	    // is 1440 x 1080.
	    int boardWidth = (int)(boardBounds.width * scale), boardHeight = (int)(boardBounds.height * scale);
	    float holeSpacing = layout.scale * scale;
		
		if(boardWidth == 0 || boardHeight == 0 || holeSpacing == 0){
			return null;
		}
		
	    Canvas c = new Canvas();
	    Bitmap front;
	    
	    try{
	        // On OutOfMemoryError a collection is requested and the allocation tried again; an
	        // error on the last attempt leaves this method.
	        front = Bitmap.createBitmap(Math.max(1, boardWidth), Math.max(1, boardHeight), Bitmap.Config.ARGB_8888);
	    }
	    catch(OutOfMemoryError e){
	    	System.gc();
	    	try{
		        front = Bitmap.createBitmap(Math.max(1, boardWidth), Math.max(1, boardHeight), Bitmap.Config.ARGB_8888);
		    }
		    catch(OutOfMemoryError er){
		   	 front = Bitmap.createBitmap(Math.max(1, boardWidth), Math.max(1, boardHeight), Bitmap.Config.ARGB_8888);
		    }
	    }
	    
	    c.setBitmap(front);
	    back.setBounds(0, 0, boardWidth, boardHeight);    
	    // The save and restore bracket the clip, so the holes drawn after restore are not limited
	    // by the rounded outline.
	    c.save();    
	    
	    // Trimming top border
	    Path clippingPath = new Path();
	    // The corner is 15 dp, scaled like the bitmap; the path runs from bottom-left through both
	    // top arcs to bottom-right, so only the top corners are rounded.
	    float corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, res.getDisplayMetrics()) * scale;
	    
	    clippingPath.reset();
	    clippingPath.moveTo(0, boardHeight);
	    clippingPath.arcTo(new RectF(0, 0, corner, corner), 180, 90);
	    clippingPath.arcTo(new RectF(boardWidth - corner, 0, boardWidth, corner), 270, 90);
	    clippingPath.lineTo(boardWidth, boardHeight);
	    clippingPath.close();
	    c.clipPath(clippingPath);
		    
		// MULTIPLY tints the backdrop by the theme's board colour without hiding its texture.
		back.setColorFilter(new PorterDuffColorFilter(theme.getRoleColor(BoardTheme.ColorRole.BOARD_MULTIPLY_COLOR), PorterDuff.Mode.MULTIPLY));
	    back.draw(c);
		    
	    Paint strokePaint = new Paint();
	    strokePaint.setStyle(Paint.Style.STROKE);
	    // Stroke width is taken from the base width and is not multiplied by scale.
	    strokePaint.setStrokeWidth(layout.base.width * 0.005594406f);
	    strokePaint.setColor(0x33000000);
	    strokePaint.setDither(true);
	    strokePaint.setAntiAlias(true);
	    c.drawPath(clippingPath, strokePaint);
		    
	    Paint gradient = new Paint();
	    // Fades from a translucent white at the top edge to fully transparent at the bottom.
	    gradient.setShader(new LinearGradient(0, 0, 0, boardHeight, Color.parseColor("#33FFFFFF"), Color.parseColor("#00FFFFFF"), Shader.TileMode.CLAMP));
	    c.drawPaint(gradient);
		    
	    c.restore();
	    
	    Bitmap hole = null;
	    Paint holePaint = new Paint();
	    holePaint.setFilterBitmap(true);
	    
	    // Plastic skins use the flat emboss image; a null result skips the rim and the holes are
	    // still cut.
	    hole = BitmapFactory.decodeResource(res, theme.isPlasticSkin() ? R.drawable.flat_hole_emboss : R.drawable.hole_emboss);
	    
	    float radius = 0.5f*holeSpacing;
	    
	    // Holes start 0.32 spacing in from the top-left corner and each step moves 1.22 spacing.
	    // Example: with spacing 100, holes in a row start at x = 32, 154, 276 and so on.
	    float startX = 0.32f*holeSpacing,startY = startX;
	    for(int j = 0;j < layout.rows; j++){
	    	float x = startX;
	    	for(int i = 0;i < layout.columns;i++){		

		        // radius is half the spacing, so each erased circle fills the square that starts
		        // at x and startY.
		        c.drawCircle(x + radius, startY + radius, radius, paint);
		    	if(hole != null){
			        float oversize = 0.04477612f*holeSpacing;
			        // The rim extends oversize beyond the hole at the left and top and twice
			        // oversize at the right and bottom.
			        c.drawBitmap(hole, null, new Rect((int)(x - oversize), (int)(startY - oversize), (int)(x + holeSpacing + 2.0*oversize), (int)(startY + holeSpacing + 2.0*oversize)), holePaint);
		    	}
		        x += holeSpacing*0.22f + holeSpacing;
	    	}
	    	startY += holeSpacing*0.22f + holeSpacing;
	    }
	    
	    if(hole != null){
	    	// The emboss image is decoded once, shared by every cell and recycled after the loop.
	    	hole.recycle();
	    }
	    
	    return front;
	}

	private void renderDiscs(Resources res) {
		if(released) return;
		// The marker paint is sized from 0.22 of the layout scale, and both discs are loaded at
		// discSize truncated to whole pixels.
		bitmaps.paint = theme.createWinningMarkerPaint(res, 0.22f * boardLayout.scale);
		bitmaps.discPlayer1 = theme.loadDiscBitmap(res, BoardTheme.DiscOwner.DISC_PLAYER_1, (int)boardLayout.discSize);
		bitmaps.discPlayer2 = theme.loadDiscBitmap(res, BoardTheme.DiscOwner.DISC_PLAYER_2, (int)boardLayout.discSize);
	}

	private void renderFloor(Resources res) {
		// Skipped for themes that are not colorizable and for layouts without an overlay or whose
		// overlay has zero height.
		if(released || !theme.isColorizable() || boardLayout.overlay == null || boardLayout.overlay.height == 0) return;
		Bitmap mirror = null, mirrorShadow = null;
	    try{
	  	   
	    	    Bitmap floorBottom = null;
    		    // Narrower views get a smaller floor image: up to 480, up to 800, and the full one
    		    // above that.
    		    if(viewWidth <= 480) floorBottom = BitmapFactory.decodeResource(res, R.drawable.theme_generic_floor_480);
    		    else if(viewWidth <= 800) floorBottom = BitmapFactory.decodeResource(res, R.drawable.theme_generic_floor_800);
    		    else floorBottom = BitmapFactory.decodeResource(res, R.drawable.theme_generic_floor);   
    		    
    		    
    		    // w becomes the source width whose ratio to the full source height matches the
    		    // overlay, capped at the source width. Example: overlay 1000 x 250 and source 600
    		    // x 200 give 4 * 200 = 800, capped to 600.
    		    float w = boardLayout.overlay.width, h = boardLayout.overlay.height;
    		    w /= h;
    		    w *= floorBottom.getHeight();
    		    if(w > floorBottom.getWidth()){
    		    	w = floorBottom.getWidth();
    		    }
    		    
    		    
    		    Canvas c = new Canvas();
    		    Paint paint = new Paint();
    		    paint.setFilterBitmap(true);
    		    paint.setColorFilter(new PorterDuffColorFilter(theme.getRoleColor(BoardTheme.ColorRole.FLOOR_MULTIPLY_COLOR), PorterDuff.Mode.MULTIPLY));
    		    // The floor bitmap is the overlay size times shadowScale, at least 1 x 1.
    		    mirror = Bitmap.createBitmap(Math.max(1, (int)(boardLayout.overlay.width*shadowScale)), Math.max(1, (int)(boardLayout.overlay.height*shadowScale)), Bitmap.Config.ARGB_8888);
    		    c.setBitmap(mirror);
    		    // The source crop is centred horizontally and stretched to fill the whole floor
    		    // bitmap.
    		    c.drawBitmap(floorBottom, new Rect((int)((floorBottom.getWidth()/2f) - (w / 2f)), 0, (int)((floorBottom.getWidth()/2f) + (w / 2f)), floorBottom.getHeight()), new Rect(0, 0, (int)(boardLayout.overlay.width*shadowScale), (int)(boardLayout.overlay.height*shadowScale)), paint);
    		    
    		    bitmaps.floorBlurred = mirror;
    		    
    		    floorBottom.recycle();
   		    
		    // Without an indicator only the floor bitmap is built.
		    if(boardLayout.indicator == null) return;
	    	c = new Canvas();
	  	    // The reflection strip is the indicator width times shadowScale wide and 4 pixels
	  	    // tall.
	  	    mirrorShadow = Bitmap.createBitmap(Math.max(1, (int)(boardLayout.indicator.width*shadowScale)), Math.max(1, (int)(4f)), Bitmap.Config.ARGB_8888);
		    c.setBitmap(mirrorShadow);
		    // Flipping around y = 2 turns the strip upside down, so the floor's bottom 2 rows are
		    // drawn mirrored and stretched over the 4 rows.
		    c.scale(1, -1, 0.5f*boardLayout.indicator.width*shadowScale, 2);
		    c.drawBitmap(mirror, new Rect(0, (int)(boardLayout.overlay.height*shadowScale - 2f), (int)(boardLayout.overlay.width*shadowScale), (int)(boardLayout.overlay.height*shadowScale)), new Rect(0, 0, (int)(boardLayout.indicator.width*shadowScale), (int)4f), paint);
			    
		    this.bitmaps.floorShadow = mirrorShadow;
		    
		    
	    } catch(OutOfMemoryError e){
   		 if(mirror != null && !mirror.isRecycled()){
    		    mirror.recycle();
    	    }
		 if(mirrorShadow != null && !mirrorShadow.isRecycled()){
			 mirrorShadow.recycle();
	   	 }  
	    } catch(RuntimeException e){
	   	 if(mirror != null && !mirror.isRecycled()){
	    	 mirror.recycle();
   	     }
	   	 if(mirrorShadow != null && !mirrorShadow.isRecycled()){
	   		 mirrorShadow.recycle();
		 }  
	    } 
	}

	private void renderStand(Resources res) {
		// The stand is built only for colorizable themes with depth enabled.
		if(released || !theme.isColorizable() || !theme.isDepthEnabled() || boardLayout.base.height == 0) return;
		Bitmap standRaw = null, standCached = null;
        try{
        	// The plastic base image is tinted by the stand colour and drawn at the base size
        	// times shadowScale.
        	standRaw = BitmapFactory.decodeResource(res, R.drawable.theme_plastic_base);
		 
		Canvas c = new Canvas();


		standCached = Bitmap.createBitmap(Math.max(1, (int)(boardLayout.base.width*shadowScale)), Math.max(1, (int)(boardLayout.base.height*shadowScale)), Bitmap.Config.ARGB_8888);

		c.setBitmap(standCached);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setColorFilter(new PorterDuffColorFilter(theme.getRoleColor(BoardTheme.ColorRole.STAND_MULTIPLY_COLOR), PorterDuff.Mode.MULTIPLY));
		c.drawBitmap(standRaw, null, new RectF(0, 0, boardLayout.base.width*shadowScale, boardLayout.base.height*shadowScale), paint);	
		
		this.bitmaps.stand = standCached;
		
		standRaw.recycle();
		
        }  catch(OutOfMemoryError e){
      	 if(standCached != null && !standCached.isRecycled()){
      		standCached.recycle();
      	 }  
       } 
	}

	/**
	 * Sets released first so a render step that has not yet started returns at its check, then
	 * clears ready and recycles all six bitmaps; the marker paint is left as it is.
	 */
	public void release() {
		this.released = true;
		bitmaps.ready = false;
		for(Bitmap b : new Bitmap[]{
				bitmaps.stand,
				bitmaps.discPlayer1,
				bitmaps.discPlayer2,
				bitmaps.frame,
				bitmaps.floorBlurred,
				bitmaps.floorShadow
		}){
			if(b != null && !b.isRecycled()){
				b.recycle();
			}
		}
		System.gc();
	}

	/**
	 * Example: an overlay 2400 wide sets shadowScale to 1440 / 2400 = 0.6; one 1440 wide or
	 * narrower keeps 0.7.
	 */
	public BitmapSet prepare(Resources res) {
		BoardLayout.Bounds boardBounds = boardLayout.frame;
	    float diagonal = Math.max(boardBounds.width, boardBounds.height);
	    scale = 1;
	    if(diagonal>1440)
	    	scale = 1440f/ diagonal;
	    
	    shadowScale = 0.7f;
	    if(boardLayout.overlay != null && boardLayout.overlay.width > 1440)
	    	shadowScale = 1440f/boardLayout.overlay.width;
	    
	    // The frame needs scale and the stand and floor need shadowScale, so both are set before
	    // these calls.
	    renderDiscs(res);
	    renderBackdrop(res);
	    renderStand(res);
	    renderFloor(res);
	       
	    // If release ran during the steps, it runs again to recycle bitmaps made after it, and the
	    // caller gets null.
	    if(released){ 
	    	release();
	    	return null;
	    }
	    
	    bitmaps.ready = true;
	    return bitmaps;
	}
	 
	
}
