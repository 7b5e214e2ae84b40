/*
 * A dialog that chooses two counters, a register number in pickup[0] and a remind number in
 * pickup[1], each shown in two text views. The plus and minus listeners keep both counters at
 * least 1 and keep the remind number no greater than the register number by moving the other
 * counter when needed. OK passes both values to the listener and dismisses; cancel only dismisses.
 */
package com.dradetor.mobile.hospital.ymhospital.Remind;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;

public class SelectNoDialog extends Dialog implements android.view.View.OnClickListener{
	TextView[] text2;
	TextView[] title2;
	/**
	 * Index 0 is the register number and index 1 the remind number; the handlers keep pickup[1] <=
	 * pickup[0] and both >= 1.
	 */
	int[] pickup = {1,1};
	private OnSelectNoDialogListener onSelectNoDialogListener;
	Button okButton,cancalButton;
//-------------Data-------------------//
	//號碼加號的動作
	 private View.OnClickListener plus1 =new View.OnClickListener() {
	        public void onClick(View v) {
		        	int what =Integer.valueOf(v.getTag().toString());//被點下的按鈕
		        	switch(what){
		        	// Tag 21 raises the register number; any other tag raises the remind number.
		        	case 21:
		        		pickup[0]++;
		    			text2[0].setText(String.valueOf(pickup[0]));
		    			title2[0].setText(String.valueOf(pickup[0]));
		    			if (pickup[0]<pickup[1]) {
		    				pickup[1]=pickup[0];
		    				text2[1].setText(String.valueOf(pickup[1]));
			    			title2[1].setText(String.valueOf(pickup[1]));
						}
		        	
		        		break;
		        	default:
		        		pickup[1]++;
		    			text2[1].setText(String.valueOf(pickup[1]));
		    			title2[1].setText(String.valueOf(pickup[1]));
		    			// Raising the remind number past the register number lifts the register
		    			// number with it: 3 and 3 become 4 and 4.
		    			if (pickup[1]>pickup[0]) {
		    				pickup[0]=pickup[1];
		    				text2[0].setText(String.valueOf(pickup[0]));
			    			title2[0].setText(String.valueOf(pickup[0]));
						}
	    				break;
		        	}
	        }
	 };
	 //號碼減號的動作
	 private View.OnClickListener minus1 =new View.OnClickListener() {
	        public void onClick(View v) {
	        	int what =Integer.valueOf(v.getTag().toString());//被點下的按鈕
	        	switch(what){
	        	// Tag 41 lowers the register number, which pulls the remind number down with it: 5
	        	// and 5 become 4 and 4, and 1 stays at 1.
	        	case 41:
	        		pickup[0]--;
	        		if(pickup[0]<1)pickup[0]=1;
	    			text2[0].setText(String.valueOf(pickup[0]));
	    			title2[0].setText(String.valueOf(pickup[0]));
	    			if (pickup[0]<pickup[1]) {
	    				pickup[1]=pickup[0];
	    				text2[1].setText(String.valueOf(pickup[1]));
		    			title2[1].setText(String.valueOf(pickup[1]));
					}
	    			break;
	        	default:
	        		// Lowering the remind number only needs the floor of 1, because a smaller
	        		// remind number keeps the ordering.
	        		pickup[1]--;
	        		if(pickup[1]<1)pickup[1]=1;
	    			text2[1].setText(String.valueOf(pickup[1]));
	    			title2[1].setText(String.valueOf(pickup[1]));
	    			break;

	        	}
	        	
	        }
	 };

//----------------Method----------//
	public void initNunber(int registNo,int remindNo){
		
	}
		public SelectNoDialog(Context context, OnSelectNoDialogListener listener,int registNo,int remindNo) {
			super(context);
			// A positive sum takes both values as given; two zeros, as on first use, start at 1
			// and 1.
			if(registNo+remindNo>0){
				pickup[0]=registNo;
				pickup[1]=remindNo;
			}
			else {
				pickup[0]=1;
				pickup[1]=1;
			}
			
			onSelectNoDialogListener = listener;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.selectno);
			text2 =new TextView[2];
			title2 =new TextView[2];
			int[] id1={R.id.selectRegistNO,R.id.selectRemindNO};
			int[] id2={R.id.titleRegistNo,R.id.titleRemindNO};
			int[] id3={R.id.registNoUP,R.id.remindNoUP};
			int[] id4={R.id.registNoDown,R.id.remindNoDown};
			int number =id1.length;
			// Index i wires the matching display text, title text and up and down buttons for one
			// counter.
			for(int i=0;i<number;i++){
				text2[i]=(TextView)findViewById(id1[i]);
				text2[i].setTextColor(Color.BLACK);
    			text2[i].setGravity(Gravity.CENTER);
    			text2[i].setTextSize(21);
    			text2[i].setText(String.valueOf(pickup[i]));
    			title2[i]=(TextView)findViewById(id2[i]);
    			title2[i].setTextColor(Color.WHITE);
    			title2[i].setTextSize(16);
    			title2[i].setText(String.valueOf(pickup[i]));
    			title2[i].setGravity(Gravity.CENTER);
    			Button plus= (Button) findViewById(id3[i]);
    			plus.setOnClickListener(plus1);
    			Button minus= (Button) findViewById(id4[i]);
    			minus.setOnClickListener(minus1);
			}
			
			okButton =(Button)findViewById(R.id.selectdoctorOK);
			okButton.setOnClickListener(this);
			cancalButton =(Button)findViewById(R.id.selectdoctorCancal);
			cancalButton.setOnClickListener(this);
	}
	@Override
    public void onClick(View v) {
        if(v == okButton) {
        	// The listener gets the values before the dialog is dismissed.
        	onSelectNoDialogListener.backValue(pickup[0],pickup[1]);
        	dismiss();
            
        }
        if(v == cancalButton) {dismiss();}
    }  
	
	/**
	 * Callback that delivers the chosen register and remind numbers to the caller.
	 */
	public static interface OnSelectNoDialogListener {
        void backValue(int registNo,int remindNo);     
    }
}
