/*
 * Holds one clinic session record with the same Parcel and '#'-text conversions as BookingItem,
 * plus deptID, docID and title. Those three extra fields travel only through the Parcel, because
 * toString and pares leave them out. Time is treated as starting at 1: toAskBookingString indexes
 * CommandPool.timeList with time-1, and toCheckString writes time-1. getDayIndex gives a sortable
 * number for the date, and toAskBookingString builds a question text asking whether to book this
 * session.
 */
package com.dradetor.mobile.library.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ClinicItem implements Parcelable{
	
	private int year;
	private int month;
	private int day;
	private int weekday;
	/**
	 * toAskBookingString needs this to be 1-3. A value of 0 or above 3 throws
	 * ArrayIndexOutOfBoundsException there.
	 */
	private int time;
	
	private int registerNo;
	private int remindNo;
	private String weekDayName;
	private String deptName;
	/**
	 * Set from piece 6 by the one-argument constructor and to "-1" by the (String, Boolean)
	 * constructor.
	 */
	private String deptID;
	private String memo;
	private String roomID;
	private String docName;
	/**
	 * docID and title are filled only by setters or by a Parcel.
	 */
	private String docID;
	
	private String title;
	private String urlString;
	private String tokenString;
	
	public ClinicItem() {
	}
	
	@Override
	public String toString(){
		// Leaves out deptID, docID and title, so a toString then pares round trip loses them.
		return ""+ year +
				"#"+ month +
				"#"+ day +
				"#"+ weekday +
				"#"+ time +
				"#"+ registerNo +
				"#"+ remindNo +
				"#"+ weekDayName +
				"#"+ deptName +
				"#"+ memo +
				"#"+ roomID +
				"#"+ docName +
				"#"+ urlString +
				"#"+ tokenString;
	}
	
	
	public ClinicItem pares(String data){
		// Same 14-piece layout and failures as BookingItem.pares. deptID, docID and title keep
		// their current values.
		String[] dataArray = data.split("#");
		 year = Integer.parseInt(dataArray[0]);
		  month = Integer.parseInt(dataArray[1]);
		  day = Integer.parseInt(dataArray[2]);
		  weekday = Integer.parseInt(dataArray[3]);
		  
		  time = Integer.parseInt(dataArray[4]);		  
		  registerNo = Integer.parseInt(dataArray[5]);
		  remindNo = Integer.parseInt(dataArray[6]);
		  
		  weekDayName = dataArray[7];
		  deptName = dataArray[8];
		  
		  memo = dataArray[9];
		  roomID = dataArray[10];
		  docName = dataArray[11];
		  urlString = dataArray[12];
		  tokenString = dataArray[13];
		  
		return this;
	}
	
	@Override
	public int describeContents() {
	    return 0;
	}
	
	/**
	 * 首先呼叫 writeToParcel，然後再是 createFromParcel
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // 寫出對應的屬性
		dest.writeInt(year);
		// Seven ints, then ten strings, with deptID after deptName and docID and title after
		// docName. The Parcel constructor must read them in this same order.
		dest.writeInt(month);
		dest.writeInt(day);
		dest.writeInt(weekday);
		dest.writeInt(time);
		dest.writeInt(registerNo);
		dest.writeInt(remindNo);
		dest.writeString(weekDayName);
		dest.writeString(deptName);
		dest.writeString(deptID);
		dest.writeString(memo);
		dest.writeString(roomID);
		dest.writeString(docName);
		dest.writeString(docID);
		dest.writeString(title);
		dest.writeString(urlString);
		dest.writeString(tokenString);
	}
	
	/** 利用建構元產生物件 */
	private ClinicItem(Parcel in) {
	  // 需要依照順序讀出屬性
	    year = in.readInt();
	    month = in.readInt();
	    day = in.readInt();
	    weekday =  in.readInt();
	    time = in.readInt();
	  
	    registerNo =  in.readInt();
	    remindNo = in.readInt();
	    weekDayName = in.readString();
	    deptName =  in.readString();
	    deptID =  in.readString();
	    memo =  in.readString();
	    roomID = in.readString();
	    docName =  in.readString();
	    docID =  in.readString();
	    title =  in.readString();
	    urlString =  in.readString();
	    tokenString =  in.readString();
	}
	/** 取得目標參數 */
	public static final Parcelable.Creator<ClinicItem> CREATOR = new Creator<ClinicItem>() {
	
	@Override
	public ClinicItem createFromParcel(Parcel in) {
	    // 產生目標物件
		ClinicItem myClass = new ClinicItem(in);
	  return myClass;
	  }
	
	@Override
	  public ClinicItem[] newArray(int size) {
	    return new ClinicItem[size];
	  }
	};
		
	
	/**
	 * Pieces 0-3 are numbers, 4-5 are names, 6 is deptID, 7 the time, 8 the memo, 10 the room and
	 * 11 the doctor, with piece 9 skipped. At least 12 pieces are needed. Time is stored unchanged
	 * here, whereas BookingItem's one-argument constructor subtracts 1. The URL, token and both
	 * numbers stay at their defaults.
	 */
	public ClinicItem(String responseString){
		
		String[] dataArray = responseString.split("#");
		
		
		year = Integer.parseInt(dataArray[0]);
		month = Integer.parseInt(dataArray[1]);
		day = Integer.parseInt(dataArray[2]);
		weekday = Integer.parseInt(dataArray[3]);
		weekDayName = dataArray[4];
		deptName = dataArray[5];
		deptID = dataArray[6];
		
		time = Integer.parseInt(dataArray[7]);
		
		
		memo = dataArray[8];
		roomID = dataArray[10];
		docName = dataArray[11];
		
	}
	
	/**
	 * Reads the layout toRemindString writes. Because the token is read without a length check, 14
	 * pieces are required. split drops an empty last piece, so an empty token throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ClinicItem(String responseString,Boolean notDEL){
			
			String[] dataArray = responseString.split("#");
			
			
			year = Integer.parseInt(dataArray[0]);
			  month = Integer.parseInt(dataArray[1]);
			  day = Integer.parseInt(dataArray[2]);
			  weekday = Integer.parseInt(dataArray[3]);
			  weekDayName = dataArray[4];
			  deptName = dataArray[5];
			  
			  // This layout has no department ID, so "-1" is stored instead of leaving null.
			  deptID = "-1";
			  time = Integer.parseInt(dataArray[6]);	  
			  memo = dataArray[7];
			  roomID = dataArray[8];
			  docName = dataArray[9];
			  
			  urlString = dataArray[10];
			  
			  registerNo = Integer.parseInt(dataArray[11]);
			  remindNo = Integer.parseInt(dataArray[12]);
			  tokenString = dataArray[13];
			  
			
			
		}
	
	/**
	 * Gives year, month and day as one number whose order follows date order: 2016, 3 and 5 give
	 * 20160305. A year below 1000 is used as stored.
	 */
	public int getDayIndex(){
		int dayIndex = (year* 10000 + month*100 + day);
		return dayIndex;
	}
	
	public String toRemindString(){
	  	StringBuilder builder = new StringBuilder();
	  	// Years below 1000 gain 1911, so 105 is written as 2016.
	  	if (year<1000){
	  		builder.append (year+1911);
	  		builder.append("#");
	  	} else{
	  		builder.append(year);
	  		builder.append("#");
	  	}
		
		String sParas = builder
				.append(month)
				.append("#")
				.append(day)
				.append("#")
				.append(weekday)
				.append("#")
				.append(weekDayName)
				.append("#")
				.append(deptName)
				.append("#")
				.append(time)
				.append("#")
				.append(memo)
				.append("#")
				.append(roomID)
				.append("#")
				.append(docName)
				.append("#")
				.append(urlString)
				.append("#")
				.append(registerNo)
				.append("#")
				.append(remindNo)
				.append("#")
				.append(tokenString)
				.toString();
		
		return sParas;
	}
	
	public String toRemoteString(){
	  	
		
		// Leading type code "1". The token is written as is, so ':' is kept and a null token
		// appears as "null", unlike BookingItem.toRemoteString.
		String sParas = "1"+
				","+
				tokenString+
				","+
				deptName+
				","+
				roomID+
				","+
				docName+
				","+
				registerNo+
				","+
				remindNo;
				
		
		return sParas;
	}
	
	
	/**
	 * Unpadded comma-joined key of year, month, day, time and room, the same layout BookingItem
	 * writes.
	 */
	public String toLocalRemindIDString(){
	  	StringBuilder builder = new StringBuilder();
	  	
		    builder.append(year);
		    builder.append(",");	  	
		    builder.append(month);
		    builder.append(",");	  
		    builder.append(day);
		    builder.append(",");	  
		    builder.append(time);
		    builder.append(",");	  
		    builder.append(roomID);
		    
		return builder.toString();
	}
	
	/**
	 * For month 12, day 31, time 3 and room "7": 1231, then 123103, then 1231030000, then
	 * 1231030007. This stays below the int limit of 2147483647.
	 */
	public int toLocalRemindID(){
		int iID_data = (month*100 + day);
		iID_data = (iID_data*100 + time);
	  	
			  
		if (isNumeric(roomID)){
		    iID_data = iID_data * 10000;
		    // There is no trim here, so a room such as " 7" passes isNumeric and then throws
		    // NumberFormatException.
		    iID_data += Integer.parseInt(roomID);
			
		} else{
			iID_data = iID_data * 10000;
			iID_data += 9999 ; // non-numeric room IDs share one slot
		}
		
		
		
		return iID_data;
	}
	
	
	/**
	 * The year is printed as stored, without the 1911 shift used by toRemindString. Year 105,
	 * month 3, day 5 and time 2 give "請問是否要預約105年3月5日下午" followed by the doctor's name and
	 * "醫師門診?".
	 */
	public String toAskBookingString(){

		StringBuilder builder = new StringBuilder();
		builder.append("請問是否要預約");
		builder.append(year);
		builder.append("年");
		builder.append(month);
		builder.append("月");
		builder.append(day);
		builder.append("日");
		
		// Time 1 picks the first label and time 3 the last.
		builder.append(CommandPool.timeList[time-1]);
		builder.append(docName);
		builder.append("醫師門診?");
		
		return builder.toString();
		
	}
	
	
	public String toCheckString(){
		StringBuilder builder = new StringBuilder();
		  builder.append(String.format(Locale.getDefault(),"%02d",month));
		  builder.append(String.format(Locale.getDefault(),"%02d",day));
		  // Writes time-1, so a clinic time of 2 becomes "01". That matches
		  // BookingItem.toCheckString for a booking whose one-argument constructor reduced a piece
		  // "2" to 1.
		  builder.append(String.format(Locale.getDefault(),"%02d",time-1));
		  
		  // Room and doctor are not trimmed here, unlike in BookingItem.toCheckString, so values
		  // with surrounding spaces produce a different string.
		  builder.append(roomID);
		  builder.append(docName);
		  
		  return builder.toString();
	}
	
	
	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getWeekday() {
		return weekday;
	}

	public void setWeekday(int weekday) {
		this.weekday = weekday;
	}

	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	
	public int getRegisterNo() {
		return registerNo;
	}

	public void setRegisterNo(int registerNo) {
		this.registerNo = registerNo;
	}

	public int getRemindNo() {
		return remindNo;
	}

	public void setRemindNo(int remindNo) {
		this.remindNo = remindNo;
	}
	
	public String getWeekDayName() {
		return weekDayName;
	}

	public void setWeekDayName(String weekDayName) {
		this.weekDayName = weekDayName;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getRoomID() {
		return roomID;
	}

	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getTokenString() {
		return tokenString;
	}

	public void setTokenString(String tokenString) {
		this.tokenString = tokenString;
	}
		
	public String getDeptID() {
		return deptID;
	}

	public void setDeptID(String deptID) {
		this.deptID = deptID;
	}
	
	public String getDocID() {
		return docID;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Same check as in BookingItem: parseDouble rules apply, and null throws an uncaught
	 * NullPointerException.
	 */
	public static boolean isNumeric(String s)   
	{   
	    try   
	    {     
	        Double.parseDouble(s);     
	        return true;   
	        
	    }   
	    catch (NumberFormatException e)   
	    {     
	        return false;   
	    }   
	}
		
	public static Creator<ClinicItem> getCreator() {
		return CREATOR;
	}
	
}
