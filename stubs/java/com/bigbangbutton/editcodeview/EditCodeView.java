// Stand-in for EditCodeView (com.bigbangbutton:editcodeview, not served): a numeric field holding
// up to CODE_LENGTH digits; once the code is complete (typed or set) the listener's onCodeReady runs.
package com.bigbangbutton.editcodeview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditCodeView extends EditText {
    private static final int CODE_LENGTH = 4;
    private EditCodeListener listener;

    public EditCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == CODE_LENGTH)
                    listener.onCodeReady(s.toString());
            }
        });
    }

    public void setEditCodeListener(EditCodeListener listener) {
        this.listener = listener;
    }

    public void setCode(String code) {
        setText(code);
    }

    public void clearCode() {
        setText("");
    }
}
