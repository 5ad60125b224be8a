/*
 * Renders a drawing engine's primitives (rectangles, lines, text, circles, triangles, scaled
 * textures and images) onto an Android Canvas and manages a progress dialog. Callers first set a
 * draw box with setDrawOrigin, setDrawWidth and setDrawHeight and set colours with setColor. Each
 * later draw call reads that shared state rather than taking coordinates, so the box and colours
 * must be set before the call that uses them. Decoded bitmaps are cached by filename in a map of
 * at most 100 entries, and the view's background bitmap is kept out of bulk recycling by its tag.
 */
package com.jallevex.mgp;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;

import com.jallevex.mgp.member.R;

import java.util.HashMap;
import java.util.Iterator;

public final class MgpCanvas 
{


	// type of texture
	public static final int MGP_TILE_HORIZONTAL = 0;
	public static final int MGP_TILE_VERTICAL = 1;
	public static final int MGP_TILE_BLOCK = 2;
	public static final int MGP_TILE_HORIZONTAL_COPY = 3;
	public static final int MGP_TILE_VERTICAL_COPY = 4;
	public static final int MGP_TILE_BACKGROUND = 5;


	public static final int MGP_WAITER_NULL = 0;
	public static final int MGP_WAITER_NORMAL= 1;
	public static final int MGP_WAITER_PROGRESS = 2;

	
	//
	// attributes
	//	
	private MgpView m_view;
	private Canvas m_canvas;
	/**
	 * Waiter animation frames decoded in initWaiter; the field is static, so every new instance
	 * replaces the array for all instances.
	 */
	public static Bitmap m_bitmaps[];
	private MgpProgressHUD m_hud;
	/**
	 * Created once in initWaiter and reused across show and dismiss cycles by showWaiter.
	 */
	private Dialog m_progressDlg;
	private int[] m_ids;

	/**
	 * Separate paints for text and shapes, so font settings made by setupFont survive the colour
	 * and style changes every shape call applies to m_paint.
	 */
	private Paint m_text = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	/**
	 * Null until setupFont runs, and drawText and drawCircle read its ascent, so a font must be
	 * set up before any text is drawn.
	 */
	private Paint.FontMetrics m_metrics;
	private Bitmap m_bitmap;

	private static final int COLOR_BRUSH = 0;
	private static final int COLOR_PEN = 1;
	private static final int COLOR_TEXT = 2;
	private static final int COLOR_GRADUAL = 3;

	/**
	 * Colours are packed as alpha, red, green, blue bytes, but every draw uses 255 minus the alpha
	 * byte, so alpha 0 means opaque: 0x00FF0000 draws opaque red and 0x80FF0000 draws red at alpha
	 * 127.
	 */
	private int m_colorBrush = 0;
	private int m_colorPen = 0;
	private int m_colorText = 0;
	private int m_colorGradual = 0;

	// dashed lines
	private DashPathEffect m_lineEffect;

	/**
	 * The draw box in canvas pixels that every public draw call reads; it persists between calls
	 * until reset.
	 */
	private int m_drawLeft = 0;
	private int m_drawTop = 0;
	private int m_drawWidth = 0;
	private int m_drawHeight = 0;
	/**
	 * Bitmap cache keyed by filename; drawTextureCache, drawImageCache and setBackground read it,
	 * and put2Map caps it at 100 entries.
	 */
	private HashMap<String, Bitmap> m_map;

	/**
	 * Last progress value seen by showWaiter, used to ignore a jump straight from 0 to 100.
	 */
	private int m_lastPercent;
	private boolean m_showingWaiter;

	//
	// functions
	//
	// constructors
	public MgpCanvas(int width, int height, MgpView view)
	{

		m_map = new HashMap<String, Bitmap>();
		m_lineEffect = new DashPathEffect(new float[] { 5, 5 }, 0);

		m_lastPercent = 0;
		m_showingWaiter = false;

		// When the facility reports no direct graphics support, drawing goes to an offscreen
		// bitmap of the given size; otherwise m_canvas stays null until setCanvas supplies one.
		if (MgpFacility.support(MgpFacility.Support.MGP_SUPPORT_GRAPHICS_DIRECT.ordinal())==0)
		{
			// create bitmap;
			m_bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			m_canvas = new Canvas();
			m_canvas.setBitmap(m_bitmap); 
		}
		// m_view must be assigned before initWaiter, which reads its resources and activity.
		m_view = view;

		initWaiter();
	}

	public void setCanvas(Canvas canvas)
	{
		m_canvas = canvas;
	}

	// get bitmap which binds to the canvas;
	public Bitmap bitmap()
	{
		return m_bitmap;
	}

	/**
	 * Style codes: 1 bold, 2 italic, 3 bold italic, anything else plain. The typeface and fake
	 * bold are reset first so a previous style never carries into the next one.
	 */
	public void setupFont(int height, int bold)
	{
		m_text.setTypeface(Typeface.DEFAULT);
		m_text.setFakeBoldText(false);
		m_text.setTextSize(height);
		m_text.setTextAlign(Paint.Align.LEFT);

		if (bold==1)
		{
			m_text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			m_text.setFakeBoldText(true); //define fake bold for this font
		}
		else if (bold==2)
		{
			m_text.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		}
		else if (bold==3)
		{
			m_text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
			m_text.setFakeBoldText(true); //define fake bold for this font
		}
		// Metrics are cached here because the draw calls read ascent from them instead of querying
		// the paint.
		m_metrics = m_text.getFontMetrics();
	}

	/**
	 * Drives the HUD animation while it is shown; does nothing after the waiter has been
	 * dismissed.
	 */
	public void onWaiterTimer()
	{
		if (m_hud != null)
		{
			m_hud.onTimer();
		}
	}

	public Bitmap getCacheBitmap(String filename)
	{
		return m_map.get(filename);
	}

	/**
	 * Unpack the four colour bytes; callers invert the alpha byte before passing it to a paint.
	 */
	private  int getAlpha(int rgb){return((rgb>>24) & 0xff);}
	private  int getRed (int rgb){return((rgb>>16) & 0xff);}	
	private  int getGreen (int rgb){return((rgb>>8 ) & 0xff);}
	private  int getBlue (int rgb){return( rgb         & 0xff);}


	public int singleFont()
	{
		return 0;

	}

	public int getTextHeight()
	{
		// Text size plus descent (descent is positive below the baseline), truncated to an int.
		return (int)(m_text.getTextSize()+m_text.descent());
	}

	public int getCharacterWidth(int c) //this method can calc the witdh of every character
	{
		// The cast to char keeps only the low 16 bits of the code, so one UTF-16 unit is measured.
		char [] cc = {(char) c};	
		float[] widths = {0};	

		m_text.getTextWidths(cc, 0, 1, widths);
		return (int)widths[ 0];
	}

	public void clearScreen(int color)
	{
		// Alpha is ignored here, so the screen is always filled opaque.
		m_canvas.drawRGB(getRed(color),getGreen(color),getBlue(color));
	}

	public void setClipRegion(int x, int y, int width, int height)
	{
		RectF r=new RectF(x, y, x+width, y+height);
		// REPLACE discards any previous clip, so each call sets an absolute clip rather than
		// narrowing the current one.
		m_canvas.clipRect(r, Region.Op.REPLACE);
	}

	public void setColor(int type, int color)
	{
		switch (type)
		{
		case COLOR_BRUSH:
			m_colorBrush = color;
			break;
		case COLOR_PEN:
			m_colorPen = color;
			break;
		case COLOR_TEXT:
			m_colorText= color;
			break;
		case COLOR_GRADUAL:
			m_colorGradual= color;
			break;
		default:
			// Unknown types leave every colour unchanged; the assert only fires when assertions
			// are enabled.
			assert(false);
		}
		
	}

	public void setDrawOrigin(int x, int y)
	{
		m_drawLeft = x;
		m_drawTop = y;
	}

	public void setDrawWidth(int width)
	{
		m_drawWidth = width;
	}

	public void setDrawHeight(int height)
	{
		m_drawHeight = height;
	}
	
	/**
	 * The view tag holds the filename of the current background, so repeating the same name does
	 * no decoding or redrawing.
	 */
	public void setBackground(String filename, byte data[])
	{
		String old = (String)m_view.getTag();
		if ((old==null)||(!old.equals(filename)))
		{
			Bitmap result = m_map.get(filename);
			// Decodes only on a cache miss, and caches only a successful decode.
			if (result==null)
			{
				result = decodeByteArray(data,0,data.length);
				if (result!=null)
				{
					put2Map(filename,result);
				}
			}

			m_view.setTag(filename);

			Drawable background = new BitmapDrawable(result);
			m_view.setBackgroundDrawable(background);
		}
		
	}
	
	public void clearBackground()
	{
		// Clearing the tag lets the next setBackground reload any name, and cleanupImage stops
		// sparing that bitmap.
		m_view.setTag(null);
		m_view.setBackgroundDrawable(null);
	}

	public void saveRectangle(int x, int y, int width, int height)
	{
	}

	public void copyRectangle(int x, int y, int width, int height, int w, int h)
	{
	}

	public void drawRectangle(int bFill, int gradual)
	{
		if (bFill!=0)
		{
			
			// Fills with the brush first so any area the gradient lines miss still shows the brush
			// colour.
			drawRectangle(m_drawLeft, m_drawTop, m_drawWidth, m_drawHeight, m_colorBrush);

			if (gradual>0)
			{
				int r0 = getRed(m_colorGradual);
				int g0 = getGreen(m_colorGradual);
				int b0 = getBlue(m_colorGradual);

				int r1 = getRed(m_colorBrush);
				int g1 = getGreen(m_colorBrush);
				int b1 = getBlue(m_colorBrush);

				// Each row is blended from the gradual colour at the top toward the brush colour;
				// with height 4, r0 0 and r1 200 the rows get red 0, 50, 100 and 150. A height of
				// 0 skips the loop, so there is no division by zero.
				for (int i=0; i<m_drawHeight; i++)
				{
					int r = (r0+(r1-r0)*i/m_drawHeight);
					int g = (g0+(g1-g0)*i/m_drawHeight);
					int b = (b0+(b1-b0)*i/m_drawHeight);	
					drawLine(m_drawLeft, m_drawTop+i, m_drawWidth, r, g, b);
				}
			}
		}
		else
		{
			m_paint.setStyle(Paint.Style.STROKE);	
			m_paint.setStrokeWidth(1.0f);
			m_paint.setARGB(255-getAlpha(m_colorPen),getRed(m_colorPen),getGreen(m_colorPen),getBlue(m_colorPen));
			// The right and bottom edges are pulled in by one pixel so the one-pixel outline stays
			// inside the width and height.
			RectF r=new RectF(m_drawLeft, m_drawTop, m_drawLeft+m_drawWidth-1, m_drawTop+m_drawHeight-1);
			m_canvas.drawRect(r, m_paint);
		}
	}
	
	/**
	 * Returns false on a cache miss so the caller knows to supply the bytes through the decoding
	 * drawTexture overload.
	 */
	public boolean drawTextureCache(int tile, String filename)
	{
		boolean result = false;
		Bitmap bitmap = m_map.get(filename);
		if (bitmap!=null)	
		{
			drawTexture(tile, bitmap, filename);
			result = true;
		}
		return result;
	}

	public void drawTexture(int tile, int transparency, String filename, byte[] data,  int offset, int size)
	{
	
		// A failed decode draws and caches nothing.
		Bitmap bitmap = decodeByteArray(data, offset,size);
		if (bitmap!=null)
		{
			drawTexture(tile, bitmap, filename);
			put2Map(filename,bitmap);
		}
	}

	public Bitmap decodeByteArray(byte[] data, int off, int len)
	{
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inDither = true;

		option.inPreferredConfig=Bitmap.Config.ARGB_8888;
		Bitmap result=null;
		try 
		{
			// Returns null both for undecodable data and, through the catch, when the decode runs
			// out of memory.
			result = BitmapFactory.decodeByteArray(data, off, len,option);
		} 
		catch (OutOfMemoryError e) 
		{
		}
	
		return result;
	}

	private Rect makeRect(int left, int top, int width, int height)
	{
		return new Rect(left,top,left+width, top+height);
	}

	private RectF makeRectF(int left, int top, int width, int height)
	{
		return new RectF(left,top,left+width, top+height);
	}

	/**
	 * Source rectangle in bitmap pixels, scaled into dst. The alpha is reset because earlier
	 * colour calls leave their alpha on the shared paint.
	 */
	private void drawBitmap(Bitmap src, RectF dst, int x, int y, int width, int height)
	{
		m_paint.setAlpha(255);
		m_canvas.drawBitmap(src, makeRect(x,y,width,height), dst, m_paint);
	}
	
	private void put2Map(String key, Bitmap value)
	{
		// Reaching 100 entries empties and recycles the whole cache, not just the oldest entry, so
		// any bitmap previously returned by getCacheBitmap becomes unusable, except the background.
		if (m_map.size()>=100) 
		{
			cleanupImage();
		}
		m_map.put(key, value);
	}

	private void drawTextureHorizontal(Bitmap bitmap)
	{
		int ww = bitmap.getWidth();
		int hh = bitmap.getHeight();

		// A bitmap at least as wide as the box is stretched whole; otherwise it is split into left
		// cap, middle and right cap.
		if (ww >= m_drawWidth) 
		{
			drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop, m_drawWidth, m_drawHeight), 0, 0, ww, hh);
		}
		else 
		{
			// Caps take half the width minus 4 and keep their aspect at the box height. With ww
			// 40, hh 20, box 100 by 30: tt 16 and trunk 24, so source columns 0 to 16 fill 24
			// pixels, 16 to 24 stretch over 52, and 24 to 40 fill the last 24.
			int tt = ww * 50 / 100 - 4;
			int trunk = m_drawHeight * tt / hh;
			drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop, trunk, m_drawHeight), 0, 0, tt, hh);
			drawBitmap(bitmap, makeRectF(m_drawLeft + trunk, m_drawTop, m_drawWidth - trunk * 2, m_drawHeight), tt, 0, ww - tt * 2, hh);
			drawBitmap(bitmap, makeRectF(m_drawLeft + m_drawWidth - trunk, m_drawTop, trunk, m_drawHeight), ww - tt, 0, tt, hh);
		}
	}

	private void drawTextureVertical(Bitmap bitmap)
	{
		int ww = bitmap.getWidth();
		int hh = bitmap.getHeight();

		// Vertical counterpart: a bitmap at least as tall as the box is stretched whole, otherwise
		// it is cut into top cap, middle and bottom cap scaled to the box width.
		if (hh >= m_drawHeight) 
		{
			drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop, m_drawWidth, m_drawHeight), 0, 0, ww, hh);
		}
		else 
		{
			int tt = hh * 50 / 100 - 4;
			int trunk = m_drawWidth * tt / ww;
			drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop, m_drawWidth, trunk), 0, 0, ww, tt);
			drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop + trunk, m_drawWidth, m_drawHeight - trunk * 2), 0, tt, ww, hh - tt * 2);
			drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop + m_drawHeight - trunk, m_drawWidth, trunk), 0, hh - tt, ww, tt);
		}
	}

	private void drawTextureBlock(Bitmap bitmap, String filename)
	{
		
		// Nine-slice draw: corners keep their source size, and a 4-pixel band in each direction is
		// stretched across the rest.
		int ww = bitmap.getWidth();
		int hh = bitmap.getHeight();

		// With a 40 by 40 bitmap, tt is 16, cc 26 and aa 10, so source columns 0-16, 16-20 and
		// 24-40 and rows 0-26, 26-30 and 30-40 are used. The box must be at least 2*tt wide and
		// cc+aa tall for the middle pieces to have non-negative size.
		int tt = ww * 50 / 100 - 4;
		int cc = hh * 3 / 4 - 4;
		int aa = hh - cc - 4;
	
		drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop, tt, cc), 0, 0, tt, cc);
		drawBitmap(bitmap, makeRectF(m_drawLeft + tt, m_drawTop, m_drawWidth - tt * 2, cc), tt, 0, 4, cc);
		drawBitmap(bitmap, makeRectF(m_drawLeft + m_drawWidth - tt, m_drawTop, tt, cc), ww - tt, 0, tt, cc);

		drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop + cc, tt, m_drawHeight - aa - cc), 0, cc, tt, 4);
		drawBitmap(bitmap, makeRectF(m_drawLeft + tt, m_drawTop + cc, m_drawWidth - tt * 2, m_drawHeight - aa - cc), tt, cc, 4, 4);
		drawBitmap(bitmap, makeRectF(m_drawLeft + m_drawWidth - tt, m_drawTop + cc, tt, m_drawHeight - aa - cc), ww - tt, cc, tt, 4);

		drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop + m_drawHeight - aa, tt, aa), 0, hh - aa, tt, aa);
		drawBitmap(bitmap, makeRectF(m_drawLeft + tt, m_drawTop + m_drawHeight - aa, m_drawWidth - tt * 2, aa), tt, hh - aa, 4, aa);
		drawBitmap(bitmap, makeRectF(m_drawLeft + m_drawWidth - tt, m_drawTop + m_drawHeight - aa, tt, aa), ww - tt, hh - aa, tt, aa);
	
	}

	private void drawTextureHorizontalCopy(Bitmap bitmap, String filename)
	{
	
		int ww = bitmap.getWidth();
		int hh = bitmap.getHeight();

		// Each copy keeps the bitmap's aspect ratio at the destination height. The loop advances
		// by width, so it is at least 1, even for an area of no height.
		int width = Math.max(1, m_drawHeight * ww / hh);
		int step = 0;

		while (step < m_drawWidth) 
		{
			//make sure the stretch image is not too large

			if (m_drawWidth < step + width) //is not enough
			{
				// The last copy is cropped: only the source columns matching the remaining width
				// are drawn. With ww 20, hh 10, height 30 and width 150, copies are 60 wide, and
				// the third gets 30 pixels from source columns 0 to 10.
				int tt = m_drawWidth - step;
				int ss = tt * ww / width;
				drawBitmap(bitmap, makeRectF(m_drawLeft + step, m_drawTop, tt, m_drawHeight), 0, 0, ss, hh);
			}
			else 
			{
				drawBitmap(bitmap, makeRectF(m_drawLeft + step, m_drawTop, width, m_drawHeight), 0, 0, ww, hh);
			}
			step += width;
		}
	}

	private void drawTextureVerticalCopy(Bitmap bitmap)
	{
		int ww = bitmap.getWidth();
		int hh = bitmap.getHeight();

		// Vertical mirror of the horizontal copy. Each copy is scaled to the destination width,
		// and the last one is cropped. height is at least 1, so the loop advances.
		int height = Math.max(1, m_drawWidth * hh / ww);
		int step = 0;

		while (step < m_drawHeight) 
		{
			//make sure the stretch image is not too large

			if (m_drawHeight < step + height) //is not enough
			{
				// Crops the last copy to the source rows that match the remaining height, as the
				// horizontal version does with columns.
				int tt = m_drawHeight - step;
				int ss = tt * hh / height;
				drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop + step, m_drawWidth, tt), 0, 0, ww, ss);
			}
			else 
			{
				drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop + step, m_drawWidth, height), 0, 0, ww, hh);
			}
			step += height;
		}
	}

	private void drawTextureBackground(Bitmap bitmap, String filename)
	{
		int ww = bitmap.getWidth();
		int hh = bitmap.getHeight();

		// Number of source rows that match the box's aspect at full bitmap width, taken from the
		// bottom of the bitmap. With a 100 by 200 bitmap and a 50 by 40 box, ll is 80, so rows 120
		// to 200 are drawn. m_drawWidth must be nonzero because it is the divisor.
		int ll = m_drawHeight * ww / m_drawWidth;
		if (ll > hh) 
		{
			// A box taller in proportion than the bitmap uses the whole bitmap, stretched.
			ll = hh;
		}
		drawBitmap(bitmap, makeRectF(m_drawLeft, m_drawTop, m_drawWidth, m_drawHeight), 0, hh - ll, ww, ll);
	}

	/**
	 * Dispatches on the MGP_TILE constants; an unknown tile draws nothing unless assertions are
	 * enabled.
	 */
	private void drawTexture(int tile, Bitmap bitmap, String filename)
	{
		if (tile == MGP_TILE_HORIZONTAL) 
		{
			drawTextureHorizontal(bitmap);
		}
		else if (tile == MGP_TILE_VERTICAL) 
		{
			drawTextureVertical(bitmap);
		}
		else if (tile == MGP_TILE_BLOCK)
		{
			drawTextureBlock(bitmap,filename);
		}
		else if (tile == MGP_TILE_HORIZONTAL_COPY) 
		{
			drawTextureHorizontalCopy(bitmap,filename);
		}
		else if (tile == MGP_TILE_VERTICAL_COPY)
		{
			drawTextureVerticalCopy(bitmap);
		}
		else if (tile == MGP_TILE_BACKGROUND) 
		{
			drawTextureBackground(bitmap,filename);
		}
		else 
		{
			assert (false);
		}
	}

	public void drawRound(int fill, int radius)
	{
		// The corner radius drawn is 1.5 times the given one, so radius 4 gives 6.0 pixels.
		float arc = (float)(radius * 3.0 / 2.0);

		if (fill!=0)
		{
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setARGB(255-getAlpha(m_colorBrush),getRed(m_colorBrush),getGreen(m_colorBrush),getBlue(m_colorBrush));
			RectF r=new RectF(m_drawLeft, m_drawTop, m_drawLeft+m_drawWidth, m_drawTop+m_drawHeight);
			m_canvas.drawRoundRect(r, arc,arc,m_paint);
		}
		else
		{
			// The stroke width is not set here, so the outline uses whatever width the shared
			// paint last had, 1 or 2 from the other calls.
			m_paint.setStyle(Paint.Style.STROKE);	
			m_paint.setARGB(255-getAlpha(m_colorPen),getRed(m_colorPen),getGreen(m_colorPen),getBlue(m_colorPen));
			RectF r=new RectF(m_drawLeft, m_drawTop, m_drawLeft+m_drawWidth, m_drawTop+m_drawHeight);
			m_canvas.drawRoundRect(r, arc,arc,m_paint);
		}
	}
	
	public void drawHorizontalLine(int type)
	{
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1.0f);
		if(type == 1)
		{
			// cc is the centre column; widths under 2 make it 0 and return before dividing by it.
			int cc = m_drawWidth / 2;			
			if (cc ==0)// might happen ,but usually not
			{
				return;
			}

			int r0 = getRed(m_colorPen);
			int g0 = getGreen(m_colorPen);
			int b0 = getBlue(m_colorPen);

			int r1 = getRed(m_colorGradual);
			int g1 = getGreen(m_colorGradual);
			int b1 = getBlue(m_colorGradual);

			// Pen colour at the centre fades to the gradual colour at the ends. With width 10, cc
			// is 5: i 5 gives the pen colour, i 0 the gradual colour, and i 9 is four fifths of
			// the way to it.
			for (int i=0; i<m_drawWidth; i++)
			{
				int distance = Math.abs(cc-i);
				int r = (r0 + (r1-r0) * distance / cc);
				int g = (g0 + (g1-g0) * distance / cc);
				int b = (b0 + (b1-b0) * distance / cc);
	
				m_paint.setARGB(255-getAlpha(m_colorPen),r,g,b);
				m_canvas.drawPoint(m_drawLeft+i, m_drawTop, m_paint);
			}
		}
		else
		{
			m_paint.setARGB(255-getAlpha(m_colorPen),getRed(m_colorPen),getGreen(m_colorPen),getBlue(m_colorPen));
			if(type == 2)
			{
				// Type 2 draws a dashed line of 5 pixels on and 5 off.
				m_paint.setPathEffect(m_lineEffect);
			}
			else
			{
				m_paint.setPathEffect(null);
			}
			m_canvas.drawLine(m_drawLeft, m_drawTop, m_drawLeft+m_drawWidth, m_drawTop, m_paint);
			// The dash effect is cleared after drawing so later calls sharing m_paint draw solid
			// lines.
			m_paint.setPathEffect(null);
		}
	}

	public void drawVerticalLine()
	{
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1.0f);

		m_paint.setARGB(255-getAlpha(m_colorPen),getRed(m_colorPen),getGreen(m_colorPen),getBlue(m_colorPen));
		m_canvas.drawLine(m_drawLeft, m_drawTop, m_drawLeft, m_drawTop+m_drawHeight, m_paint);
	}

	public void drawText(String text, int underline, int length)
	{
		m_text.setUnderlineText(underline!=0);

		m_text.setStyle(Paint.Style.FILL);
		m_text.setARGB(255-getAlpha(m_colorText), getRed(m_colorText), getGreen(m_colorText), getBlue(m_colorText));
		// Ascent is negative, so subtracting it moves the baseline down and makes m_drawTop the
		// top of the text rather than its baseline.
		m_canvas.drawText(text,m_drawLeft,m_drawTop-m_metrics.ascent,m_text);
	}

	public boolean drawImageCache(String filename)
	{
		boolean result = false;
		Bitmap bitmap = m_map.get(filename);
		if (bitmap!=null)	
		{
			
			RectF r=new RectF(m_drawLeft, m_drawTop, m_drawLeft+m_drawWidth, m_drawTop+m_drawHeight);

			m_paint.setAlpha(255);
			// A null source rectangle stretches the whole cached bitmap into the box.
			m_canvas.drawBitmap(bitmap, null, r, m_paint);

			result = true;
		}
		return result;
	}
	
	//create rounded bitmap;
	private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, int bordersize, int bordercolor, float width, float height) 
	{
		Bitmap output = bitmap;
		int w = (int)width;
		int h = (int)height;
		
		try
		{
			output = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();

			Rect rect =new Rect(0,0, w,h);
			RectF rectF = new RectF(rect);
			float roundPx = pixels;
			paint.setAntiAlias(true);
			// The copy starts fully transparent, so pixels outside the rounded mask stay clear.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff000000);
			
			//背景
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			// SRC_IN keeps the bitmap's pixels only where the opaque rounded rectangle was drawn,
			// which cuts the corners.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
			//交集
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
			
			if (bordersize>0)
			{
				paint.setXfermode(null);
				paint.setARGB(255-getAlpha(bordercolor),getRed(bordercolor),getGreen(bordercolor),getBlue(bordercolor));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(bordersize);
				// The border rectangle is inset by one pixel on each side so more of the stroke
				// lands inside the bitmap.
				rectF.left += 1.0f;
				rectF.right -= 1.0f;
				rectF.top += 1.0f;
				rectF.bottom -= 1.0f;
				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			}
		}
		catch (Exception e)
		{
			// On failure the source is returned unchanged; drawImage detects this by identity and
			// then does not recycle the source.
			output = bitmap;
		}

		return output;
	}

	public void drawImage(String filename, byte [] data, int offset, int size, int radius, int bordersize, int bordercolor)
	{
		Bitmap bitmap = decodeByteArray(data,offset,size);
		if (bitmap!=null)
		{
			RectF r=new RectF(m_drawLeft, m_drawTop, m_drawLeft+m_drawWidth, m_drawTop+m_drawHeight);
			m_paint.setAlpha(255);
			if (radius>0)
			{
				// The rounded copy is made at the destination size, so the cached entry is that
				// size rather than the decoded size. Without a copy the decoded bitmap is kept.
				Bitmap rounded = getRoundedCornerBitmap(bitmap,radius,bordersize,bordercolor,r.width(),r.height());
				// The decoded original is recycled only when a distinct rounded copy replaced it.
				if (rounded!=bitmap) bitmap.recycle();
				m_canvas.drawBitmap(rounded, null, r, m_paint);

				put2Map(filename,rounded);
			}
			else
			{
				m_canvas.drawBitmap(bitmap, null, r, m_paint);
				put2Map(filename,bitmap);
			}
			
		}
	}

	public void drawTriangle(int vertex)
	{
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setARGB(255-getAlpha(m_colorBrush),getRed(m_colorBrush),getGreen(m_colorBrush),getBlue(m_colorBrush));

		Point p1 = null;
		Point p2 = null;
		Point p3 = null;

		// Vertex 1 points left, 2 up, 3 right and 4 down, each using the full box; any other value
		// draws nothing.
		switch (vertex)
		{
		case 1: 
			p1 = new Point(m_drawLeft,m_drawTop+m_drawHeight/2);
			p2 = new Point(m_drawLeft+m_drawWidth,m_drawTop);
			p3 = new Point(m_drawLeft+m_drawWidth,m_drawTop+m_drawHeight);
			break;
		case 2:
			p1 = new Point(m_drawLeft+m_drawWidth/2,m_drawTop);
			p2 = new Point(m_drawLeft,m_drawTop+m_drawHeight);
			p3 = new Point(m_drawLeft+m_drawWidth,m_drawTop+m_drawHeight);
			break;
		case 3:
			p1 = new Point(m_drawLeft+m_drawWidth,m_drawTop+m_drawHeight/2);
			p2 = new Point(m_drawLeft,m_drawTop);
			p3 = new Point(m_drawLeft,m_drawTop+m_drawHeight);
			break;
		case 4:
			p1 = new Point(m_drawLeft,m_drawTop);
			p2 = new Point(m_drawLeft+m_drawWidth,m_drawTop);
			p3 = new Point(m_drawLeft+m_drawWidth/2,m_drawTop+m_drawHeight);
			break;
		default:
			return;
		}

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.lineTo(p1.x, p1.y);
		path.close();

		m_canvas.drawPath(path, m_paint);
	}

	public void drawCircle(int bfill, int border, String text)
	{
		if (bfill>0) 
		{

			int red = getRed(m_colorBrush);
			int green = getGreen(m_colorBrush);
			int blue = getBlue(m_colorBrush);
			int alpha = getAlpha(m_colorBrush);

			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setARGB(255-alpha,red,green,blue);

			RectF oval=new RectF(m_drawLeft, m_drawTop, m_drawLeft+m_drawWidth, m_drawTop+m_drawHeight);
			// useCenter true fills the full oval; the outline below passes false so no radius
			// lines are drawn.
			m_canvas.drawArc(oval,0,360,true,m_paint);
			
		}
		if (border>0) 
		{
			int red = getRed(m_colorPen);
			int green = getGreen(m_colorPen);
			int blue = getBlue(m_colorPen);
			int alpha = getAlpha(m_colorPen);

			m_paint.setStyle(Paint.Style.STROKE);	
			m_paint.setStrokeWidth(2.0f);
			m_paint.setARGB(255-alpha,red,green,blue);

			RectF oval=new RectF(m_drawLeft, m_drawTop, m_drawLeft+m_drawWidth, m_drawTop+m_drawHeight);
			m_canvas.drawArc(oval,0,360,false,m_paint);
		}

		if (text!=null) 
		{
			int length = (int)m_text.measureText(text);
	
			// Centres the text horizontally, rounding half a pixel up: width 50 and text 21 give
			// left offset 15.
			int left = (m_drawWidth-length+1)/2;
			left+= m_drawLeft;

			// Centres vertically using the height from getTextHeight, then draws with the same
			// ascent offset as drawText.
			int top = (m_drawHeight-getTextHeight())/2;
			top+= m_drawTop;

			m_text.setStyle(Paint.Style.FILL);
			m_text.setARGB(255-getAlpha(m_colorText), getRed(m_colorText), getGreen(m_colorText), getBlue(m_colorText));

			m_canvas.drawText(text,left,top-m_metrics.ascent,m_text);
		}
	}
	
	public void showWaiter(int command,int percent)
	{
		// The first NORMAL call shows the dialog and builds the HUD; later NORMAL calls while
		// shown only switch it back to indeterminate and reset the progress.
		if (command == MGP_WAITER_NORMAL)
		{
			if (!m_showingWaiter)
			{
				m_progressDlg.show();
				m_progressDlg.setContentView(R.layout.waiter);

				m_hud = (MgpProgressHUD) m_progressDlg.findViewById(R.id.hud);
				m_hud.setHandler(m_view.m_activity.m_engine.m_handler);

				m_hud.setMode(MgpProgressHUD.ProgressHUDModeIndeterminate);
				// The HUD is scaled against a 320-pixel-wide reference, so a 640-pixel view gives
				// 2.0.
				m_hud.setScale(m_view.getWidth()/320.0f);

				m_lastPercent = 0;
				m_showingWaiter = true;
			}
			else
			{
				if (m_hud != null)
				{
					m_lastPercent = 0;
					m_hud.setMode(MgpProgressHUD.ProgressHUDModeIndeterminate);
				}
			}
		}
		else if (command == MGP_WAITER_PROGRESS)
		{		
			if (percent>0)
			{
				// A jump to 100 with no earlier progress is ignored, keeping the spinner and
				// leaving m_lastPercent at 0.
				if ((percent==100) && (m_lastPercent==0))
				{
				    // not change, so return;
				    return;
				}
				
				if (m_hud != null)
				{
					m_hud.setMode(MgpProgressHUD.ProgressHUDModeDeterminate);
					m_hud.setProgress(percent);
				}
			}
			// Values of 0 or below are only recorded and do not change the HUD mode.
			m_lastPercent = percent;
		}
		else if (command == MGP_WAITER_NULL)
		{
			if (m_hud != null)
			{
				m_hud.stop();
			}
			// Dismisses even if no HUD exists; m_lastPercent is left as is until the next NORMAL
			// show resets it.
			m_progressDlg.dismiss();

			m_hud = null;
			m_showingWaiter = false;
		}
	}

	public void drawWaiter(int command,int percent) 
	{		
		// Hands the request to the engine's handler instead of touching the dialog from here.
		m_view.m_activity.m_engine.m_handler.onShowWaiter(command,percent);
	}
	
	public void removeImage(String filename)
	{
		// An unknown filename recycles nothing and leaves the map unchanged.
		Bitmap bitmap = m_map.get(filename);
		if (bitmap!=null)
		{
			bitmap.recycle();
		}
		m_map.remove(filename);
	}
	
	public void cleanupImage()
	{
		// Recycles every cached bitmap but the view's background while emptying the map through
		// the iterator.
		Bitmap background = m_map.get(m_view.getTag());
		// The background is looked up by the view's tag, which setBackground sets to its filename.
		Iterator<Bitmap> i = m_map.values().iterator();

		while(i.hasNext())
		{
			Bitmap bitmap = i.next();	
			if (bitmap!=background) bitmap.recycle();
			i.remove();
		}
	
	}
	
//************************************************************
//* Inner Functions
//************************************************************

	private void drawRectangle(int x, int y, int width, int height, int color)
	{
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setARGB(255-getAlpha(color), getRed(color), getGreen(color), getBlue(color));
		RectF r=new RectF(x, y, x+width, y+height);
		m_canvas.drawRect(r, m_paint);
	}
	
	private void drawLine(int x, int y, int width, int r, int g, int b)
	{
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1.0f);
		// Always opaque, unlike the public draw calls, which derive alpha from the stored colour.
		m_paint.setARGB(255,r,g,b);

		m_canvas.drawLine(x, y, x+width, y, m_paint);		
	}


	private void initWaiter()
	{
		// Twelve animation frames, decoded in order into the static frame array.
		m_ids = new int[]{R.drawable.waiter__00,R.drawable.waiter__01,R.drawable.waiter__02,
						  R.drawable.waiter__03,R.drawable.waiter__04,R.drawable.waiter__05,
						  R.drawable.waiter__06,R.drawable.waiter__07,R.drawable.waiter__08,
						  R.drawable.waiter__09,R.drawable.waiter__10,R.drawable.waiter__11};

		int count = m_ids.length;
		m_bitmaps = new Bitmap[count];
		for (int i=0; i<count; i++)
		{
			m_bitmaps[i] = BitmapFactory.decodeResource(m_view.getResources(), m_ids[i]);
		}

		m_progressDlg = new Dialog(m_view.m_activity,R.style.MgpPopup);
		m_progressDlg.setCancelable(false);
		m_progressDlg.setCanceledOnTouchOutside(false);

		Window win = m_progressDlg.getWindow();    
		// A non-touchable window does not receive touch events, so they go to the window behind it
		// while the waiter is shown.
		win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
}
