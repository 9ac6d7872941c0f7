/*
 * Drives a post-composing screen: the user types text, attaches images picked from a gallery grid
 * or taken with the camera, checks friends to mention, inserts emoji, and submits everything
 * through AddPostApi. The root ResizeLayout reports height changes to OnResize. A shrink is read
 * as the soft keyboard opening: its height is saved under "keyboard_height", and
 * updateContainerLayout sizes the picker pane to that height so the pane and keyboard can swap in
 * the same space. The three footer toggles, the keyboard callbacks and inputState together decide
 * which of the mention list, image grid or emoji pager is shown. imageListAdapter holds the chosen
 * image paths and is the one source for the grid's check marks, the count badge and the upload.
 */
package com.teltaria.app.activity.fragment.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.fragment.ResizeLayout;
import com.teltaria.app.activity.fragment.friend.adapter.FriendListAdapter;
import com.teltaria.app.activity.fragment.publish.adapter.ImageGridViewAdapter;
import com.teltaria.app.activity.fragment.publish.adapter.ImageInfo;
import com.teltaria.app.activity.fragment.publish.adapter.ImageListAdapter;
import com.teltaria.app.api.AddPostApi;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ImageUtil;
import com.teltaria.app.util.SdkUtil;
import com.teltaria.app.util.StringUtil;
import com.teltaria.app.view.face.EmojiPageAdapter;
import com.teltaria.app.widget.AlphabetScrollBar;
import com.teltaria.app.widget.CheckableImageView;
import com.teltaria.app.widget.VerticalScrollBar;
import com.teltaria.app.widget.pinnedheaderlistview.PinnedHeaderListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PublishFragment extends MixinFragment implements ResizeLayout.OnResizeListener {
    /**
     * Handed to the mention adapter as its checked uid list in initAtList.
     */
    private List<Long> checkedUsers = new ArrayList<Long>();
    private CheckableImageView atCheckBox;
    private CheckableImageView imageCheckBox;
    private CheckableImageView emojiCheckBox;
    private TextView atCountTextView;
    private TextView imageCountTextView;
    private ImageGridViewAdapter imageGridViewAdapter;
    private FriendListAdapter atUserAdapter;
    private GridView imageGridView;
    /**
     * MediaStore row created just before the camera is launched; onActivityResult reads the
     * captured file's path from it and ignores results while it is still null.
     */
    private Uri mCameraImageUri;
    private static final int TAKE_PHOTO = 1;
    /**
     * onActivityResult accepts this code as well as TAKE_PHOTO.
     */
    private static final int PHOTO_CROP = 2;
    private ImageListAdapter imageListAdapter;
    private ListView imageListView;
    private View emojiLayout;
    private View atLayout;
    /**
     * Which picker pane is showing, or KEYBOARD once soft input has been requested. It starts as
     * IMAGE, matching the image toggle that initFooterButton checks last.
     */
    private InputState inputState = InputState.INPUT_STATE_IMAGE;
    /**
     * Last heights applied to the two containers, starting at 0, so updateContainerLayout only
     * calls setLayoutParams when a height really changes.
     */
    private int mEditContainerHeight;
    private int mPickerContainerHeight;
    private View editContainer;
    private View pickerContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a ResizeLayout or the cast fails; registering this fragment as
        // its listener is what lets OnResize detect the keyboard.
        ResizeLayout view = (ResizeLayout) inflater.inflate(R.layout.publish_fragment, null);
        view.setOnResizeListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initView runs here rather than in onCreateView because several of its steps call
        // getView(), which only returns the view after onCreateView has returned.
        initView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the grid lets the delayed runnable posted in initView skip its work if it fires
        // after destruction.
        imageGridView = null;
        imageGridViewAdapter = null;
        imageListAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the saved heights, since the keyboard height may have been stored again while
        // the fragment was paused.
        updateContainerLayout();
    }

    private void initView(View view) {
        editContainer = view.findViewById(R.id.EditContainer);
        pickerContainer = view.findViewById(R.id.PickerContainer);

        // Must follow the two lookups above, because updateContainerLayout dereferences both
        // containers.
        updateContainerLayout();

        // The mention list has to exist before the footer toggles are wired, because their
        // listeners set atLayout's visibility and initFooterButton fires one of them by checking
        // the image toggle.
        initAtList();

        imageGridView = (GridView) view.findViewById(R.id.imageGridView);
        imageGridView.setVisibility(View.VISIBLE);

        emojiLayout = getView().findViewById(R.id.emojiLayout);
        EditText contentEditText = (EditText) getView().findViewById(R.id.contentEditText);

        contentEditText.clearFocus();

        // After every edit, including emoji text inserted from the pager, the editable is passed
        // through EmojiFactory.spannableToEmoji.
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                EmojiFactory.spannableToEmoji(getActivity(), editable);
            }
        });

        // Footer setup runs before the image list, so imageCountTextView is already assigned when
        // the list's size listener first uses it.
        initFooterButton(view);
        initImageList(view);

        // Gallery loading is put off by 500 ms; the null check on imageGridView skips it if
        // onDestroy has already run.
        view.postDelayed(new Runnable() {
            @Override public void run () {
                if ( view != null && imageGridView != null )
                    initImageGridView(view);
            }
        }, 500);

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postContent();
            }
        });
    }

    private void updateContainerLayout() {
        // 216 dp is the keyboard height assumed until OnResize has measured and saved a real one.
        int defaultKeyboardHeight = SdkUtil.dp2px(getActivity(), 216);
        int keyboardHeight = Settings.getInt("keyboard_height", defaultKeyboardHeight);

        // The picker pane takes exactly the keyboard height, so the two can replace each other
        // without the edit area moving.
        if ( keyboardHeight != mPickerContainerHeight ) {
            mPickerContainerHeight = keyboardHeight;
            ViewGroup.LayoutParams lp = pickerContainer.getLayoutParams();
            lp.height = keyboardHeight;
            pickerContainer.setLayoutParams(lp);
        }

        int windowHeight = Settings.getInt("showing_window_height", -1);
        // The edit area gets whatever the keyboard leaves of the window: with a saved window
        // height of 1200 px and a keyboard of 500 px, it gets 700 px and the picker 500 px.
        int editHeight = windowHeight - keyboardHeight;

        if ( editHeight != mEditContainerHeight ) {
            mEditContainerHeight = editHeight;
            ViewGroup.LayoutParams lp = editContainer.getLayoutParams();
            lp.height = editHeight;
            editContainer.setLayoutParams(lp);
        }
    }

    private void postContent() {
        EditText contentEditText = (EditText) getView().findViewById(R.id.contentEditText);
        String text = contentEditText.getText().toString().trim();

        // A post is refused only when there are no images and the trimmed text is empty, so text
        // made only of spaces counts as empty.
        if ( imageListAdapter.getCount() == 0 && text.length() == 0 ) {
            DlgUtil.msg(getActivity(), getString(R.string.cannt_post_empty_content));
        }else {
            AddPostApi api = new AddPostApi();
            if (atUserAdapter != null) {
                // Checked uids are joined with commas, e.g. [12, 34] becomes "12,34".
                api.setAt_uids(StringUtil.join(atUserAdapter.getCheckedUidList(), ","));
            }

            api.setText(text);
            List<String> data = imageListAdapter.getData();

            if (data != null) {
                for (String file : data) {
                    // Each selected file is attached under its bare file name, as a stream scaled
                    // by ImageUtil to the upload_image_size dimension.
                    api.put(new File(file).getName(), ImageUtil.imageFileToStream(file, getResources().getDimensionPixelSize(R.dimen.upload_image_size)));
                }
            }

            HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
                @Override
                public void onOk(JSONObject response) {
                    // The request finishes asynchronously, so the fragment may be detached by
                    // then; the null check avoids calling into a missing activity.
                    if ( getActivity() != null ) {
                        // RESULT_OK tells the activity that opened this screen that the post was
                        // accepted before the screen closes.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            });
        }
    }

    private void initFooterButton(View view) {
        atCheckBox = (CheckableImageView) view.findViewById(R.id.atCheckBox);
        imageCheckBox = (CheckableImageView) view.findViewById(R.id.imageCheckBox);
        emojiCheckBox = (CheckableImageView) view.findViewById(R.id.emojiCheckBox);
        atCountTextView = (TextView) view.findViewById(R.id.atCountTextView);
        imageCountTextView = (TextView) view.findViewById(R.id.imageCountTextView);

        // The three toggles share one pattern. Checking one shows its pane, hides the other two,
        // hides the keyboard if it was up, and unchecks the other toggles. Unchecking the toggle
        // whose pane is active switches to keyboard input.
        atCheckBox.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageView buttonView, boolean isChecked) {
                if ( isChecked ) {
                    // Captured before inputState is overwritten, because the keyboard only needs
                    // hiding if it was the active input.
                    boolean wasKeyboard = inputState == InputState.INPUT_STATE_KEYBOARD;
                    inputState = InputState.INPUT_STATE_AT;
                    atLayout.setVisibility(View.VISIBLE);
                    imageGridView.setVisibility(View.GONE);
                    emojiLayout.setVisibility(View.GONE);

                    if (wasKeyboard) {
                        dismissInput();
                    }

                    // inputState is already AT here, so the false callbacks these calls trigger
                    // fail their own state checks and do nothing.
                    imageCheckBox.setChecked(false);
                    emojiCheckBox.setChecked(false);
                }else if ( inputState == InputState.INPUT_STATE_AT ) {
                    inputState = InputState.INPUT_STATE_KEYBOARD;
                    showInput();
                }
            }
        });

        imageCheckBox.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageView buttonView, boolean isChecked) {
                // Same pattern as the mention toggle, with the image grid as the shown pane.
                if ( isChecked ) {
                    boolean wasKeyboard = inputState == InputState.INPUT_STATE_KEYBOARD;
                    inputState = InputState.INPUT_STATE_IMAGE;
                    atLayout.setVisibility(View.GONE);
                    imageGridView.setVisibility(View.VISIBLE);
                    emojiLayout.setVisibility(View.GONE);

                    if (wasKeyboard) {
                        dismissInput();
                    }

                    atCheckBox.setChecked(false);
                    emojiCheckBox.setChecked(false);
                }else if ( inputState == InputState.INPUT_STATE_IMAGE ) {
                    inputState = InputState.INPUT_STATE_KEYBOARD;
                    showInput();
                }
            }
        });

        emojiCheckBox.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageView buttonView, boolean isChecked) {
                // Same pattern as the mention toggle, with the emoji pager as the shown pane.
                if ( isChecked ) {
                    boolean wasKeyboard = inputState == InputState.INPUT_STATE_KEYBOARD;
                    inputState = InputState.INPUT_STATE_EMOJI;
                    atLayout.setVisibility(View.GONE);
                    imageGridView.setVisibility(View.GONE);
                    emojiLayout.setVisibility(View.VISIBLE);

                    if (wasKeyboard) {
                        dismissInput();
                    }

                    atCheckBox.setChecked(false);
                    imageCheckBox.setChecked(false);
                }else if ( inputState == InputState.INPUT_STATE_EMOJI ) {
                    inputState = InputState.INPUT_STATE_KEYBOARD;
                    showInput();
                }
            }
        });

        ViewPager emojiViewPager = (ViewPager) view.findViewById(R.id.emojiViewPager);
        CirclePageIndicator emojiPageIndicator = (CirclePageIndicator) view.findViewById(R.id.emojiPageIndicator);

        EmojiPageAdapter adapter = new EmojiPageAdapter(getActivity(), new EmojiPageAdapter.EmojiClickListener() {
            @Override
            public void onEmojiClick(String emojiCode) {
                EditText contentEditText = (EditText) getView().findViewById(R.id.contentEditText);

                // Delete removes a whole emoji image when one ends exactly at the cursor, for
                // example a span over 2..4 with the cursor at 4 deletes both characters. Otherwise
                // it deletes the single character before the cursor, and at position 0 it does
                // nothing.
                if ( EmojiPageAdapter.DELETE_CODE.equals(emojiCode) ) {
                    int start = contentEditText.getSelectionStart();
                    // Span positions are read from a copy while deletion happens on the live text;
                    // the loop stops after the first deletion, so no position from the copy is
                    // used once the text has changed.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(contentEditText.getText());
                    ImageSpan[] spans = ssb.getSpans(0, contentEditText.getText().length(), ImageSpan.class);
                    boolean deleteSuccess = false;
                    for ( ImageSpan span : spans ) {
                        int spanStart = ssb.getSpanStart(span);
                        int spanEnd = ssb.getSpanEnd(span);

                        if ( spanEnd == start ) {
                            contentEditText.getText().delete(spanStart, spanEnd);
                            deleteSuccess = true;
                            break;
                        }
                    }

                    if ( !deleteSuccess && start > 0 ) {
                        contentEditText.getText().delete(start - 1, start);
                    }
                }else if ( emojiCode != null ) {
                    int start = contentEditText.getSelectionStart();
                    String text = EmojiFactory.codePointToString(emojiCode);
                    contentEditText.getText().insert(start, text);
                }
            }
        });

        // Rows are spaced from the space left over in the keyboard-height pane: with the default
        // 216 dp and a density of 2, (432 − 320) / 5 = 22 px in integer division.
        adapter.setVerticalSpacing((Settings.getInt("keyboard_height", SdkUtil.dp2px(getActivity(), 216)) - SdkUtil.dp2px(getActivity(), 160)) / 5);

        emojiViewPager.setAdapter(adapter);
        emojiPageIndicator.setViewPager(emojiViewPager);
        emojiViewPager.setCurrentItem(0);

        // Fires the image toggle's listener while inputState is already IMAGE, so the keyboard is
        // left alone and the grid becomes the first visible pane.
        imageCheckBox.setChecked(true);
    }

    private void initAtList() {
        ViewStub viewStub = (ViewStub) getView().findViewById(R.id.atLayout);
        // Inflating replaces the stub with its layout; atLayout keeps the inflated view for the
        // visibility switches that follow.
        atLayout = viewStub.inflate();
        AlphabetScrollBar scrollBar = (AlphabetScrollBar) atLayout.findViewById(R.id.scrollbar);
        final PinnedHeaderListView listView = (PinnedHeaderListView) atLayout.findViewById(R.id.listView);
        atUserAdapter = new FriendListAdapter(getActivity());

        atUserAdapter.setCheckedUidList(checkedUsers);
        atUserAdapter.setButtonType(FriendListAdapter.ButtonType.CHECKBOX);
        atUserAdapter.setCheckBoxButtonDrawable(R.drawable.at_checkbox_bg_selector);
        atUserAdapter.setData(UserEntity.getFriends());
        listView.setAdapter(atUserAdapter);
        atUserAdapter.setAlphabetScrollBar(scrollBar);

        scrollBar.setOnScrollIndexChangedListener(new VerticalScrollBar.OnScrollIndexChangedListener() {
            @Override
            public void onScrollIndexChanged(int position, String label) {
                // Maps the touched alphabet label to the list position where that section starts
                // and jumps the list there.
                int pos = atUserAdapter.getPositionFromLabelIndex(label);
                listView.setSelection(pos);
            }
        });

        atUserAdapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The badge shows how many friends are checked and is hidden at zero.
                int size = atUserAdapter.getCheckedUidList().size();

                if ( size > 0 ) {
                    atCountTextView.setText(String.valueOf(size));
                    atCountTextView.setVisibility(View.VISIBLE);
                }else {
                    atCountTextView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Hides the picker pane while the keyboard covers its space. Unchecking the active toggle runs
     * its else branch, which sets inputState to KEYBOARD and calls showInput.
     */
    private void didKeyboardAppear() {
        pickerContainer.setVisibility(View.GONE);

        atCheckBox.setChecked(false);
        imageCheckBox.setChecked(false);
        emojiCheckBox.setChecked(false);
    }

    /**
     * Restores the pane named by inputState. The usual path to AT or EMOJI here is checking that
     * toggle while typing: it hides the keyboard, and this runs once the layout grows back.
     */
    private void didKeyboardDisappear() {
        pickerContainer.setVisibility(View.VISIBLE);

        if ( inputState == InputState.INPUT_STATE_AT) {
            atLayout.setVisibility(View.VISIBLE);
            imageGridView.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.GONE);
        }else if ( inputState == InputState.INPUT_STATE_EMOJI) {
            atLayout.setVisibility(View.GONE);
            imageGridView.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.VISIBLE);
        }else {
            atLayout.setVisibility(View.GONE);
            imageGridView.setVisibility(View.VISIBLE);
            emojiLayout.setVisibility(View.GONE);
            imageCheckBox.setChecked(true);
        }
    }

    public void showInput() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        EditText contentEditText = (EditText) getView().findViewById(R.id.contentEditText);

        // SHOW_FORCED is used to open the keyboard for the edit field.
        inputManager.showSoftInput(contentEditText, InputMethodManager.SHOW_FORCED);
    }

    public void dismissInput() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        EditText contentEditText = (EditText) getView().findViewById(R.id.contentEditText);

        // Hiding goes through the edit field's window token, so it works no matter which view has
        // focus.
        imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
    }

    private void initImageList(View view) {
        imageListView = (ListView) view.findViewById(R.id.imageListView);

        // An existing adapter is reused, keeping the selected paths.
        if ( imageListAdapter == null ) {
            imageListAdapter = new ImageListAdapter(getActivity());
        }

        imageListView.setVisibility(View.GONE);
        imageListView.setAdapter(imageListAdapter);
        imageListAdapter.setOnDataSizeChangedListener(new ImageListAdapter.OnDataSizeChangedListener() {
            @Override
            public void onDataSizeChanged(int size) {
                // The selected-image strip and the count badge follow the selection size; both are
                // hidden at zero.
                imageListView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
                imageCountTextView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
                imageCountTextView.setText(String.valueOf(size));
            }
        });

        imageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Removing a selected image goes through a confirmation dialog first.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("确认删除吗？");

                builder.setTitle("提示");

                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Position i is final so this later callback can use it. Notifying the
                        // grid afterwards refreshes its check marks, which come from isSelect.
                        String path = (String) imageListAdapter.getItem(i);
                        imageListAdapter.removeItem(path);
                        imageGridViewAdapter.notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
    }

    private boolean canAddImage() {
        // Both add paths, gallery tap and camera launch, stop once nine images are selected.
        if ( imageListAdapter.getData().size() >= 9 ) {
            DlgUtil.msg(getActivity(), getActivity().getString(R.string.post_image_count_limit));
            return false;
        }

        return true;
    }

    private void initImageGridView(View view) {
        if ( imageGridViewAdapter == null ) {
            int windowWidth = SdkUtil.getWindowWidth(getActivity());
            // Cell size scales 75 units per 320 px of window width, e.g. 1080 px gives (int)
            // 253.125 = 253 px.
            int itemSize = (int) (windowWidth * 75.0 / 320);
            imageGridViewAdapter = new ImageGridViewAdapter(getActivity(), itemSize);
            imageGridViewAdapter.setIImageGridViewAdapter(new ImageGridViewAdapter.IImageGridViewAdapter() {

                @Override
                public void onItemClick( View view, ImageInfo imageInfo ) {
                    ImageGridViewAdapter.ViewHolder viewHolder = (ImageGridViewAdapter.ViewHolder) view.getTag();
                    // A tap toggles the image in the selection and updates the tapped cell's check
                    // icon through its holder, without reloading the grid.
                    if ( imageListAdapter.containItem(imageInfo.path) ) {
                        imageListAdapter.removeItem(imageInfo.path);
                        viewHolder.checkedIcon.setVisibility(View.GONE);
                    }else {

                        if ( canAddImage() ) {
                            imageListAdapter.addItem(imageInfo.path);
                            viewHolder.checkedIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public boolean isSelect(ImageInfo imageInfo) {
                    return imageListAdapter.containItem(imageInfo.path);
                }
            });
            imageGridView.setAdapter(imageGridViewAdapter);
        }else {
            imageGridView.setAdapter(imageGridViewAdapter);
        }

        imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 opens the camera. Any other cell only scrolls the selected list to
                // its last entry; selection itself is handled by the adapter's onItemClick.
                if ( i == 0 ) {
                    if ( canAddImage() ) {
                        String fileName = "temp.jpg";
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, fileName);
                        // A new MediaStore row titled "temp.jpg" is created and passed as
                        // EXTRA_OUTPUT so the camera writes there; the uri is kept for
                        // onActivityResult.
                        mCameraImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
                        startActivityForResult(intent, TAKE_PHOTO);
                    }
                }else {
                    imageListView.setSelection(imageListAdapter.getCount() - 1);
                }
            }
        });

        imageGridViewAdapter.loadImages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && mCameraImageUri != null) {
            if (requestCode == TAKE_PHOTO || requestCode == PHOTO_CROP) {
                String[] projection = { MediaStore.Images.Media.DATA };
                // Looks up the file path behind the saved MediaStore uri from the first row of the
                // DATA column.
                Cursor cursor = getActivity().managedQuery( mCameraImageUri,
                        projection,
                        null,
                        null,
                        null);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String capturedImageFilePath = cursor.getString(dataColumn);
                ImageInfo info = new ImageInfo();
                info.path = capturedImageFilePath;

                // The new photo is selected, the list scrolls to it, and it enters the grid at
                // index 1, just after the camera cell at index 0.
                imageListAdapter.addItem(capturedImageFilePath);
                imageListView.setSelection(imageListAdapter.getCount() - 1);
                imageGridViewAdapter.addData(1, info);
            }
        }
    }

    @Override
    public void OnResize(int w, int h, int oldw, int oldh) {

        // A previous height of 0 belongs to the first layout pass and carries no keyboard change.
        if ( oldh != 0 ) {
            // show soft input.
            if ( oldh > h ) {
                // save keyboard height
                Settings.setInt("keyboard_height", oldh - h);
                updateContainerLayout();
                didKeyboardAppear();
            }else { // hide soft input.
                // The pane is restored 200 ms later, on a Handler bound to the thread that
                // delivered the resize.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        didKeyboardDisappear();
                    }
                }, 200);
            }
        }
    }

    /**
     * Which input currently owns the space below the edit area: the soft keyboard or one of the
     * three picker panes.
     */
    private enum InputState {
        INPUT_STATE_KEYBOARD,
        INPUT_STATE_AT,
        INPUT_STATE_IMAGE,
        INPUT_STATE_EMOJI
    }
}
