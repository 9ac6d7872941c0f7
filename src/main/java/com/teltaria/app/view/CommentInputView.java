/*
 * A comment entry bar that combines a text field, a send button and a toggle icon that switches
 * between the soft keyboard and a paged emoji grid. Pressing send hands the text to an
 * InputListener and clears the field. Emoji taps from the EmojiPageAdapter insert text or delete
 * at the cursor. mState records which input the user asked for, so the host must call
 * keyboardDidAppear and keyboardDidDisappear as the keyboard shows and hides. The emoji pager is
 * sized and made visible only when the keyboard goes away while the state is EMOJI.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.view.face.EmojiPageAdapter;

public class CommentInputView extends LinearLayout implements ViewPager.OnPageChangeListener,View.OnClickListener,EmojiPageAdapter.EmojiClickListener{
	/**
	 * Receives the current text when send is pressed while the field is not empty.
	 */
	public interface InputListener {
		public void  onSendClick(String content);
	}
	/**
	 * Tracks which input panel the user last chose; it is set by clicks and by setEditHint, and
	 * read in keyboardDidDisappear.
	 */
	enum ImageInputViewState {
		IMAGE_INPUT_VIEW_STATE_NONE,
		IMAGE_INPUT_VIEW_STATE_KEYBOARD,
		IMAGE_INPUT_VIEW_STATE_EMOJI,
	}
	private ImageInputViewState mState = ImageInputViewState.IMAGE_INPUT_VIEW_STATE_NONE;
    private EmojiPageAdapter mAdapter;
    private ViewPager mViewPager;
    private Context mContext;
    private ImageView iconImage;
    private EditText commentText;
    private Button mSendButton;
	private InputListener mInputListener;
    /**
     * Inflates the layout into this view, connects the emoji adapter to the pager, and registers
     * this view as the click listener of both the icon and the send button, so onClick has to tell
     * them apart by id.
     */
    public CommentInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
       	mContext = context;
        LayoutInflater.from(context).inflate(R.layout.comment_input_layout, this);
        iconImage = (ImageView)findViewById(R.id.faceIcon);
        commentText = (EditText)findViewById(R.id.commentText);
        mViewPager = (ViewPager)findViewById(R.id.pageView);
        mAdapter = new EmojiPageAdapter(mContext, this);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        mSendButton = (Button) findViewById(R.id.send);
        iconImage.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        
    }
    
    
    public void setInputListener(InputListener mInputListener) {
		this.mInputListener = mInputListener;
	}


	@Override
	public void onClick(View v) {
		// Nothing happens without a listener or when the field is empty; the field is cleared only
		// after the listener has been called.
		if(v.getId() == R.id.send){
			if(mInputListener!=null&&commentText.getText().length()>0)
			{
				mInputListener.onSendClick(commentText.getText().toString());
				commentText.getText().clear();
			}
		}else if(v.getId() == R.id.faceIcon){
			// A visible pager means emoji mode is showing, so the click switches back to the
			// keyboard and restores the emoji icon; otherwise it records EMOJI and hides the
			// keyboard, leaving keyboardDidDisappear to show the pager.
			if(mViewPager.getVisibility() == VISIBLE){
				mState = ImageInputViewState.IMAGE_INPUT_VIEW_STATE_KEYBOARD;
				showInput();
				reset();
			}else{
				mState = ImageInputViewState.IMAGE_INPUT_VIEW_STATE_EMOJI;
				dismissInput();
				iconImage.setImageResource(R.drawable.input_text);
			}
	
		}
		
	}

	/**
	 * Restores the emoji icon and returns the pager to its first page.
	 */
	public void reset(){
		iconImage.setImageResource(R.drawable.input_emotion);
		mViewPager.setCurrentItem(0);
	}
    @Override
    public void onEmojiClick(String code) {
        // An ImageSpan that ends exactly at the cursor is removed whole, so one delete removes a
        // whole emoji, and the loop stops at the first match. Otherwise the single character
        // before the cursor is removed, and nothing is removed when the cursor is at position 0.
        if (EmojiPageAdapter.DELETE_CODE.equals(code)) {
            boolean deleteSuccess = false;
            int start = commentText.getSelectionStart();
            SpannableStringBuilder ssb = new SpannableStringBuilder(commentText.getText());
            ImageSpan[] spans = ssb.getSpans(0, this.commentText.getText().length(),
                    ImageSpan.class);
            for (ImageSpan span : spans) {
                int spanStart = ssb.getSpanStart(span);
                int spanEnd = ssb.getSpanEnd(span);
                if (spanEnd == start) {
                	commentText.getText().delete(spanStart, spanEnd);
                    deleteSuccess = true;
                }

                if (deleteSuccess) {
                    break;
                }
            }
            if ((!deleteSuccess) && (start > 0)) {
            	commentText.getText().delete(start - 1, start);
            }
        }
        else if (code != null) {
            int start = commentText.getSelectionStart();
            String value = EmojiFactory.codePointToString(code);
            commentText.getText().insert(start, EmojiFactory.convertToEmojiText(mContext, value));
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
	/**
	 * Sets the hint after emoji conversion, focuses the field and forces keyboard mode, hiding the
	 * pager before asking for the soft keyboard.
	 */
	public void setEditHint(String hint){
		this.commentText.setHint(EmojiFactory.convertToEmojiText(mContext,hint));
		this.commentText.setFocusable(true);
		commentText.requestFocus();
		reset();
		mState = ImageInputViewState.IMAGE_INPUT_VIEW_STATE_KEYBOARD;
		mViewPager.setVisibility(View.GONE);
		showInput();
	}
	
	public void dismissInput(){
		InputMethodManager inputManager =(InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);                                      
        inputManager.hideSoftInputFromWindow(commentText.getWindowToken(),0);
	}
	public void showInput(){
		InputMethodManager inputManager =(InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);                                      
        inputManager.showSoftInput(commentText,InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Called by the host when the keyboard shows, so the keyboard and the emoji panel are not
	 * shown at the same time.
	 */
	public void keyboardDidAppear(){
		mState = ImageInputViewState.IMAGE_INPUT_VIEW_STATE_KEYBOARD;
		mViewPager.setVisibility(View.GONE);
		iconImage.setImageResource(R.drawable.input_emotion);
	}
	
	/**
	 * The pager takes the keyboard's place only if the user asked for emoji. Its height is the
	 * saved keyboard_height setting, or 156dp if none is saved. The space left after the emoji
	 * rows is split into fifths, and one fifth is used as both top and bottom padding and also
	 * passed to the adapter. For example, at density 2 the height is 312 and a row is 64; with 3
	 * rows this gives (312-192)/5 = 24. When the keyboard closes in any other state, the state
	 * drops to NONE.
	 */
	public void keyboardDidDisappear(){
		if(mState == ImageInputViewState.IMAGE_INPUT_VIEW_STATE_EMOJI){
			final float scale = getContext().getResources().getDisplayMetrics().density;
			int keyboardHeight = Settings.getInt("keyboard_height", (int) (156 * scale));
			int rowHeight = (int) (32 * scale + 0.5f);
			int verticalSpacing = (keyboardHeight-rowHeight*mAdapter.getRow()) / 5;
			mViewPager.setPadding(mViewPager.getPaddingLeft(), verticalSpacing, mViewPager.getPaddingRight(), verticalSpacing);
			mAdapter.setVerticalSpacing(verticalSpacing);
			ViewGroup.LayoutParams layoutParams = mViewPager.getLayoutParams();
			layoutParams.height = keyboardHeight;
			mViewPager.setLayoutParams(layoutParams);
			mViewPager.setVisibility(View.VISIBLE);
		}else{
			mState = ImageInputViewState.IMAGE_INPUT_VIEW_STATE_NONE;
		}
		
	}
}
