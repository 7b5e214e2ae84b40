/*
 * Shows a modal text-entry dialog for a given view and reports the result to the owning screen.
 * The constructor keeps the Context as the dialog's parent and, cast to CommonFunctionCallBack, as
 * the receiver, so it must be a screen implementing that interface. The shorter overloads supply a
 * digits-only listener and, for the first, plain text input, then call the full form. Confirming
 * copies the typed text into the view, then passes the view's tag, parsed as an int, with the text
 * to callBackFunction(int, String).
 */
package com.dradetor.mobile.library.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;

public class InputHelper {
    private CommonFunctionCallBack parentFunction;
    private Context context;


    public InputHelper(Context cxt) {
        this.context = cxt;
        this.parentFunction = (CommonFunctionCallBack) cxt;
    }

    public void inputDataDialog(View view, String message){
        // DigitsKeyListener(false, false) accepts digits only, with no sign or decimal point.
        final DigitsKeyListener mDigitsKeyListener = new DigitsKeyListener(false,false);
        inputDataDialog(view,message,mDigitsKeyListener,InputType.TYPE_CLASS_TEXT);
    }
    public void inputDataDialog(View view, String message,int inputType){
        final DigitsKeyListener mDigitsKeyListener = new DigitsKeyListener(false,false);
        inputDataDialog(view,message,mDigitsKeyListener,inputType);
    }
    public void inputDataDialog(View view_In, String message_In, final DigitsKeyListener mDigitsKeyListener_In, int inputType){

        final View target = view_In;
        final String message = message_In;
        LayoutInflater li =LayoutInflater.from(this.context);
        View promptsView =li.inflate(R.layout.datainputdialog, null);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this.context);
        alertDialogBuilder.setView(promptsView);
        final TextView instruction = (TextView) promptsView.findViewById(R.id.textView1);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        instruction.setText(message);
        // The listener goes on the instruction label, not on the input field.
        instruction.setKeyListener(mDigitsKeyListener_In);
        // What the field accepts comes only from inputType; setting it raw leaves the field's key
        // listener in place.
        userInput.setRawInputType(inputType);
        DigitsKeyListener mDigitsKeyListener = new DigitsKeyListener(false,true);
        // 设置Dialog对话框
        alertDialogBuilder.setCancelable(false).setPositiveButton(
                "確定",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(target instanceof  Button){
                            ((Button)target).setText(userInput.getText().toString());
                        }
                        // Button is a TextView subclass, so for a Button both branches run and the
                        // same text is set twice.
                        if(target instanceof  TextView){
                            ((TextView)target).setText(userInput.getText().toString());
                        }
                        // The view's tag must be a whole number in text form. A null tag throws
                        // NullPointerException and other text throws NumberFormatException, both
                        // inside the click handler.
                        InputHelper.this.parentFunction.callBackFunction(Integer.parseInt(target.getTag().toString()),userInput.getText().toString());
                    }
                }).setNegativeButton("",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // Asks the dialog window to show the soft keyboard once the input field takes focus.
        userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    alertDialog.getWindow().setSoftInputMode(
                            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        });
        alertDialog.show();

    }


}
