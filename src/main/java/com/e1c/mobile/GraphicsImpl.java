/*
 * Wraps an Android Canvas with three paints: the pen strokes outlines, the brush fills shapes, and
 * the font paint draws text and copies bitmaps. Instances come from a static pool. get and create
 * mark an instance used, and free resets its paints and marks it free for reuse. Creating draws
 * onto a given canvas or onto a new ARGB_8888 bitmap, and records the clip at that moment as the
 * original clip that setClip and resetClip return to. Static scratch rects, paint, path and matrix
 * are shared by every instance and refilled by each call that uses them.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelXorXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Vector;

public class GraphicsImpl
{

	// tmp рисовательные сущности
	static Rect sTmpRect = new Rect();
	/**
	 * Destination rectangle in drawImage, while sTmpRect holds the source rectangle.
	 */
	static Rect sTmpRect2 = new Rect();
	static RectF sTmpRectF = new RectF();
	static Paint sTmpPaint = new Paint();
	static Path sTmpPath = new Path();
	static Matrix sMatrix = new Matrix();
	/**
	 * Filled by Matrix.getValues and indexed with Matrix.MTRANS_X and MTRANS_Y.
	 */
	static float[] sMatrixValues = new float[9];

	// используется для кеширования
	static Vector<GraphicsImpl> sCache = new Vector<GraphicsImpl>( 2 );

	// используется для переиспользования объектов
	boolean mUsed;

	/**
	 * Null after free, and every drawing method dereferences it, so an instance must come from
	 * create or clone before use.
	 */
	Canvas mCanvas;
	/**
	 * Set only by create(int, int) and setBitmap; drawImage skips a source instance whose bitmap
	 * is null.
	 */
	Bitmap mBitmap;
	/**
	 * Clip bounds read at create or setBitmap, or empty after setBitmap(null).
	 */
	Rect mOriginalClip = new Rect();
	Paint mPenPaint = new Paint();
	Paint mBrushPaint = new Paint();
	/**
	 * Also used for bitmap copies in drawImage, so its alpha affects images as well as text.
	 */
	Paint mFontPaint = new Paint();

	/**
	 * Scans from newest to oldest for a free instance and grows the pool only when all are in use.
	 * For example, with two instances both in use, a third is created and the pool size becomes 3.
	 */
	public static GraphicsImpl get()
	{
		for( int i = sCache.size() - 1; i >= 0; --i )
		{
			GraphicsImpl g = sCache.elementAt( i );
			if( !g.mUsed )
			{
				g.mUsed = true;
				return g;
			}
		}
		GraphicsImpl g = new GraphicsImpl();
		sCache.add( g );
		g.mUsed = true;
		return g;
	}

	/**
	 * The instance stays in sCache, so the next get hands it out again. mOriginalClip is left as
	 * is and is overwritten on the next create.
	 */
	public void free()
	{
		mCanvas = null;
		mBitmap = null;
		mPenPaint.reset();
		mBrushPaint.reset();
		mFontPaint.reset();
		mUsed = false;
	}

	/**
	 * Instances callers still hold keep working but are no longer handed out by get.
	 */
	public static void cleanUpStatic()
	{
		sCache.clear();
	}

	/**
	 * A null canvas gives a Canvas with no bitmap. The paint styles are set on every call because
	 * free reset them to defaults.
	 */
	public static GraphicsImpl create( Canvas aCanvas )
	{
		GraphicsImpl g = get();
		g.mCanvas = aCanvas != null ? aCanvas : new Canvas();
		// Read before any clipping through this wrapper, giving the baseline that setClip and
		// resetClip use.
		g.mCanvas.getClipBounds( g.mOriginalClip );
		g.mPenPaint.setStyle( Paint.Style.STROKE );
		g.mPenPaint.setAntiAlias( true );
		g.mBrushPaint.setStyle( Paint.Style.FILL );
		g.mFontPaint.setAntiAlias( true );
		return g;
	}

	/**
	 * mBitmap is assigned after create, because create(Canvas) leaves it unset.
	 */
	public static GraphicsImpl create( int aW, int aH )
	{
		Bitmap bitmap = Bitmap.createBitmap( aW, aH, Bitmap.Config.ARGB_8888 );
		GraphicsImpl g = create( new Canvas( bitmap ) );
		g.mBitmap = bitmap;
		return g;
	}

	/**
	 * Hands out a pooled instance with a new bitmapless Canvas and default pen, brush and font
	 * setup; nothing of this instance is carried over.
	 */
	@Override
	public GraphicsImpl clone()
	{
		GraphicsImpl g = get();
		g.mCanvas = new Canvas(); // TODO не хватает возможности себя клонировать :-)
		g.mCanvas.getClipBounds( g.mOriginalClip );
		g.mPenPaint.setStyle( Paint.Style.STROKE );
		g.mPenPaint.setAntiAlias( true );
		g.mBrushPaint.setStyle( Paint.Style.FILL );
		g.mFontPaint.setAntiAlias( true );
		return g;
	}

	void setAntiAliasing( boolean aPenAntiAliasing, boolean aBrushAntiAliasing, boolean aFontAntiAliasing )
	{
		mPenPaint.setAntiAlias( aPenAntiAliasing );
		mFontPaint.setAntiAlias( aFontAntiAliasing );
	}

	/**
	 * Uses this instance's bitmap config if there is a bitmap, otherwise ARGB_8888.
	 */
	public Bitmap createCompatibleBitmap( int aW, int aH )
	{
		return Bitmap.createBitmap( aW, aH, mBitmap != null ? mBitmap.getConfig() : Bitmap.Config.ARGB_8888 );
	}

	/**
	 * The clip bounds are re-read because they now follow the new bitmap's size. With null, the
	 * original clip becomes empty, so setClip and resetClip then reset to an empty clip.
	 */
	public void setBitmap( Bitmap aBitmap )
	{
		if( aBitmap != null )
		{
			mCanvas.setBitmap( aBitmap );
			mCanvas.getClipBounds( mOriginalClip );
		}
		else
			mOriginalClip.setEmpty();
		mBitmap = aBitmap;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public void translate( int dx, int dy )
	{
		mCanvas.translate( dx, dy );
	}

	public int getTransX()
	{
		// Reads the x translation of the current canvas matrix, rounded to the nearest pixel.
		mCanvas.getMatrix( sMatrix );
		sMatrix.getValues( sMatrixValues );
		return Math.round( sMatrixValues[Matrix.MTRANS_X] );
	}

	public int getTransY()
	{
		mCanvas.getMatrix( sMatrix );
		sMatrix.getValues( sMatrixValues );
		return Math.round( sMatrixValues[Matrix.MTRANS_Y] );
	}

	/**
	 * The returned count is the value restore(int) expects.
	 */
	public int save()
	{
		return mCanvas.save();
	}

	public void restore()
	{
		mCanvas.restore();
	}

	public void restore( int aIndex )
	{
		if( mCanvas == null )
		{
			Utils.error( this + ".restore( " + aIndex + " ) mCanvas == null" );
		}
		mCanvas.restoreToCount( aIndex );
	}

	/**
	 * Resets to the original clip and then intersects, so the result never extends past it. For
	 * example, original 0,0,100,100 and setClip(50,50,200,200) gives 50,50,100,100. Returns false
	 * when the result is empty.
	 */
	public boolean setClip( int left, int top, int right, int bottom )
	{
		mCanvas.clipRect( mOriginalClip, Region.Op.REPLACE );
		return mCanvas.clipRect( left, top, right, bottom, Region.Op.INTERSECT );
	}

	/**
	 * Widens the current clip by the rectangle instead of resetting it.
	 */
	public boolean addClip( int left, int top, int right, int bottom )
	{
		return mCanvas.clipRect( left, top, right, bottom, Region.Op.UNION );
	}

	public boolean intersectClip( int left, int top, int right, int bottom )
	{
		return mCanvas.clipRect( left, top, right, bottom, Region.Op.INTERSECT );
	}

	/**
	 * Removes the rectangle from the current clip.
	 */
	public boolean excludeClipRect( int left, int top, int right, int bottom )
	{
		return mCanvas.clipRect( left, top, right, bottom, Region.Op.DIFFERENCE );
	}

	public void getClip( Rect clip )
	{
		mCanvas.getClipBounds( clip );
	}

	public void resetClip()
	{
		mCanvas.clipRect( mOriginalClip, Region.Op.REPLACE );
	}

	/**
	 * Join codes: 2 is round, 1 is bevel, anything else is miter. Cap codes: 2 is square, 1 is
	 * round, anything else is butt. Null intervals give a solid line, and dashes start at phase 0.
	 */
	public void setPen( int aColor, float aWidth, int aJoin, int aCap, float[] aIntervals )
	{
		mPenPaint.setColor( aColor );
		mPenPaint.setStrokeWidth( aWidth );
		mPenPaint.setStrokeJoin( aJoin == 2 ? Paint.Join.ROUND : aJoin == 1 ? Paint.Join.BEVEL : Paint.Join.MITER );
		mPenPaint.setStrokeCap( aCap == 2 ? Paint.Cap.SQUARE : aCap == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT );
		mPenPaint.setPathEffect( aIntervals != null ? new DashPathEffect( aIntervals, 0 ) : null );
	}

	public void drawRect( int left, int top, int right, int bottom )
	{
		mCanvas.drawRect( left, top, right, bottom, mPenPaint );
	}

	/**
	 * Fills first so the outline lands on top, and skips whichever paint is fully transparent. The
	 * stroke is inset by half a pixel, so a 1-pixel pen on 0,0,10,10 runs along 0.5 to 9.5 and
	 * covers whole pixels inside the rectangle.
	 */
	public void winRect( int left, int top, int right, int bottom )
	{
		if( mBrushPaint.getAlpha() > 0 )
		{
			mCanvas.drawRect( left, top, right, bottom, mBrushPaint );
		}
		if( mPenPaint.getAlpha() > 0 )
		{
			mCanvas.drawRect( left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f, mPenPaint ); // workaround
		}
	}

	/**
	 * Same fill-then-inset-stroke order as winRect, with the same radii for both passes.
	 */
	public void drawRoundRect( int left, int top, int right, int bottom, int rx, int ry )
	{
		sTmpRectF.set( left, top, right, bottom );
		if( mBrushPaint.getAlpha() > 0 )
			mCanvas.drawRoundRect( sTmpRectF, rx, ry, mBrushPaint );
		if( mPenPaint.getAlpha() > 0 )
		{
			sTmpRectF.set( left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f ); // workaround
			mCanvas.drawRoundRect( sTmpRectF, rx, ry, mPenPaint );
		}
	}

	/**
	 * XOR with white inverts the pixels under a hairline outline, so drawing the same rectangle
	 * again restores them.
	 */
	public void drawFocusRect( int left, int top, int right, int bottom )
	{
		sTmpPaint.reset();
		sTmpPaint.setColor( Color.WHITE );
		sTmpPaint.setStyle( Paint.Style.STROKE );
		sTmpPaint.setXfermode( new PixelXorXfermode( 0 ) );
		mCanvas.drawRect( left, top, right, bottom, sTmpPaint );
	}

	public void setBrush( int aColor )
	{
		// A solid brush replaces any pattern set before.
		mBrushPaint.setShader( null );
		mBrushPaint.setColor( aColor );
	}

	/**
	 * The pattern tiles in both directions from the canvas origin. setBrush(int) clears it.
	 */
	public void setBrush( Bitmap aPattern )
	{
		mBrushPaint.setShader( new BitmapShader( aPattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT ) );
	}

	public void fillRect( int left, int top, int right, int bottom )
	{
		mCanvas.drawRect( left, top, right, bottom, mBrushPaint );
	}

	public void drawLine( float x1, float y1, float x2, float y2 )
	{
		mCanvas.drawLine( x1, y1, x2, y2, mPenPaint );
	}

	/**
	 * Uses the font paint so the underline matches the text color.
	 */
	public void drawUnderline( float x1, float y1, float width )
	{
		mCanvas.drawLine( x1, y1, x1 + width, y1, mFontPaint );
	}

	public void drawLines( float[] aPoints )
	{
		mCanvas.drawLines( aPoints, mPenPaint );
	}

	public void drawEllipse( int left, int top, int right, int bottom )
	{
		sTmpRectF.set( left, top, right, bottom );
		mCanvas.drawOval( sTmpRectF, mPenPaint );
	}

	public void fillEllipse( int left, int top, int right, int bottom )
	{
		sTmpRectF.set( left, top, right, bottom );
		mCanvas.drawOval( sTmpRectF, mBrushPaint );
	}

	/**
	 * Later calls to setFont or setFontColor replace this alpha, since Paint.setColor sets alpha
	 * too.
	 */
	public void setAlpha( int alpha )
	{
		mFontPaint.setAlpha( alpha );
	}

	/**
	 * Sizes become right and bottom edges, so source 10,20,30,40 becomes the rectangle
	 * 10,20,40,60. Filtering is on only for this copy, which smooths scaled images without
	 * changing text drawing.
	 */
	public void drawImage( int aDstX, int aDstY, int aDstW, int aDstH, GraphicsImpl aSrc, int aSrcX, int aSrcY, int aSrcW, int aSrcH )
	{
		if( aSrc.mBitmap != null )
		{
			sTmpRect.set( aSrcX, aSrcY, aSrcX + aSrcW, aSrcY + aSrcH );
			sTmpRect2.set( aDstX, aDstY, aDstX + aDstW, aDstY + aDstH );
			mFontPaint.setFilterBitmap( true );
			mCanvas.drawBitmap( aSrc.mBitmap, sTmpRect, sTmpRect2, mFontPaint );
			mFontPaint.setFilterBitmap( false );
		}
	}

	public void drawImage( int aDstX, int aDstY, int aDstW, int aDstH, Bitmap aBitmap, int aSrcX, int aSrcY, int aSrcW, int aSrcH )
	{
		sTmpRect.set( aSrcX, aSrcY, aSrcX + aSrcW, aSrcY + aSrcH );
		sTmpRect2.set( aDstX, aDstY, aDstX + aDstW, aDstY + aDstH );
		mFontPaint.setFilterBitmap( true );
		mCanvas.drawBitmap( aBitmap, sTmpRect, sTmpRect2, mFontPaint );
		mFontPaint.setFilterBitmap( false );
	}

	/**
	 * Passing useCenter false strokes only the curve. drawPie passes true, which adds the two
	 * radii to the centre.
	 */
	public void drawArc( int left, int top, int right, int bottom, float startAngle, float sweepAngle )
	{
		sTmpRectF.set( left, top, right, bottom );
		mCanvas.drawArc( sTmpRectF, startAngle, sweepAngle, false, mPenPaint );
	}

	public void drawPie( int left, int top, int right, int bottom, float startAngle, float sweepAngle )
	{
		sTmpRectF.set( left, top, right, bottom );
		mCanvas.drawArc( sTmpRectF, startAngle, sweepAngle, true, mPenPaint );
	}

	public void fillPie( int left, int top, int right, int bottom, float startAngle, float sweepAngle )
	{
		sTmpRectF.set( left, top, right, bottom );
		mCanvas.drawArc( sTmpRectF, startAngle, sweepAngle, true, mBrushPaint );
	}

	/**
	 * Points are x,y pairs, so the array needs an even length of at least 2. For example,
	 * [0,0,10,0,10,10] draws a triangle, and close adds the edge back to 0,0.
	 */
	public void drawPolygon( float[] aPoints )
	{
		int len = aPoints.length;
		sTmpPath.reset();
		sTmpPath.moveTo( aPoints[0], aPoints[1] );
		for( int i = 2; i < len; i += 2 )
		{
			sTmpPath.lineTo( aPoints[i], aPoints[i + 1] );
		}
		sTmpPath.close();
		mCanvas.drawPath( sTmpPath, mPenPaint );
	}

	public void fillPolygon( float[] aPoints )
	{
		int len = aPoints.length;
		sTmpPath.reset();
		sTmpPath.moveTo( aPoints[0], aPoints[1] );
		for( int i = 2; i < len; i += 2 )
		{
			sTmpPath.lineTo( aPoints[i], aPoints[i + 1] );
		}
		sTmpPath.close();
		mCanvas.drawPath( sTmpPath, mBrushPaint );
	}

	public void drawPath( Path path )
	{
		mCanvas.drawPath( path, mPenPaint );
	}
	
	/**
	 * Brush antialiasing is turned on only for this draw and is off again afterwards.
	 */
	public void fillPath( Path path )
	{
		mBrushPaint.setAntiAlias( true );
		mCanvas.drawPath( path, mBrushPaint );
		mBrushPaint.setAntiAlias( false );
	}
	/**
	 * An italic request ignores familyName and uses the serif family. A non-italic request uses
	 * familyName.
	 */
	public static Typeface createFont( String familyName, boolean aBold, boolean aItalic )
	{
		return aItalic ? Typeface.create( "serif", aBold ? Typeface.BOLD_ITALIC : Typeface.ITALIC )
		    : Typeface.create( familyName, aBold ? Typeface.BOLD : Typeface.NORMAL );
	}

	/**
	 * A null font leaves the typeface, size and color unchanged.
	 */
	public void setFont( Typeface aFont, float aFontSize, int aColor )
	{
		if( aFont != null )
		{
			mFontPaint.setTypeface( aFont );
			mFontPaint.setTextSize( aFontSize );
			mFontPaint.setColor( aColor );
		}
	}

	public void setFontColor( int aColor )
	{
		mFontPaint.setColor( aColor );
	}

	/**
	 * aY is the top of the text. Subtracting the negative ascent moves down to the baseline, so an
	 * ascent of -12 and aY 5 draw at baseline 17.
	 */
	public void drawText( char[] aText, int aLen, float aX, float aY )
	{
		mCanvas.drawText( aText, 0, aLen, aX, aY - mFontPaint.ascent(), mFontPaint );
	}

	/**
	 * Negating the angle makes a positive radian value turn counterclockwise on screen, with (aX,
	 * aY) as the pivot. save and restore undo the rotation afterwards.
	 */
	public void drawText( char[] aText, int aLen, float aX, float aY, double aAngle )
	{
		mCanvas.save();
		mCanvas.rotate( (float)Math.toDegrees( -aAngle ), aX, aY );
		mCanvas.drawText( aText, 0, aLen, aX, aY - mFontPaint.ascent(), mFontPaint );
		mCanvas.restore();
	}

	/**
	 * rWidths must hold at least aLen entries.
	 */
	public void getTextWidths( char[] aArray, int aLen, float[] rWidths )
	{
		mFontPaint.getTextWidths( aArray, 0, aLen, rWidths );
	}

	/**
	 * Uses the shared sTmpPaint, so no instance's font paint changes. Widths are measured for
	 * rWidths.length characters of aArray, and the metrics are filled even when the widths are
	 * skipped.
	 */
	public static void getFontMetrics( Typeface aTypeface, float aSize, char[] aArray, float[] rWidths,
	    Paint.FontMetrics rMetrics )
	{
		sTmpPaint.reset();
		sTmpPaint.setAntiAlias( true );
		sTmpPaint.setTypeface( aTypeface );
		sTmpPaint.setTextSize( aSize );
		if( aArray != null && rWidths != null )
			sTmpPaint.getTextWidths( aArray, 0, rWidths.length, rWidths );
		sTmpPaint.getFontMetrics( rMetrics );
	}

	public static Path createPath()
	{
		Path path = new Path();
		path.setFillType( Path.FillType.WINDING ); // as on Java
		return path;
	}

	public static void setFillType( Path path, boolean aWinding )
	{
		path.setFillType( aWinding ? Path.FillType.WINDING : Path.FillType.EVEN_ODD );
	}

	/**
	 * arcTo without forceMoveTo joins the path's current point to the arc's start with a line.
	 */
	public static void addArcToPath( Path path, float left, float top, float right, float bottom, float startAngle,
	    float sweepAngle )
	{
		sTmpRectF.set( left, top, right, bottom );
		path.arcTo( sTmpRectF, startAngle, sweepAngle );
	}

	/**
	 * verts holds x,y pairs and indices holds triples of vertex numbers. The per-vertex colors are
	 * blended across each triangle.
	 */
	public void fillTriangles( float[] verts, int[] colors, short[] indices )
	{
		mCanvas.drawVertices( Canvas.VertexMode.TRIANGLES, verts.length, verts, 0, null, 0, colors, 0, indices, 0,
		    indices.length, mBrushPaint );
	}

	/**
	 * A vertical gradient runs from left,top to left,bottom, and a horizontal one from left,top to
	 * right,top. The shader is cleared afterwards, which also drops any bitmap pattern set by
	 * setBrush(Bitmap).
	 */
	public void fillRectGradient( int left, int top, int right, int bottom, int color0, int color1,
	    boolean isVertGradient )
	{
		float x1 = isVertGradient ? left : right, y1 = isVertGradient ? bottom : top;
		mBrushPaint.setShader( new LinearGradient( left, top, x1, y1, color0, color1, Shader.TileMode.CLAMP ) );
		mCanvas.drawRect( left, top, right, bottom, mBrushPaint );
		mBrushPaint.setShader( null );
	}

	public static Region createRegion()
	{
		return new Region();
	}

	/**
	 * The union grows the region, so overlapping rectangles merge into one area.
	 */
	public static void addRectToRegion( Region region, int left, int top, int right, int bottom )
	{
		region.op( left, top, right, bottom, Region.Op.UNION );
	}

	public void fillRegion( Region region )
	{
		mCanvas.drawPath( region.getBoundaryPath(), mBrushPaint );
	}

	/**
	 * XOR with white inverts the colors inside the region's boundary path.
	 */
	public void invertRegion( Region region )
	{
		sTmpPaint.reset();
		sTmpPaint.setColor( Color.WHITE );
		sTmpPaint.setStyle( Paint.Style.FILL );
		sTmpPaint.setXfermode( new PixelXorXfermode( 0 ) );
		mCanvas.drawPath( region.getBoundaryPath(), sTmpPaint );
	}

}
