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
 * Class providing raw picture definitions to be used to build the miniapp trashcan toolbar.
 * 
 */
class PictureFactory {
	
	/**
	 * Create the ring of the Zentania logo.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param ctx Context, used to retrieve screen info.
	 * @return Picture for ring.
	 */
	static Picture createRingPicture(int width,int height,Context ctx) {
		Picture p=new Picture();
		Canvas c = p.beginRecording(width, height);
		// The origin moves to the centre so both circles share it. With height 60 and dpToPx(3) =
		// 6, the dark disc has radius 30 and the light one 24, leaving a 6 px ring.
		c.translate(width/2, height/2);
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff2b2a28);
		c.drawCircle(0, 0, height/2, paint);
		paint.setColor(0xffdedede);
		c.drawCircle(0, 0, height/2-Utils.dpToPx(3,ctx), paint);
		p.endRecording();
		return p;
	}
	
	/**
	 * Create the dot of the Zentania logo.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param ctx Context, used to retrieve screen info.
	 * @return Picture for dot.
	 */
	static Picture createDotPicture(int width,int height,Context ctx) {
		Picture p=new Picture();

		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		Canvas c = p.beginRecording(width, height);
		c.translate(width/2, height/2);
		
		paint.setColor(0xff2b2a28);
		c.drawCircle(0, 0, height/2, paint);
		paint.setColor(0xffffffff);
		
		// Same layout as the ring, with a white inner disc 3 dp smaller than the dark one.
		c.drawCircle(0, 0, height/2-Utils.dpToPx(3,ctx), paint);
		p.endRecording();

		return p;
	}
	
	/**
	 * Create the cross to be used over trashcan when a running mini-app can be dismissed.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param ctx Context, used to retrieve screen info.
	 * @return Picture of cross.
	 */
	static Picture createCrossPicture(int width, int height, Context ctx) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		int len = (int)Utils.dpToPx(14, ctx);
		
		// Bar thickness. The rect spans x from -thickness/2 to len + thickness/2, so each bar is
		// len long plus rounded ends and sits centred on the x axis.
		float crossWidth = Utils.dpToPx(13, ctx) / 2.0f;
		
		RectF rect = new RectF();
		rect.left = -crossWidth/2;
		rect.top = -crossWidth/2;
		rect.right = crossWidth/2 + len;
		rect.bottom = crossWidth/2;
		
		
		Picture p = new Picture();
		Canvas c = p.beginRecording(width, height);
		c.translate(width/2, height/2);
		// The pivot sits len/2 left of centre. Both bars start at it and fan out at -45 and +45
		// degrees, because the second rotate adds 90 to the first.
		c.translate(-len/2, 0);
		
		paint.setColor(0xff2b2a28);
		c.rotate(-45);
		c.drawRoundRect(rect, crossWidth/2, crossWidth, paint);
		c.rotate(90);
		c.drawRoundRect(rect, crossWidth/2, crossWidth, paint);			
		

		p.endRecording();
		
		return p;
	}
	
	/**
	 * Create the chevron used to hint at the position of trashcan.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param ctx Context, used to retrieve screen info.
	 * @return Picture for chevron.
	 */
	public static Picture createChevronPicture(int width, int height, int colour, Context ctx) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// With width 40, len is 20 and thickness 10, so each bar spans x from -5 to 25. The bars
		// open at -55 and +55 degrees from the pivot.
		int len = (int)(width/2.0f);
		
		float crossWidth = len/2.0f;
		
		RectF rect = new RectF();
		rect.left = -crossWidth/2;
		rect.top = -crossWidth/2;
		rect.right = crossWidth/2 + len;
		rect.bottom = crossWidth/2;
		
		
		Picture p = new Picture();
		Canvas c = p.beginRecording(width, height);
		c.translate(width/2, height/2);
		c.translate(-len/2, 0);
		
		paint.setColor(colour);
		c.rotate(-55);
		c.drawRoundRect(rect, crossWidth/2, crossWidth, paint);
		c.rotate(110);
		c.drawRoundRect(rect, crossWidth/2, crossWidth, paint);			
		

		p.endRecording();
		
		return p;
	}
	
	/**
	 * Create a picture representing three lines to be used over trashcan when a running mini-app
	 * can be dismissed.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param ctx Context, used to retrieve screen info.
	 * @return Picture of the lines.
	 */
	static Picture createLinesPicture(int width, int height, int lineColour, Context ctx) { 
		Picture p = new Picture();
		Canvas c = p.beginRecording(width,height);
		
		int lines = 3;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(lineColour);
		
		int ls=(int)Utils.dpToPx(3.2f, ctx);
		int lw=(int)Utils.dpToPx(22, ctx);
		
		int margin = ls;
		// Height of the whole stack: three bars of ls plus two gaps of ls, or 5 * ls. With ls 6
		// and height 60, the bars start at 15, 27 and 39.
		int vOffs = (lines * margin * 2 - margin);
		
		RectF line = new RectF((width-lw)/2, 0, (width-lw)/2 + lw, 0);

		for (int i=0; i < lines; i++) {		
			line.top = (height - vOffs) / 2  + ls * 2 * i;
			line.bottom = line.top + ls;
			
			c.drawRoundRect(line, Utils.dpToPx(1,ctx), Utils.dpToPx(1,ctx), paint);
		}
		
		p.endRecording();
		
		return p;
	}
	
	/**
	 * Create a picture representing a bar on the right of trashcan.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param ctx Context, used to retrieve screen info.
	 * @return Picture of the bar.
	 */
	static Picture createRightBarPicture(int width, int height, int color, Context ctx) {
		// The bar is 1 dp wide against the right edge, 95% of the height and centred. With height
		// 100 it spans 2 to 97 because of integer division.
		int w = (int)Utils.dpToPx(1,ctx);
		int h = (int)(height*0.95f);
		
		Picture p=new Picture();
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		Canvas c = p.beginRecording(width, height);
		paint.setColor(color);
		Rect r=new Rect();
		r.left=width-w;
		r.top=(height-h)/2;
		r.right=r.left+w;
		r.bottom=r.top+h;
		
		c.drawRect(r, paint);
		
		p.endRecording();

		return p;
	}
	
	/**
	 * Create a picture representing a bar on the right of trashcan.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param ctx Context, used to retrieve screen info.
	 * @return Picture of the bar.
	 */
	static Picture createRightShortBarPicture(int width, int height, int color, Context ctx) {
		int w = (int)Utils.dpToPx(1,ctx);
		// Same as the right bar but 80% of the height.
		int h = (int)(height*0.8f);
		
		Picture p=new Picture();
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		Canvas c = p.beginRecording(width, height);
		paint.setColor(color);
		Rect r=new Rect();
		r.left=width-w;
		r.top=(height-h)/2;
		r.right=r.left+w;
		r.bottom=r.top+h;
		
		c.drawRect(r, paint);
		
		p.endRecording();

		return p;
	}
	
	/**
	 * Create a picture representing a cross.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @return Picture of the cross.
	 */
	public static Picture createPlusPicture(int width,int height,int color,float scale) {
		Picture p = new Picture();
		Canvas c = p.beginRecording(width,height);
		
		// Two bars of length 0.8 * width and thickness scale, crossed and turned 45 degrees. Width
		// 50 gives bars 40 long.
		float iscale = width*.8f;
		
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		c.translate(width/2,height/2);
		c.rotate(45);
		RectF r=new RectF(-iscale/2,-scale/2,+iscale/2,+scale/2);
		c.drawRect(r, paint);
		r=new RectF(-scale/2,-iscale/2,+scale/2,+iscale/2);
		c.drawRect(r, paint);
		
		p.endRecording();
		
		return p;
	}

	/**
	 * Create a picture representing an angle.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @return Picture of the angle.
	 */
	public static Picture createAnglePicture(int width,int height,int color,float scale) {
		Picture p = new Picture();
		Canvas c = p.beginRecording(width,height);
		
		float iscale = width*.7f;
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		
		c.save();
		c.translate(0,-iscale/2);
		c.rotate(33);
		RectF r=new RectF(width-scale,0,width,iscale);
		c.drawRect(r, paint);
		
		r=new RectF(width-iscale/2,iscale,width,iscale+scale);
		c.drawRect(r, paint);
		c.restore();
		p.endRecording();
		
		return p;
	}

	public static Picture createRoundRectPicture(int width,int height, float rx, float ry, int color) {
		Picture p = new Picture();
		Canvas c = p.beginRecording(width,height);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		paint.setColor(color);
		
		
		c.drawRoundRect(new RectF(0, 0, width, height), rx, ry, paint);
				
		p.endRecording();
		
		return p;
	}
	
	public static Picture createCirclePicture(int width,int height,float radius,int color) {
		Picture p=new Picture();
		
		Canvas c = p.beginRecording(width,height);
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		c.drawCircle(width/2,height/2,radius,paint);
		p.endRecording();
		
		return p;
	}
	
	public static Picture createMagnifierPicture(int width,int height,int color,float lineWidth) {
		// handleEnd sets where the handle ends, 1.5 lineWidth short of the edge. Width 100 with
		// lineWidth 4 gives 44.
		return createMagnifierPicture(width, height, color, lineWidth, width/2-lineWidth*1.5f);
	}
	
	public static Picture createMagnifierPicture(int width,int height,int color,float lineWidth,float handleEnd) {
		Picture p=new Picture();
		
		float dSize = lineWidth*1.5f;
		float gSize = lineWidth - lineWidth/1.5f;
		
		Paint stroke=new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(color);
		stroke.setStrokeWidth(lineWidth);
		stroke.setStyle(Paint.Style.STROKE);
		
		Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(color);
		
		// The circle is centred up-left of the middle by offs/2 on each axis, with radius width/5.
		// Width 100 gives an offset of about 14.3 and radius 20. After the 45 degree turn, the
		// bars run along the diagonal toward the lower right.
		float offs = width/3.5f;
		float outerRadius = width/5.0f;
		
		Canvas c=p.beginRecording(width,height);
		
		c.translate(width/2,height/2);
		c.drawCircle(-offs/2,-offs/2,outerRadius,stroke);
		c.rotate(45);
		RectF rect=new RectF(lineWidth,-dSize/2,handleEnd,dSize/2);
		
		c.drawRoundRect(rect, gSize,gSize, fill);
		c.drawRect(0,-dSize/4,width/2-lineWidth*2,dSize/4,fill);
		
		p.endRecording();
		
		return p;
	}
	
	/** 
	 * Builds a horizontal gradient for the marker (from white to red). 
	 * 
	 * @param w Width of the gradient bitmap.
	 * @param h Height factor of the drawn area.
	 * @return Bitmap with gradient.
	 */	
	static Bitmap createGradientBitmap(int w,int h) {
		// Only one pixel row is kept, so the 10 * h tall rect is clipped to it. An h of zero draws
		// nothing and leaves the bitmap transparent.
		Bitmap gradient = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
		
		Canvas bc = new Canvas(gradient);
		
		// CLAMP keeps everything left of w/3 white. With w 90, pixels 0 to 30 are white and blend
		// to red by pixel 90.
		LinearGradient horizontalGradient = new LinearGradient(w/3, 0, w, 1,
					0xffffffff, 0xffc0392b, Shader.TileMode.CLAMP);
		
		Paint grad = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		grad.setColor(0xffffffff);
		
		grad.setShader(horizontalGradient);
		bc.drawRect(new RectF(0, 0, w, 10*h), grad);		

		return gradient;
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
		Canvas canvas = new Canvas();	
		canvas.setBitmap(bitmap);
		
		canvas.drawPicture(picture_drawable.getPicture());
		
		return bitmap;
	}	
	
}
