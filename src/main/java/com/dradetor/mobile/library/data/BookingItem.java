/*
 * Holds one booking record and converts it between Android Parcels and several text layouts that
 * use '#' or ',' as separators. toString and pares share a 14-field layout. The (String, Boolean)
 * constructor reads the layout that toRemindString writes. The one-argument constructor reads a
 * different layout that has gaps and a time shifted down by one. writeToParcel and the private
 * Parcel constructor must list the fields in the same order, because CREATOR rebuilds objects
 * through that constructor. toLocalRemindID, toLocalRemindIDString and toCheckString build keys
 * from the date, time and room, and toRemoteString builds a comma-separated message.
 */
package com.dradetor.mobile.library.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class BookingItem implements Parcelable{
	
	private int year;
	private int month;
	private int day;
	private int weekday;
	/**
	 * Stored as parsed, except that the one-argument constructor subtracts 1. toCheckString and
	 * toLocalRemindID give it two decimal digits.
	 */
	private int time;
	
	/**
	 * registerNo and remindNo stay 0 unless pares, the (String, Boolean) constructor, a Parcel or
	 * a setter fills them.
	 */
	private int registerNo;
	private int remindNo;
	private String weekDayName;
	private String deptName;
	private String memo;
	private String roomID;
	private String docName;
	
	/**
	 * May hold several parts joined by '+'. getUrlString(String) keeps only the first part.
	 */
	private String urlString;
	/**
	 * Stays null after the one-argument constructor. The (String, Boolean) constructor sets it to
	 * "" when the input has no token piece.
	 */
	private String tokenString;
	
	public BookingItem() {
	}
	
	@Override
	public String toString(){
		// A null string field appears as the text "null", and pares reads that back as the text,
		// not as null. A '#' inside any field shifts every later field when the string is parsed
		// again.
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
	
	
	/**
	 * Parses the form written by toString: at least 14 fields in the same order, split on '#'.
	 * Fewer fields throw ArrayIndexOutOfBoundsException, and a non-integer in fields 0-6 throws
	 * NumberFormatException.
	 */
	public BookingItem pares(String data){
		// String.split drops trailing empty pieces, so a record whose last fields are empty yields
		// fewer than 14 pieces and fails at the index reads below.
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
		  
		// Returning this allows chained use such as new BookingItem().pares(s).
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
		// Seven ints, then seven strings. The private Parcel constructor reads them back in
		// exactly this order, so adding a field means changing both places.
		dest.writeInt(month);
		dest.writeInt(day);
		dest.writeInt(weekday);
		dest.writeInt(time);
		dest.writeInt(registerNo);
		dest.writeInt(remindNo);
		dest.writeString(weekDayName);
		dest.writeString(deptName);
		dest.writeString(memo);
		dest.writeString(roomID);
		dest.writeString(docName);
		dest.writeString(urlString);
		dest.writeString(tokenString);
	}
	
	/** 利用建構元產生物件 */
	private BookingItem(Parcel in) {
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
	    
	    memo =  in.readString();
	    roomID = in.readString();
	    docName =  in.readString();
	    urlString =  in.readString();
	    tokenString =  in.readString();
	}
	/** 取得目標參數 */
	public static final Parcelable.Creator<BookingItem> CREATOR = new Creator<BookingItem>() {
	
	@Override
	public BookingItem createFromParcel(Parcel in) {
	    // 產生目標物件
		BookingItem myClass = new BookingItem(in);
	  return myClass;
	  }
	
	@Override
	  public BookingItem[] newArray(int size) {
	    // The array holds nulls, which the Parcel machinery fills one element at a time.
	    return new BookingItem[size];
	  }
	};
		
	
	/**
	 * Reads a response layout in which pieces 0-3 are numbers, 4-5 are names, 7 is the time, 8 the
	 * memo, 10 the room, 11 the doctor and 13 the URL. Pieces 6, 9 and 12 are skipped. At least 14
	 * pieces are needed. registerNo and remindNo stay 0, and tokenString stays null.
	 */
	public BookingItem(String responseString){
		
		String[] dataArray = responseString.split("#");
		year = Integer.parseInt(dataArray[0]);
		month = Integer.parseInt(dataArray[1]);
		day = Integer.parseInt(dataArray[2]);
		weekday = Integer.parseInt(dataArray[3]);
		weekDayName = dataArray[4];
		deptName = dataArray[5];
		
		// Stores one less than the piece, so "2" becomes 1. ClinicItem.toCheckString subtracts the
		// same 1 when it writes its time.
		time = Integer.parseInt(dataArray[7])-1;
		
		
		memo = dataArray[8];
		roomID = dataArray[10];
		docName = dataArray[11];
		urlString = dataArray[13];
		
	}
	
	/**
	 * Reads the '#' layout that toRemindString writes. The second argument only selects this
	 * overload. At least 13 pieces are needed, or ArrayIndexOutOfBoundsException is thrown.
	 */
	public BookingItem(String responseString,Boolean notDEL){
			
			String[] dataArray = responseString.split("#");
			
			
			
			year = Integer.parseInt(dataArray[0]);
			  month = Integer.parseInt(dataArray[1]);
			  day = Integer.parseInt(dataArray[2]);
			  weekday = Integer.parseInt(dataArray[3]);
			  weekDayName = dataArray[4];
			  deptName = dataArray[5];
			  
			  time = Integer.parseInt(dataArray[6]);
			 		  
			  memo = dataArray[7];
			  roomID = dataArray[8];
			  docName = dataArray[9];
			  
			  urlString = dataArray[10];
			  
			  registerNo = Integer.parseInt(dataArray[11]);
			  remindNo = Integer.parseInt(dataArray[12]);
			  
			  // split drops a trailing empty piece, so a record that ends in an empty token yields
			  // 13 pieces, and this branch stores "" instead.
			  if (dataArray.length >13)
				  tokenString = dataArray[13];
			  else  
				  tokenString = "";
			
			
		}
	
	
	/**
	 * Writes year, month, day, weekday, weekDayName, deptName, time, memo, roomID, docName,
	 * urlString, registerNo, remindNo and tokenString, joined by '#', which is the order the
	 * (String, Boolean) constructor reads.
	 */
	public String toRemindString(){
	  	StringBuilder builder = new StringBuilder();
	  	// Years below 1000 are written with 1911 added, so 105 becomes 2016. Parsing the string
	  	// back therefore stores the larger number.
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
	  	
		
		// Leading type code "3". Any ':' in the token becomes '#', a missing token is sent empty,
		// and the other fields are joined with ','.
		String sParas = "3"+
				","+
				(tokenString == null ? "" : tokenString).replaceAll(":","#")+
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
	 * Unpadded comma-joined key: year 105, month 3, day 5, time 1 and room "12" give
	 * "105,3,5,1,12".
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
	 * Packs month, day, time and room into decimal slots. For month 3, day 15, time 1 and room
	 * "12": 315, then 31501, then 315010000, then 315010012. Year is left out, and the room slot
	 * stays distinct only for room numbers 0-9999.
	 */
	public int toLocalRemindID(){
		int iID_data = (month*100 + day);
		iID_data = (iID_data*100 + time);
	  	
			  
		// The trim is needed because parseDouble accepts surrounding spaces but parseInt does not.
		// A decimal room such as "1.5" passes the check and then throws NumberFormatException.
		if (isNumeric(roomID)){
		    iID_data = iID_data * 10000;
		    iID_data += Integer.parseInt(roomID.trim());
			
		} else{
			iID_data = iID_data * 10000;
			iID_data += 9999 ; // non-numeric room IDs share one slot
		}
		return iID_data;
	}	
	
	
	
	
	/**
	 * Builds the month, day and time as two digits each, followed by the trimmed room and doctor.
	 * Month 3, day 5, time 1, room " 12" and doctor "A" give "03050112A".
	 */
	public String toCheckString(){
		StringBuilder builder = new StringBuilder();
		  // %02d with the default locale uses that locale's digit characters.
		  builder.append(String.format(Locale.getDefault(),"%02d",month));
		  builder.append(String.format(Locale.getDefault(),"%02d",day));
		  builder.append(String.format(Locale.getDefault(),"%02d",time));
		  builder.append(roomID.trim());
		  builder.append(docName.trim());
		  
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
	
	/**
	 * Spaces become '+', and non-ASCII characters become %XX UTF-8 escapes.
	 */
	public String getEncodeRoomID() {
		
		try {
			String sEncodeRoomID = URLEncoder.encode(roomID,"utf-8");
			return sEncodeRoomID;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Every Java platform must support UTF-8, so this null return is reached only in
			// theory.
			return null;
		}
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
	
	/**
	 * Splits on a literal '+' (escaped because split takes a regex), keeps the first part and
	 * appends the argument after it. With "abc+def" and "/q" the result is "abc/q". With no '+',
	 * the whole string is kept.
	 */
	public String getUrlString(String urlHeader) {
		String[] data = urlString.split("\\+");
		return String.format("%s%s",data[0],urlHeader);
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
	
	/**
	 * Accepts anything parseDouble accepts, including decimals, exponents, "NaN" and surrounding
	 * whitespace. Null throws NullPointerException, which is not caught here.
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
	
	public static Creator<BookingItem> getCreator() {
		return CREATOR;
	}
}
