/*
 * Builds an ad card entirely in code as a tree of Android views and lets callers find its parts by
 * name. The constructor creates every child, sets each view's id to the value TR.putId returns for
 * a name, and sizes views in dp converted by dpToPx. The tree nests a hidden icon beside a
 * vertical body, which holds an image and a details column of title, content and a footer row with
 * a sponsor label and a rounded button. When a container is passed, the root finally swaps its
 * layout params for that container's nested LayoutParams type. findViewByName turns a name back
 * into a child view through TR.id.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;

/**
 * Horizontal LinearLayout, the default orientation and never changed here, that is itself the
 * card's root; its Context must supply the resources whose display metrics dpToPx reads.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
class AdItemView extends LinearLayout{

	
	/**
	 * rootContainer may be null; otherwise its class or a superclass must have a nested
	 * LayoutParams class with a constructor taking ViewGroup.LayoutParams, or this throws
	 * RuntimeException. Children appear on screen in the order of the addView calls below.
	 */
	public AdItemView(Context context, ViewGroup rootContainer) {
		super(context);
		
		LinearLayout root=this;
		ViewGroup.MarginLayoutParams params_root=new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
		root.setLayoutParams(params_root);
		root.setBackgroundColor(Color.WHITE);
		
		// These edits come after setLayoutParams but still take effect because the view keeps the
		// same params object, so the root ends up WRAP_CONTENT both ways rather than FILL_PARENT.
		params_root.height=ViewGroup.MarginLayoutParams.WRAP_CONTENT;
		params_root.width=ViewGroup.MarginLayoutParams.WRAP_CONTENT;
		root.setId(TR.putId("ad_item"));
		
		ImageView icon=new ImageView(context);
		LinearLayout.LayoutParams params_icon=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		icon.setLayoutParams(params_icon);
		
		icon.setBackgroundDrawable(null);
		
		// The icon is a fixed 50dp square with a 10dp margin on every side; at density 2.0 that is
		// 100px with 20px margins.
		params_icon.height=dpToPx(50);
		params_icon.setMargins(dpToPx(10),dpToPx(10),dpToPx(10),dpToPx(10));
		params_icon.width=dpToPx(50);
		// GONE rather than INVISIBLE, so the icon takes no width and the body starts at the card's
		// left edge until something makes the icon visible.
		icon.setVisibility(View.GONE);
		icon.setId(TR.putId("icon"));
		root.addView(icon);
		
		LinearLayout body=new LinearLayout(context);
		LinearLayout.LayoutParams params_body=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		body.setLayoutParams(params_body);
		
		params_body.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		params_body.width=ViewGroup.LayoutParams.FILL_PARENT;
		body.setOrientation(LinearLayout.VERTICAL);
		body.setId(TR.putId("elm19"));
			AspectRatioImageView image=new AspectRatioImageView(context);
			LinearLayout.LayoutParams params_image=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			image.setLayoutParams(params_image);
			image.setAdjustViewBounds(true);
			image.setBackgroundDrawable(null);
			
			params_image.height=ViewGroup.LayoutParams.WRAP_CONTENT;
			// Weight 1 inside the vertical body lets the image take any spare height; its height
			// stays WRAP_CONTENT so the aspect-ratio view can size itself.
			params_image.weight=1f;			
			params_image.width=ViewGroup.LayoutParams.FILL_PARENT;			
			image.setId(TR.putId("image"));
			body.addView(image);
			
			LinearLayout details=new LinearLayout(context);
			LinearLayout.LayoutParams params_details=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			details.setLayoutParams(params_details);
			
			params_details.height=ViewGroup.LayoutParams.FILL_PARENT;
			params_details.width=ViewGroup.LayoutParams.FILL_PARENT;
			details.setOrientation(LinearLayout.VERTICAL);
			// Each read-then-set group below changes one side and keeps the other three, so
			// details ends with padding left 10dp, top 7dp, right 10dp, bottom 7dp.
			int padding_Left=details.getPaddingLeft();
			int padding_Top=details.getPaddingTop();
			int padding_Right=details.getPaddingRight();
			int padding_Bottom=details.getPaddingBottom();
			details.setPadding(padding_Left, padding_Top, padding_Right, dpToPx(7));
			padding_Left=details.getPaddingLeft();
			padding_Top=details.getPaddingTop();
			padding_Right=details.getPaddingRight();
			padding_Bottom=details.getPaddingBottom();
			details.setPadding(dpToPx(10), padding_Top, padding_Right, padding_Bottom);
			padding_Left=details.getPaddingLeft();
			padding_Top=details.getPaddingTop();
			padding_Right=details.getPaddingRight();
			padding_Bottom=details.getPaddingBottom();
			details.setPadding(padding_Left, padding_Top, dpToPx(10), padding_Bottom);
			padding_Left=details.getPaddingLeft();
			padding_Top=details.getPaddingTop();
			padding_Right=details.getPaddingRight();
			padding_Bottom=details.getPaddingBottom();
			details.setPadding(padding_Left, dpToPx(7), padding_Right, padding_Bottom);
			
			details.setId(TR.putId("elm39"));
				TextView title=new TextView(context);
				LinearLayout.LayoutParams params_title=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				title.setLayoutParams(params_title);
				title.setGravity(Gravity.START);
				params_title.gravity=Gravity.TOP | Gravity.START;
				params_title.height=ViewGroup.LayoutParams.WRAP_CONTENT;
				params_title.width=ViewGroup.LayoutParams.FILL_PARENT;
				title.setText("Clash of the Clans");
				title.setTextColor(Color.BLACK);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
				title.setTypeface(null, Typeface.BOLD);
				
				title.setId(TR.putId("title"));
				details.addView(title);
				
				TextView content=new TextView(context);
				LinearLayout.LayoutParams params_content=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				content.setLayoutParams(params_content);
				content.setGravity(Gravity.START);
				params_content.gravity=Gravity.TOP | Gravity.START;
				params_content.height=ViewGroup.LayoutParams.WRAP_CONTENT;				
				// Content gets 5dp above and below, separating it from the title and, together
				// with the footer's own 5dp top margin, from the footer.
				params_content.bottomMargin=dpToPx(5);
				params_content.topMargin=dpToPx(5);
				params_content.width=ViewGroup.LayoutParams.FILL_PARENT;
				content.setText("one two three five six seven eight nine ten eleven");
				content.setTextColor(Color.BLACK);				
				
				content.setId(TR.putId("content"));
				details.addView(content);
				
				LinearLayout footer=new LinearLayout(context);
				LinearLayout.LayoutParams params_footer=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				footer.setLayoutParams(params_footer);				
				params_footer.height=ViewGroup.LayoutParams.WRAP_CONTENT;
				params_footer.topMargin=dpToPx(5);
				params_footer.width=ViewGroup.LayoutParams.FILL_PARENT;
				footer.setOrientation(LinearLayout.HORIZONTAL);
				
				footer.setId(TR.putId("elm81"));
				
				LinearLayout sponsor_row=new LinearLayout(context);
				LinearLayout.LayoutParams params_sponsor_row=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				sponsor_row.setLayoutParams(params_sponsor_row);				
				params_sponsor_row.gravity=Gravity.BOTTOM | Gravity.START;
				params_sponsor_row.height=ViewGroup.LayoutParams.WRAP_CONTENT;
				params_sponsor_row.bottomMargin=dpToPx(3);
				params_sponsor_row.weight=1f;
				// Zero width with weight 1 makes sponsor_row fill whatever width the WRAP_CONTENT button
				// leaves, which pushes the button to the end of the row.
				params_sponsor_row.width=dpToPx(0);
				
				sponsor_row.setOrientation(LinearLayout.HORIZONTAL);
				
				sponsor_row.setId(TR.putId("elm90"));
				
					// Fixed 20dp square, centred vertically in sponsor_row so it lines up with the
					// Sponsored label next to it.
					ImageView sponsored_image_icon=new ImageView(context);
					LinearLayout.LayoutParams params_privacy_image_view=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					sponsored_image_icon.setLayoutParams(params_privacy_image_view);
					
					sponsored_image_icon.setBackgroundDrawable(null);
					
					params_privacy_image_view.gravity=Gravity.CENTER_VERTICAL | Gravity.START;
					params_privacy_image_view.height=dpToPx(20);
					params_privacy_image_view.width=dpToPx(20);
					sponsored_image_icon.setId(TR.putId("native_ad_privacy_information_icon_image"));
					sponsor_row.addView(sponsored_image_icon);
					
					// A blank view 5dp wide and 1dp high acts only as a horizontal gap between the
					// icon and the Sponsored label.
					View view_width_padding=new View(context);
					LinearLayout.LayoutParams params_width_padding=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					view_width_padding.setLayoutParams(params_width_padding);					
					params_width_padding.height=dpToPx(1);
					params_width_padding.width=dpToPx(5);
					
					view_width_padding.setId(TR.putId("sponsored_image_spacer"));
					sponsor_row.addView(view_width_padding);
					
					TextView sponsored=new TextView(context);
					LinearLayout.LayoutParams params_sponsored_text_view=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					sponsored.setLayoutParams(params_sponsored_text_view);
					sponsored.setGravity(Gravity.START);
					params_sponsored_text_view.gravity=Gravity.CENTER_VERTICAL | Gravity.START;
					params_sponsored_text_view.height=ViewGroup.LayoutParams.WRAP_CONTENT;
					params_sponsored_text_view.width=ViewGroup.LayoutParams.WRAP_CONTENT;
					sponsored.setText("Sponsored");
					sponsored.setTextColor(0xFF959595);
					sponsored.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
					
					sponsored.setId(TR.putId("sponsored"));
					sponsor_row.addView(sponsored);
					
				footer.addView(sponsor_row);				
				
				RoundedShadowView button=new RoundedShadowView(context);
				LinearLayout.LayoutParams params_button=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				button.setLayoutParams(params_button);				
				params_button.gravity=Gravity.BOTTOM | Gravity.END;
				params_button.height=ViewGroup.LayoutParams.WRAP_CONTENT;				
				params_button.width=ViewGroup.LayoutParams.WRAP_CONTENT;
				
				// Same one-side-at-a-time pattern as for details: the button ends with 20dp left
				// and right and 10dp top and bottom around cta, e.g. 30px and 15px at density 1.5.
				padding_Left=button.getPaddingLeft();
				padding_Top=button.getPaddingTop();
				padding_Right=button.getPaddingRight();
				padding_Bottom=button.getPaddingBottom();
				button.setPadding(padding_Left, padding_Top, padding_Right, dpToPx(10));
				padding_Left=button.getPaddingLeft();
				padding_Top=button.getPaddingTop();
				padding_Right=button.getPaddingRight();
				padding_Bottom=button.getPaddingBottom();
				button.setPadding(dpToPx(20), padding_Top, padding_Right, padding_Bottom);
				padding_Left=button.getPaddingLeft();
				padding_Top=button.getPaddingTop();
				padding_Right=button.getPaddingRight();
				padding_Bottom=button.getPaddingBottom();
				button.setPadding(padding_Left, padding_Top, dpToPx(20), padding_Bottom);
				padding_Left=button.getPaddingLeft();
				padding_Top=button.getPaddingTop();
				padding_Right=button.getPaddingRight();
				padding_Bottom=button.getPaddingBottom();
				button.setPadding(padding_Left, dpToPx(10), padding_Right, padding_Bottom);
				
				button.setCornerRadius(dpToPx(3));
				
				button.setId(TR.putId("button"));
					
					TextView cta=new TextView(context);
					ViewGroup.LayoutParams params_cta=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					cta.setLayoutParams(params_cta);				
					// Not clickable, so the text view does not consume touches and they fall
					// through to the button around it.
					cta.setClickable(false);
					params_cta.height=ViewGroup.LayoutParams.WRAP_CONTENT;				
					params_cta.width=ViewGroup.LayoutParams.WRAP_CONTENT;
					cta.setText("");
					cta.setTextColor(Color.WHITE);
					
					cta.setId(TR.putId("cta"));
					button.addView(cta);
				// Containers are attached bottom-up once filled: button into footer, footer into
				// details, details into body, body into root.
				footer.addView(button);
				details.addView(footer);
				body.addView(details);
			root.addView(body);			
			
		/// SET CORRECT VIEW GROUP LAYOUT
		if(rootContainer!=null)
		{		
        // Walks from the container's runtime class up through its superclasses, trying
        // ClassName$LayoutParams at each level; the first that loads wins. E.g. a FrameLayout
        // subclass with no LayoutParams of its own fails at its level and finds
        // android.widget.FrameLayout$LayoutParams one step up.
        Class<?> layoutClazz=null;
        Class clazz = rootContainer.getClass();
        while(clazz!= null)
        {
        	try
        	{
	        		layoutClazz=Class.forName(clazz.getCanonicalName() + "$LayoutParams");			
				break;
        	}
        	catch(Exception ignored)
        	{
        		// Any failure, including a class with no canonical name, moves the search one
        		// superclass up; if it runs past Object, layoutClazz stays null.
        		clazz=clazz.getSuperclass();
        	}
        }
        try
        {
			Class builderParams[] = new Class[1];
			builderParams[0] = ViewGroup.LayoutParams.class;
	        // Picks the converting constructor that takes a ViewGroup.LayoutParams and feeds it
	        // the root's current WRAP_CONTENT params; a null layoutClazz or a missing constructor
	        // throws here and ends in the RuntimeException below.
	        Constructor<?> ctor = layoutClazz.getDeclaredConstructor(builderParams);
	        ViewGroup.LayoutParams params=(ViewGroup.LayoutParams) ctor.newInstance(getLayoutParams());
	        
	        setLayoutParams(params);
        }
        catch(Exception e)
        {
        	throw new RuntimeException("failed to create layout params for root "+rootContainer);
        }
		}
	}
	
	/**
	 * Multiplies dp by the display density and truncates toward zero, so 5dp at density 1.5 gives
	 * 7.5 and returns 7.
	 */
	public int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
	
	/**
	 * Works like dpToPx but scales by scaledDensity, which also follows the user's font-size
	 * setting.
	 */
	public int spToPx(int sp)
	{
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
	}	

    /**
     * find ui element by xml id attribute  e.g android:id="@+id/. This will map id to underlying id
     */
    public View findViewByName(final String name)
    {
    	 // Returns null when the name has no entry in TR.id or when no view in this subtree
    	 // carries that id.
    	 Integer id=TR.id.get(name);
    	 View v=null;
    	 if(id!=null)
    		 v=findViewById(id.intValue());

    	 return v;
    }
	
}
