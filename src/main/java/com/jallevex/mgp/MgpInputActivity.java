/*
 * Presents a text entry screen whose layout InputLayout inflates; init configures it from the
 * launching intent's extras, and it finishes with result code 0 for OK or 1 for Cancel or Back,
 * always returning the edited text under "text". When an "emotext" extra is given, it is split
 * into bracketed emoticon strings whose images are laid out on ViewPager pages with a page
 * indicator, and tapping one inserts the parsed emoticon at the cursor. The emoticon button
 * switches between the pager and the soft keyboard, and its id records which mode it is in;
 * InputLayout.onMeasure flips that id by watching the view height shrink when the keyboard
 * appears. The Del key, the delete button and its hold-to-repeat all delete through
 * deleteBackward, which removes a known emoticon string in one step.
 */
package com.jallevex.mgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jallevex.mgp.member.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MgpInputActivity extends Activity implements OnClickListener, OnFocusChangeListener, TextWatcher
{
	private TextView        m_title      = null;
	private MgpEditText     m_view       = null;
	private Button          m_buttonOk   = null;
	private Button          m_buttonCancel  = null;
	private ImageButton     m_buttonEmo  = null;
	private ImageButton     m_buttonDel  = null;
	private ViewPager       m_emoPager   = null;
	private LinearLayout    m_emoPagerLayout = null;
	/**
	 * Emoticon strings in order, each ending in ']'; a string's list position is both its image
	 * index and the offset added to EMOTICON_ID_BEGIN.
	 */
	public List<String>     m_emoTexts   = null;
	/**
	 * Pages built up front by layoutEmoticon, three rows each; their count is also the number of
	 * indicator dots.
	 */
	private List<View>      m_emoPages   = null;
	private Bitmap          m_indicator  = null;
	private Bitmap          m_indicatorHighlight = null;

	private int             m_maximum    = 0;        // maximum length of textbox
	private MgpApplication  m_app        = null;
	/**
	 * Emoticons per table row, read from the "countPerLine" extra; layoutEmoticon divides by it,
	 * so it must be positive when emoticons are given.
	 */
	private int             m_countPerLine = 0;
	private MgpEmoticonParser m_parser   = null;

	/**
	 * For example, id 100005 maps back to emoticon 5 in onClick.
	 */
	private static final int EMOTICON_ID_BEGIN = 100000;  // BEGIN offset to identify EMOTICON
	
	/**
	 * Ids set on the emoticon button to record its mode: the emoticon icon, where a tap opens the
	 * pager, or the keyboard icon, where a tap shows the soft keyboard.
	 */
	private static final int   EMO_ID_EMOTICON = 0;
	private static final int   EMO_ID_KEYBOARD = 1;
	/**
	 * Screen height divided by 800, e.g. 0.6 on a 480-pixel-high screen.
	 */
	private float              m_scale;
	/**
	 * Density stamped on loaded bitmaps; getEmoticon overwrites it with each loaded emoticon's
	 * density, so bitmaps loaded later in init inherit the last emoticon's value.
	 */
	private int                m_density     = DisplayMetrics.DENSITY_HIGH;
	private Bitmap             m_keyboardImage  = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before init, which looks up its child views by id.
		InputLayout layout = new InputLayout(this, null); 
		setContentView(layout);
		
		init();
	}
	/**
	 * Loads emoticon idx from the engine data named by em%03d.png (idx 5 gives em005.png), whose
	 * bytes form a string handed to the graphics resource loader. For the edit box the image is
	 * resized to a square the height of the text. Otherwise, a nonzero density is divided by
	 * m_scale so the image draws scaled by m_scale (240 at scale 0.6 becomes 400 and draws
	 * smaller), and with zero density the pixels themselves are resized. Returns null when nothing
	 * loads.
	 */
	public Bitmap getEmoticon(int idx, boolean forEdittext)
	{
		Bitmap   image = null;
		String   emoname = String.format("em%03d.png", idx);
		Integer  len = 0;
		byte[]   bs  = m_app.m_engine.getData(emoname, len);
		if (len == 0 && bs != null)
		{
			String str = new String(bs);
			image = m_app.m_engine.m_graphics.getResourceImage(str);
		}
		if (image != null)
		{
			m_density = image.getDensity();
			if (forEdittext)
			{
				// match the text size of the edit box
				int size = (int) m_view.getTextSize();
				image = Bitmap.createScaledBitmap(image, size, size, false);
				image.setDensity(m_density);
			}
			else if (m_density != 0)
			{
				image.setDensity((int)(m_density/m_scale));
			}
			else if (m_scale < 1 || m_scale > 1)
			{
				float w = (image.getWidth()  * m_scale);
				float h = (image.getHeight() * m_scale);
				image = Bitmap.createScaledBitmap(image, (int)w, (int)h, false);
			}
		}
		return image;
	}
	private void init()
	{
		m_app  = (MgpApplication)getApplication();
		// Must be computed before the emoticon loading below, which scales by it.
		m_scale = (float) ( m_app.m_engine.m_graphics.getScreenHeight() * (1.0) / 800);

		final Intent intent = getIntent();
		
		m_title       = (TextView)this.findViewById(R.id.input_title);
		m_view        = (MgpEditText)this.findViewById(R.id.textbox);
		m_buttonOk    = (Button)this.findViewById(R.id.input_button_ok);
		m_buttonCancel   = (Button)this.findViewById(R.id.input_button_cancel);
		m_buttonEmo   = (ImageButton)this.findViewById(R.id.input_button_emo);
		m_buttonDel   = (ImageButton)this.findViewById(R.id.input_button_del);
		m_emoPager    = (ViewPager)this.findViewById(R.id.emopager);
		m_emoPagerLayout = (LinearLayout)this.findViewById(R.id.emopagerlayout);
		
		m_emoPagerLayout.setVisibility(View.GONE);
		m_buttonDel.setVisibility(View.GONE);
		
		m_view.setOnFocusChangeListener(this);
		m_view.addTextChangedListener(this);
		
		m_buttonOk.setOnClickListener(this);
		m_buttonCancel.setOnClickListener(this);
		m_buttonEmo.setOnClickListener(this);
		m_buttonDel.setOnClickListener(this);
		m_emoPager.setOnPageChangeListener(new PageChangeObserver());
		
		// init assumes the intent carries extras; a title is applied only when non-empty.
		String title = intent.getExtras().getString("title");
		if (title != null && title.length() > 0)
		{
			m_title.setText(title);
		}
		String content = intent.getExtras().getString("content");
		if (content != null && content.length() > 0)
		{
			m_view.setText(content);
			m_view.setSelection(content.length());
			// Initial text puts the caret at its end and leaves OK enabled; with no text, OK
			// starts disabled until afterTextChanged sees input.
			m_buttonOk.setTextColor(Color.WHITE);
		}
		else
		{
			m_buttonOk.setEnabled(false);
			m_buttonOk.setTextColor(Color.GRAY);
		}
		// A missing "maximum" reads as 0, which afterTextChanged treats as no length limit.
		m_maximum = intent.getExtras().getInt("maximum");
		int digital = intent.getExtras().getInt("digital");
		if (digital > 0)
		{
			m_view.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		String emotext = intent.getExtras().getString("emotext");
		if (emotext != null)
		{
			m_countPerLine = intent.getExtras().getInt("countPerLine");
			// Order matters: initEmoticon loads the emoticon images and sets m_density before the
			// keyboard image is loaded with it.
			initEmoticon(emotext);
			initEmoButton();
			m_keyboardImage = getBitmap(R.drawable.keyboard);
		}
		else
		{
			m_buttonEmo.setVisibility(View.GONE);
			m_buttonDel.setVisibility(View.GONE);
			// Without emoticons, both buttons and the spacer view are removed from the layout.
			this.findViewById(R.id.input_dummy).setVisibility(View.GONE);
		}
		m_buttonDel.setImageBitmap(getBitmap(R.drawable.delete));
		m_buttonCancel.setTextColor(Color.WHITE);
		
		// detect Del key
		m_view.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handled = false;
				// Consuming the key here keeps the edit box's own deletion from also running, so
				// deleteBackward alone decides how much is removed.
				if ((keyCode == KeyEvent.KEYCODE_DEL) && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					deleteBackward();
					handled = true;
				}
				return handled;
			}
		});
		
		// holding the delete button repeats the deletion
		m_buttonDel.setOnTouchListener(new OnTouchListener()
		{
			// Non-null only while the button is held; it also guards against a second ACTION_DOWN.
			private Handler mHandler;
			
		    Runnable mAction = new Runnable()
		    {
		          @Override
		          public void run()
		          {
		            deleteBackward();
		            
		            // Reschedules itself, so a held button deletes every 200 ms after the first
		            // repeat.
		            mHandler.postDelayed(this, 200);
		          }
		    };
		    @Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
		        switch(event.getAction()) 
		        {
		        	case MotionEvent.ACTION_DOWN:
		        	 {
		                      if (mHandler != null) return true;
		                      mHandler = new Handler();
		                      // The first repeated delete comes after one second of holding.
		                      mHandler.postDelayed(mAction, 1000);
		                      break;
		               }
		               case MotionEvent.ACTION_CANCEL:
		               case MotionEvent.ACTION_UP:
		               {
		                       if (mHandler == null) return true;
		                       mHandler.removeCallbacks(mAction);
		                       mHandler = null;
		                       break;
		               }
		        }
		        // Returning false leaves the event to the button's default handling, so the click
		        // listener still sees the tap.
		        return false;
		   }
		});
	}
	/**
	 * Decodes a drawable without density scaling and stamps it with m_density. It shrinks the
	 * bitmap by m_scale only when the screen is below 800 pixels high, and recycles the unscaled
	 * source once it is replaced.
	 */
	private Bitmap getBitmap(int resource_id)
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		Bitmap source = BitmapFactory.decodeResource(this.getResources(), resource_id, opt);
		source.setDensity(m_density);

		Bitmap bitmap = source;
		if (m_scale < 1)
		{
			float w = (source.getWidth()  * m_scale);
			float h = (source.getHeight() * m_scale);
			bitmap = Bitmap.createScaledBitmap(source, (int)w, (int)h, false);
			source.recycle();
		}
		return bitmap;
	}
	/**
	 * Picks a random emoticon as the button's thumbnail, shrunk only when m_scale is below 1, and
	 * resets the button id to EMO_ID_EMOTICON; it runs at setup and again each time InputLayout
	 * detects the keyboard.
	 */
	private void initEmoButton()
	{
		if (m_emoTexts != null && m_emoTexts.size() > 0)
		{
			// show random(index) thumbnail in emoticon button
			Random r = new Random();
			int    idx = Math.abs(r.nextInt()) % m_emoTexts.size();
			String emoname = String.format("em%03d.png", idx);
			Integer len = 0;
			byte[]  bs  = m_app.m_engine.getData(emoname, len);
			Bitmap  image = null;
			
			if (len == 0 && bs != null)
			{
				String str = new String(bs);
				image = m_app.m_engine.m_graphics.getResourceImage(str);
			}
			m_buttonEmo.setId(EMO_ID_EMOTICON);
			if (image != null)
			{
				float w = (image.getWidth()  * (m_scale < 1 ? m_scale : 1));
				float h = (image.getHeight() * (m_scale < 1 ? m_scale : 1));
				m_buttonEmo.setImageBitmap(Bitmap.createScaledBitmap(image, (int)w, (int)h, false));
			}
		}
	}
	/**
	 * Splits on ']' and restores the bracket, so "[a][b]" gives "[a]" and "[b]"; split drops a
	 * trailing empty piece, so a final ']' adds no extra entry.
	 */
	private void initEmoticon(String txt)
	{
		String[] strs = txt.split("]");
		int      count = strs.length;
		if (count > 0)
		{
			m_emoTexts = new ArrayList<String>();
			
			for (int i = 0; i < count; i++)
			{
				String str = strs[i] + "]";
				m_emoTexts.add(str);
			}
			layoutEmoticon();
		}
	}
	
	private void layoutEmoticon()
	{
		int   linesPerPage = 3;
		int   count = m_emoTexts.size();
		// Ceiling division: 20 emoticons at 8 per line give 2 + 1 = 3 lines, one page; 30 give 4
		// lines, two pages.
		int   lines = count / m_countPerLine + (count % m_countPerLine == 0 ? 0 : 1);
		m_emoPages  = new ArrayList<View>();
		
		TableLayout table = null;
		for (int i = 0; i < lines; i++)
		{
			// A new page is inflated every third line, and table then points at that page's table
			// for the following rows.
			if (i % linesPerPage == 0)
			{
				View view = getLayoutInflater().inflate(R.layout.emopage, null);
				m_emoPages.add(view);
				table = (TableLayout)view.findViewById(R.id.emopagetable);
				table.setVerticalGravity(Gravity.CENTER);
			}
			TableRow row = new TableRow(this);
			row.setPadding(0, (int)(20*m_scale), 0, 0);
			
			table.addView(row);
			for (int j = 0; j < m_countPerLine; j++)
			{
				int idx = m_countPerLine * i + j;
				// The last line may be short, so indices past the end stop it.
				if (idx >= count) break;
				Bitmap image = getEmoticon(idx, false);
				if (image != null)
				{
					ImageView imageView = new ImageView(this);
					imageView.setImageBitmap(image);
					imageView.setClickable(true);
					imageView.setOnClickListener(this);
					// Offset ids let onClick tell emoticons from the buttons; an image that fails
					// to load leaves a gap, but its index stays reserved.
					imageView.setId(EMOTICON_ID_BEGIN + idx);
					row.addView(imageView);
				}
			}
		}
		if (m_emoPages.size() > 0)
		{
			// The indicator is built only when pages exist, and selectPage(0) highlights the first
			// dot to match the pager's starting page.
			EmoPagerAdapter pagerAdapter = new EmoPagerAdapter(m_emoPages);
			m_emoPager.setAdapter(pagerAdapter);
			m_emoPager.setCurrentItem(0);
			layoutIndicator();
			selectPage(0);
		}
	}
	
    /**
     * Loads the dim and highlighted dot bitmaps, shrunk below scale 1, and adds one ImageView per
     * page to the indicator row with ids 0 to n-1, which selectPage looks up within that row.
     */
    private void layoutIndicator()
    {
    	Bitmap indicator0, indicator1;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;

		indicator0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.round0, opt);
		indicator1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.round1, opt);
		if (m_scale < 1)
		{
			m_indicator = Bitmap.createScaledBitmap(indicator0, (int)(indicator0.getWidth()*m_scale), (int)(indicator0.getHeight()*m_scale), false);
			indicator0.recycle();
			m_indicatorHighlight = Bitmap.createScaledBitmap(indicator1, (int)(indicator1.getWidth()*m_scale), (int)(indicator1.getHeight()*m_scale), false);
			indicator1.recycle();
		}
		else
		{
			m_indicator = indicator0;
			m_indicatorHighlight = indicator1;
		}
		m_indicator.setDensity(m_density);
		m_indicatorHighlight.setDensity(m_density);

    	TableRow row = (TableRow)findViewById(R.id.pageindicator);
    	row.setPadding(0, (int)(10*m_scale), 0, 0);
		for (int i = 0; i < m_emoPages.size(); i++)
		{
			ImageView imageView = new ImageView(this);
			imageView.setId(i);
			row.addView(imageView);
		}
    }
    /**
     * Relays page changes to selectPage so the highlighted dot follows swiping.
     */
    public class PageChangeObserver implements OnPageChangeListener
    {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int page) {
			selectPage(page);
		}
    }
    /**
     * Serves the prebuilt page views: instantiateItem adds a view and returns it as its own key,
     * which isViewFromObject compares by identity, and destroyItem only detaches it, so the list
     * keeps it for reuse.
     */
    public class EmoPagerAdapter extends PagerAdapter
    {
    	private List<View> m_views = null;
    	
    	public EmoPagerAdapter(List<View> views)
    	{
    		m_views = views;
    	}
		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager)container).removeView(m_views.get(position));
		}
		
		@Override
		public void finishUpdate(View container) 
		{
		}

		@Override
		public int getCount() 
		{
			return m_views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) 
		{
			((ViewPager)container).addView(m_views.get(position), 0);
			return m_views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) 
		{
		}

		@Override
		public Parcelable saveState() 
		{
			// No pager state is saved; init rebuilds the pages from the intent each time the
			// activity is created.
			return null;
		}

		@Override
		public void startUpdate(View container) 
		{
		}
    	
    }
	/**
	 * Enables OK only for non-empty text within m_maximum, where zero means unlimited; with a
	 * maximum of 10, an eleventh character greys OK out.
	 */
	@Override
	public void afterTextChanged(Editable s) 
	{
        int  color = Color.GRAY;
        boolean enable = false;
    	int  length = s.length();
    	if (length > 0 && (m_maximum == 0 || length <= m_maximum)) 
    	{
    		color = Color.WHITE;
            enable = true;
        }
    	m_buttonOk.setEnabled(enable);
    	m_buttonOk.setTextColor(color);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
	}

	@Override
	public void onClick(View view) 
	{
		if (view == m_buttonEmo)
		{
			change2Emoticon();
		}
		else if (view == m_buttonCancel || view == m_buttonOk)
		{
			// Result code 0 means OK and 1 means Cancel; both return the current text, so the
			// caller must check the code.
			int resultcode = 0;
			if (view == m_buttonCancel) resultcode = 1;
			
			setResult(resultcode, new Intent().putExtra("text", m_view.getText().toString()));
			
			finish();
		}
		else if (view == m_buttonDel)
		{
			deleteBackward();
		}
		else if (view.getId() >= EMOTICON_ID_BEGIN)
		{
			// Maps the view id back to its m_emoTexts index; m_parser exists by now because
			// change2Emoticon creates it before the pager becomes visible.
			int idx = view.getId() - EMOTICON_ID_BEGIN;
			if (idx >= 0 && idx < m_emoTexts.size())
			{
				String txt = m_emoTexts.get(idx);
				int cursor = m_view.getSelectionStart();
				// Inserts at the selection start, so an active selection is kept rather than
				// replaced.
				m_view.getText().insert(cursor, m_parser.replace(txt));
			}
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) 
	{
		// Asks for the soft keyboard to stay visible while the edit box has focus.
		if (hasFocus) this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back behaves as Cancel and returns result code 1 with the text.
			onClick(m_buttonCancel);
			handled = true;
		}
		else handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	private void change2Emoticon()
	{
		// The id set by initEmoButton or InputLayout tells which icon the button shows, and so
		// which panel a tap opens.
		if (m_buttonEmo.getId() == EMO_ID_EMOTICON)
		{
			hideKeyboard();
    		m_emoPagerLayout.setVisibility(View.VISIBLE);
    		m_buttonDel.setVisibility(View.VISIBLE);
    		// Created on the first opening of the pager, before any emoticon can be tapped.
    		if (m_parser == null) m_parser = new MgpEmoticonParser(this);
		}
		else if (m_buttonEmo.getId() == EMO_ID_KEYBOARD)
		{
			showKeyboard();
		}
	}
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	private void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(m_view, InputMethodManager.SHOW_IMPLICIT);
	}
	private void selectPage(int page)
	{
		// Dots are searched within the indicator row because their ids 0 and 1 equal the emoticon
		// button's mode ids.
		TableRow row = (TableRow)findViewById(R.id.pageindicator);
		for (int i = 0; i < m_emoPages.size(); i++)
		{
			ImageView imageView = (ImageView)row.findViewById(i);
			if (i == page) imageView.setImageBitmap(m_indicatorHighlight);
			else imageView.setImageBitmap(m_indicator);
		}
	}
	/**
	 * A selected range is deleted as it is. Otherwise at position 0 nothing is deleted. The return
	 * value is true only when a whole emoticon was removed, and false for any other delete.
	 */
	private boolean deleteBackward()
	{
		boolean result = false;
    	int  pos = m_view.getSelectionStart();
    	int  end = m_view.getSelectionEnd();
    	if (pos != end)
    	{
    		// Both orders are handled, since the selection start may lie after its end.
    		m_view.getText().delete(Math.min(pos, end), Math.max(pos, end));
    	}
    	else if (pos != 0)
    	{
    		String str = m_view.getText().toString();
    		String emostr = null;
    		int start = 0;
    		// an emoticon text "[...]" ending at the cursor is deleted as a whole
    		if (str.charAt(pos-1) == ']')
    		{
    			// Scans left for the nearest '['; for "ab[smile]" with the cursor at 9, it stops
    			// at 2 and takes "[smile]".
    			for (int i = pos-2; i >= 0; i--)
    			{
    				if (str.charAt(i) == '[') 
    				{
    					emostr = str.substring(i, pos);
    					start  = i;
    					break;
    				}
    			}
    		}
    		// Only strings longer than "[]" that match a known emoticon are deleted whole;
    		// anything else falls through to a single-character delete.
    		if (emostr != null && emostr.length() > 2 && m_emoTexts != null)
    		{
    			int count = m_emoTexts.size();
    			for (int i = 0; i < count; i++)
    			{
    				String emostr1 = m_emoTexts.get(i);
    				if (emostr1.equals(emostr))
    				{
    					m_view.getText().delete(start, start+emostr.length());
    					return true;
    				}
    			}
    		}
    		// Removes the one character before the cursor, including an unmatched ']'.
    		m_view.getText().delete(pos-1, pos);
    	}
    	return result;
	}
	/**
	 * Root view that inflates the input layout into itself and watches its own measured height to
	 * track the soft keyboard.
	 */
	public class InputLayout extends LinearLayout
	{
	    public InputLayout(Context context, AttributeSet attrs)
	    {
	    	 super(context, attrs);
	    	 
	    	 LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 inflater.inflate(R.layout.input, this);
	    }
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			// a shrinking height means the soft keyboard is shown
			int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
			int actualHeight   = getHeight();
			if (actualHeight > proposedheight)
			{
				// When the keyboard appears, the pager and delete button hide and the emoticon
				// icon returns; otherwise the button takes the keyboard icon and id, so the next
				// tap shows the keyboard.
				m_emoPagerLayout.setVisibility(View.GONE);
				m_buttonDel.setVisibility(View.GONE);
				initEmoButton();
			}
			else
			{
				m_buttonEmo.setImageBitmap(m_keyboardImage);
				m_buttonEmo.setId(EMO_ID_KEYBOARD);
			}
			// Must still run after the mode change, since Android requires onMeasure to set the
			// measured size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
