// Stand-in for EditCodeView's EditCodeListener (library not served): told when the code is complete.
package com.bigbangbutton.editcodeview;

public interface EditCodeListener {
    void onCodeReady(String code);
}
