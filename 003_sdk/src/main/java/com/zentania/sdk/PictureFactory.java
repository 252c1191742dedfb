package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.PictureDrawable;

/**
 * Static helpers that record vector shapes into Picture objects sized width by height in pixels;
 * nothing is drawn until the picture is played back.
 */
class PictureFactory {
	static Picture createSpinnerRingPicture(int width, int height, Context context) {
		Picture picture = new Picture();
		Canvas canvas=picture.beginRecording(width, height);
		
		// Moves the origin to the center. Both radii come from height, so the ring is 3dp thick
		// and fits only when width is at least height.
		canvas.translate(width / 2, height / 2);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF2B2A28);
		canvas.drawCircle(0, 0, height / 2, paint);
		
		paint.setColor(0xFFDEDEDE);
		canvas.drawCircle(0, 0, (height / 2) - ZentaniaHelper.dpToPx(3,context), paint);
		picture.endRecording();
		return picture;
	}
	
	static Picture createWhiteRingPicture(int width, int height, Context context) {
		Picture picture = new Picture();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Canvas canvas=picture.beginRecording(width, height);
		
		canvas.translate(width / 2, height / 2);
		
		paint.setColor(0xFF2B2A28);
		canvas.drawCircle(0, 0, height / 2, paint);
		
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(0, 0, (height / 2) - ZentaniaHelper.dpToPx(3,context), paint);
		picture.endRecording();
		return picture;
	}
	
    static Picture createCrossPicture(int width, int height, Context context)
    {
		// paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Bar length is 14dp and thickness 6.5dp; the rect extends half a thickness past each end.
		// At density 2: rectWidth 28, rectHeight 13, x from -6.5 to 34.5.
		int rectWidth=(int) ZentaniaHelper.dpToPx(14,context);
		float rectHeight=ZentaniaHelper.dpToPx(13,context)/2f;
		RectF rf=new RectF();
		rf.left=-rectHeight/2f;
		rf.top=-rectHeight/2f;
		rf.right=rectWidth+rectHeight/2f;
		rf.bottom=rectHeight/2f;
		
        Picture picture = new Picture();		 
		Canvas canvas=picture.beginRecording(width, height);
    	
		canvas.translate(width/2, height/2);
		canvas.translate(-rectWidth/2, 0f);
		
		paint.setColor(0xFF2B2A28);
        // Rotations add up: the second bar ends at +45 degrees, 90 degrees from the first. Both
        // bars start at the same pivot, half a bar length left of center.
        canvas.rotate(-45f);
        canvas.drawRoundRect(rf, rectHeight / 2f, rectHeight, paint);
        canvas.rotate(90f);
        canvas.drawRoundRect(rf, rectHeight / 2f, rectHeight, paint);
        picture.endRecording();
        return picture;
    }
    
    static public Picture createRotatedBarsPicture(int width, int height, int color, Context context)
    {
		// paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Bar length is half the width and thickness a quarter of it. Width 40 gives 20 and 10;
		// the bars end at -55 and +55 degrees, 110 degrees apart.
		int rectWidth=(int) (width/2f);
		float rectHeight=rectWidth/2f;
		RectF rf=new RectF();
		rf.left=-rectHeight/2f;
		rf.top=-rectHeight/2f;
		rf.right=rectWidth+rectHeight/2f;
		rf.bottom=rectHeight/2f;
		
        Picture picture = new Picture();		 
		Canvas canvas=picture.beginRecording(width, height);
    	
		canvas.translate(width/2, height/2);
		canvas.translate(-rectWidth/2, 0f);
		
		paint.setColor(color);
        canvas.rotate(-55f);
        canvas.drawRoundRect(rf, rectHeight / 2f, rectHeight, paint);
        canvas.rotate(110f);
        canvas.drawRoundRect(rf, rectHeight / 2f, rectHeight, paint);
        picture.endRecording();
        return picture;
    }
    
	/**
	 * 	draws three stacked rounded bars, centered in the picture
	 */
	static Picture createMenuIconPicture(int width, int height, int color, Context context) {
		Picture picture = new Picture();		
		Canvas c=picture.beginRecording(width, height);

		final int icon_line_count=3;
		
		// paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		
		// draw 3 lines 

		int tbHeight=(int)ZentaniaHelper.dpToPx(3.2f,context);
		int tbWidth=tbHeight;
		float x=(width-tbWidth) / 2;
		float y=0;
		// Bars and gaps are all tbHeight tall, so n bars span (2n-1)·tbHeight. At density 2,
		// tbHeight=(int)6.4=6 and the span is 30; with height 48, y=9 and the bars sit at 9–15,
		// 21–27 and 33–39. Each bar is tbWidth=tbHeight wide, centered horizontally.
		int iconMargin=(2*icon_line_count-1)* tbHeight;
		RectF svgRect = new RectF(x,y,(width-tbWidth) / 2+tbWidth,y);	
		// center the total height of rect
		y=(height-iconMargin)/2;
		
		for(int i=0;i<icon_line_count;i++)
		{
			// compute top/bottom coords
			svgRect.top=y+i*2*tbHeight;
			svgRect.bottom=y+(i*2+1)*tbHeight;
			
			// draw it
			c.drawRoundRect(svgRect, ZentaniaHelper.dpToPx(1, context), ZentaniaHelper.dpToPx(1, context) , paint);			
		}
		
		picture.endRecording();
		return picture;
	}	
	
	/**
	 * 	draw right edge bar with the given color
	 */
	static Picture createRightEdgeBarPicture(int width, int height, int color, Context context) {
		
		final float edge_width=1;
		
		int imageWidth=(int) ZentaniaHelper.dpToPx(edge_width, context);
		// The bar is 1dp wide at the right edge and 95% of the height, centered vertically. Height
		// 100 gives 95 with top 2 (integer division) and bottom 97.
		int imageHeight=(int) (height*0.95f);
						
		Picture strip_bar = new Picture();
		Paint bar_paint = new Paint(Paint.ANTI_ALIAS_FLAG);	
		
		Canvas c=strip_bar.beginRecording(width, height);
		bar_paint.setColor(color);			
		Rect svgRectInner = new Rect();
		svgRectInner.left = width - imageWidth;
		svgRectInner.top = (height - imageHeight) / 2;
		svgRectInner.right = svgRectInner.left + imageWidth;
		svgRectInner.bottom = svgRectInner.top + imageHeight;

		// draw it
		c.drawRect(svgRectInner, bar_paint);			
		
		// end recording
		strip_bar.endRecording();		
		
		return strip_bar;
	}
	
	/**
	 * 	draw right edge bar with the given color, with small height
	 */
	static Picture createRightEdgeShortBarPicture(int width, int height, int color, Context context) {
		final float edge_width=1;
		final float relHeight=0.8f;	
		
		int imageWidth=(int) ZentaniaHelper.dpToPx(edge_width, context);
		// Same as above at 80%: height 100 gives top 10 and bottom 90.
		int imageHeight=(int) (height*relHeight);
		
		Picture strip_bar = new Picture();
		Paint bar_paint = new Paint(Paint.ANTI_ALIAS_FLAG);	
		
		Canvas c=strip_bar.beginRecording(width, height);
		bar_paint.setColor(color);			
		Rect svgRectInner = new Rect();
		svgRectInner.left = width - imageWidth;
		svgRectInner.top = (height - imageHeight) / 2;
		svgRectInner.right = svgRectInner.left + imageWidth;
		svgRectInner.bottom = svgRectInner.top + imageHeight;

		// draw it
		c.drawRect(svgRectInner, bar_paint);			
		
		// end recording
		strip_bar.endRecording();		
		
		return strip_bar;
	}	
	
	/**
	 * creates plus shape, rotated by 45 degrees, as image
	 */
	public static Picture createPlusPicture(int width, int height, int color, float stroke_width){		
		final float relWidth=0.8f;
        Picture picture = new Picture();
        
		Canvas canvas = picture.beginRecording(width, height);
		
		float rel_width=width*relWidth;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		RectF svgRect = new RectF();		
        
        
            // Both bars are centered on the middle and rotated together. Length is 80% of the
            // width: width 50 gives bars from -20 to 20.
            canvas.translate(width / 2, height / 2);
            canvas.rotate(45f);
            svgRect.set(-rel_width/2, -stroke_width/2, rel_width/2, stroke_width/2);
            canvas.drawRect(svgRect, paint);
            svgRect.set(-stroke_width/2, -rel_width/2, stroke_width/2, rel_width/2);
            canvas.drawRect(svgRect, paint);
        picture.endRecording();
        
        return picture;
	}	
	
	/**
	 * create a chevron shape 
	 */
	public static Picture createChevronPicture(int width, int height, int color, float stroke_width){
		final float relWidth 	= 0.7f;
		final float rotation 	= 33;
				
        Picture picture = new Picture();
        
		Canvas canvas = picture.beginRecording(width, height);
		
		float rel_width=width * relWidth;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		RectF svgRect = new RectF();		
        
        
        // The translate and rotate are undone by restore. The pivot is (0, -rel_width/2), not the
        // center, and both rects meet at (width, rel_width) in rotated space.
        canvas.save();
        canvas.translate(0, -rel_width/2);
        canvas.rotate(rotation);
        
        svgRect.set(width - stroke_width, 0, width, rel_width);
        canvas.drawRect(svgRect, paint);
        
        svgRect.set(width - rel_width/2, rel_width, width, rel_width + stroke_width );
        canvas.drawRect(svgRect, paint);
        canvas.restore();
        
        picture.endRecording();        
        return picture;
	}
	
	/**
	 * general function, create a picture with rounded rect with various rx,ry, color
	 */
	public static Picture createRoundRectPicture(int width, int height, float rx, float ry, int color)
	{
        Picture picture = new Picture();
        
		Canvas canvas = picture.beginRecording(width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		
		RectF svgRect = new RectF();		
		svgRect.set(0, 0, width, height);
		
        canvas.drawRoundRect(svgRect, ry, rx, paint);
        picture.endRecording();
        return picture;
	}
	
	/**
	 * general function, create a picture with a centered circle of the given radius and color
	 * simple solid fill, without any stroke
	 */
    public static Picture createCirclePicture(int width, int height, float radius, int color) 
    {
        Picture picture = new Picture();
        
		Canvas canvas = picture.beginRecording(width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		
        canvas.drawCircle(width / 2, height / 2, radius, paint); 
        picture.endRecording();       
        return picture;
    }
    
	
	/**
	 * general function, create a picture with circle, with params:  width, height, stroke, color
	 * with 2 colors, one as main, one as extra
	 * 
	 * @param stroke, the border circle
	 * @param bannerColor: the inner circle color
	 * @param outerRingColor: the stroke color
	 */
	public static Picture createRingOutlinePicture(int width, int height, 
			float stroke, 
			int bannerColor,
			int outerRingColor) {

		Picture picture = new Picture();
		
		Canvas canvas = picture.beginRecording(width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		paint.setColor(outerRingColor);
		// The inner fill has radius width/2 - stroke/2, so the outer color shows as a band
		// stroke/2 wide. Width 60 and stroke 8 give radii 30 and 26.
		canvas.drawCircle(width / 2, height / 2, width / 2, paint); 
		
		paint.setColor(bannerColor);
		canvas.drawCircle(width / 2, height / 2, (width / 2) - stroke / 2, paint); 
		
		picture.endRecording();       
		return picture;
	}
	
    /**
     * create a circlecross picture, using params of width, height and thickness.
     * the inner size is derived from the width and thickness.
     */
    public static Picture createCircleCrossPicture(int width, int height, int color, float thickness)
    {
    	// width/2 is integer division. Width 60 and thickness 4 give innerSize 24.
    	float phoneStyleInnerSize=width/2-1.5f*thickness;
    	
    	return createStrokedCrossPicture(width, height, color, thickness, phoneStyleInnerSize);
    }
	
    /**
     * create a cross picture, using params of width, height and thickness.
     * innerSize is the far end of the rounded cross bar, measured from the center.
     */
    static public Picture createStrokedCrossPicture(int width, int height, int color, float thickness, float innerSize)
    {
    	// Width 60 and thickness 4 give outline 6, inline corner radius about 1.33, circle offset
    	// about 17.14 (centered at about -8.57, -8.57) and a drawCircle radius of 12.
    	float crossThickness=thickness;
    	float outlineThickness=crossThickness*1.5f;
    	float inlineThickness=thickness-thickness/1.5f;

    	float circleMargin=width/3.5f;
    	float circleDia=width/5f;
    	
    	Paint circleOutlinePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    	circleOutlinePaint.setColor(color);
    	circleOutlinePaint.setStrokeWidth(crossThickness);
    	circleOutlinePaint.setStyle(Paint.Style.STROKE);
    	
    	Paint crossPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    	crossPaint.setColor(color);
        
    	// rect shape is generated from top/left corner
    	// need to move rect to center
        Picture picture = new Picture();
        
    	Canvas canvas=picture.beginRecording(width, height);
		
		canvas.translate(width/2, height/2 );
		
		canvas.drawCircle(-circleMargin/2f, -circleMargin/2f, circleDia, circleOutlinePaint);
		
		// After rotating 45 degrees, +x points down and right, away from the circle at upper left.
		// With the numbers above, the rounded bar spans x 4–24 at 6 tall and the thin bar spans
		// 0–22 at 3 tall.
		canvas.rotate(45f);
		
		RectF svgRect = new RectF();
		
        svgRect.set(crossThickness, -outlineThickness/2, innerSize, outlineThickness/2);
        canvas.drawRoundRect(svgRect, inlineThickness, inlineThickness, crossPaint);
        svgRect.set(0, -outlineThickness/4, width/2-2*crossThickness, outlineThickness/4);
        
        canvas.drawRect(svgRect, crossPaint);        
        
        picture.endRecording();        
        return picture;
    }	
    
	/**
	 * create a one pixel high bitmap with a horizontal gradient from white to red
	 */
	static Bitmap createGradientBitmap(int width, int height) {
		
		// The bitmap is always one pixel tall; height only enlarges the rect, which is clipped to
		// that row. Left of width/3 the shader clamps to solid white.
		Bitmap gradientBitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(gradientBitmap);

		Shader horizontalShader = new LinearGradient(width / 3, 0, width, 1, 0xffffffff, 0xffc0392b, Shader.TileMode.CLAMP);

		Paint gradient = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		gradient.setColor(0xffffffff);
		gradient.setShader(horizontalShader);		
		
		mCanvas.drawRect(new RectF(0, 0, width, height * 10), gradient);
		return gradientBitmap;
	}

	/**
	 * create Bitmap from Picture
	 */
	static Bitmap pictureToBitmap(Picture picture) {
		
		// Intrinsic size is the picture's recorded width and height. A picture recorded at zero
		// size makes createBitmap throw.
		PictureDrawable picture_drawable = new PictureDrawable(picture);
		int texture_width=picture_drawable.getIntrinsicWidth();
		int texture_height=picture_drawable.getIntrinsicHeight();
		Bitmap bitmap=Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_8888);		
		
		// draw to target texture
		Canvas c2 = new Canvas();	
		c2.setBitmap(bitmap);
		
		c2.drawPicture(picture_drawable.getPicture());
		
		return bitmap;
	}	
	
}
