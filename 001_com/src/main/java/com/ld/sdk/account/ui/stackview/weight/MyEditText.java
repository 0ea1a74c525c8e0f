/*
 * An EditText that takes its text size from dimension resources looked up by name: a smaller size
 * while empty and a larger one once any character is present, each one step smaller when
 * UserAccountMgr reports a high-resolution or big-dpi screen. A TextWatcher registered at
 * construction caches the text and its length, switches the size, and then forwards the change to
 * an optional listener. It also switches between plain and password input for a show-password
 * icon.
 */
package com.ld.sdk.account.ui.stackview.weight;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.common.util.ResIdManger;

public class MyEditText extends EditText {

    /**
     * Read once in initView; either this flag or isBigDpi selects the smaller dimension resource
     * for both the empty and the filled size.
     */
    private boolean isHighResolution = false;
    private boolean isBigDpi = false;
    private TextWatcherListener mTextWatcherListener;
    /**
     * Dimension resource name for empty text, "ld_sp_10" or "ld_sp_9"; setEditTextSize restores it
     * whenever the text becomes empty.
     */
    private String mDefaultSize;
    /**
     * Last text seen by the watcher; it stays null until the first change event, which is why
     * getTextContent substitutes "".
     */
    private String mText;
    /**
     * Set once the filled size has been applied, so later keystrokes skip the resource lookup and
     * the setTextSize call.
     */
    private boolean isSetSize;
    //本地定义文字长度
    private int length;

    public MyEditText(Context context) {
        super(context);
        initView();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public Editable getText() {
        return super.getText();
    }

    /**
     * Returns the cached copy, not the Editable, so text applied during super construction (before
     * initView adds the watcher) is not seen here until the next edit.
     */
    public String getTextContent() {
        if(mText == null){
            mText = "";
        }
        return mText;
    }

    /**
     * Every constructor calls this after super. The dimension is cast to int before being set as
     * pixels, so any fractional part is dropped.
     */
    private void initView() {
        addTextChangedListener(textWatcher);
        isHighResolution = UserAccountMgr.getInstance().isHighResolution();
        isBigDpi =UserAccountMgr.getInstance().isBigDpi();
        mDefaultSize = "ld_sp_10";
        if(isBigDpi || isHighResolution) {
            mDefaultSize = "ld_sp_9";
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) getContext().getResources().getDimension(ResIdManger.getResId(getContext(), "dimen",mDefaultSize)));
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
    }

    public interface TextWatcherListener {
        void afterTextChanged(EditText editText, String text, int length);
    }

    public void setTextWatcherListener(TextWatcherListener listener) {
        mTextWatcherListener = listener;
    }

    /**
     * Only transitions change the size: "a" applies ld_sp_13 (or ld_sp_11) and sets isSetSize,
     * "ab" does nothing, "" clears the flag and restores mDefaultSize, and a later "c" applies the
     * larger size again.
     */
    public void setEditTextSize(String text) {
        if (text.length() >= 1 && !isSetSize) {
            isSetSize = true;
            String size = "ld_sp_13";
            if(isHighResolution || isBigDpi) {
                size = "ld_sp_11";
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int) getContext().getResources().getDimension(
                            ResIdManger.getResId(getContext(), "dimen",size)));
        } else if (text.length() == 0) {
            isSetSize = false;
            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int) getContext().getResources().getDimension(
                            ResIdManger.getResId(getContext(), "dimen",mDefaultSize)));
        }
    }

    /**
     * 长度获取
     */
    public int getTextLength() {
        return length;
    }

    /**
     * Order matters: the size and length are updated before the listener runs, so the listener
     * sees the new length.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mText = s.toString();
            setEditTextSize(mText);
            length = mText.length();
            if (mTextWatcherListener != null) {
                mTextWatcherListener.afterTextChanged(MyEditText.this, mText, getTextLength());
            }
        }
    };

    /**
     * Text is revealed only when the input type is exactly text plus password and isOpenPwd is
     * false; any other state, including isOpenPwd true, masks it.
     */
    public void seePwdClick(ImageView seePwdImage, boolean isOpenPwd) {
        if ((MyEditText.this.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) && !isOpenPwd) {
            seePwdImage.setImageResource(ResIdManger.getResId(getContext(), "drawable", "ld_show_pwd_icon"));
            MyEditText.this.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            MyEditText.this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            seePwdImage.setImageResource(ResIdManger.getResId(getContext(), "drawable", "ld_org_see_pwd_selector"));
        }
        // Changing the input type resets the caret, so it is moved back to the end whenever there
        // is text.
        if (getTextLength() >= 1) {
            MyEditText.this.setSelection(getText().length());
        }
    }
}
