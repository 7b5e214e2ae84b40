/*
 * Collects app-wide constants in a single holder with no instance state. Every member is static
 * and final. The members are a server address and an ID string, small request and screen codes,
 * integer result codes grouped by network task under the message-handling banner, string keys for
 * passing values, and label arrays. No two int constants share a value, so any mix of them can sit
 * in one switch. The array references are final, but their elements can still be reassigned.
 */
package com.dradetor.mobile.library.data;

public class CommandPool {
	
	
	public static final String FCMSERVER_URL                                = "https://push.vendor.example:11905/APNSupporter/GetToken";
	public static final String FlurryID                                         = "YOUR_FLURRY_ID";
	
	/**
	 * Consecutive codes 1000-1003. reloadData is listed first but holds the highest value.
	 */
	public final static int reloadData   = 1003;
	public final static int mainmenu     = 1000;
	public final static int register     = 1001;
	public final static int closeAndReset= 1002;
	
	/**
	 * The screen IDs are in the 2000s, so they cannot equal the 1000-range codes above.
	 */
	public final static int HospitalRegisterBookingClinicRegisterReaderInputerActivityID   = 2014;
	public final static int HospitalRegisterRemindListActivityID                           = 2016;	
	public final static int HospitalRegisterDrugsListActivityID                             = 2030;	
	
	
	/**
	 * Three labels. ClinicItem.toAskBookingString reads this array with time-1, so clinic times
	 * must be 1-3.
	 */
	public static final String timeList[]={"上午","下午","晚上"};
	/**
	 * A single entry, so only index 0 is valid.
	 */
	public final static String UnitName[]   = {"示範醫院"};
	
	public final static String departSelectType= "type";
	
	
	/**
	 * Codes 4001 and 4005 are followed by three free-text string keys.
	 */
	public final static int getClinicHourListData=4001;
	public final static int getRegisterClinicList=4005;
	public final static String onLineBookingResult="Result of Booking";
	public final static String onLinebookingReaderResult="On Line booking result";
	public final static String onLineBookingParaValue="Online booking Para Value";
	/**
	 *************************************************************************************
	 *                        define for message handel          ----   start
	 *************************************************************************************
	 */
	
	
	//******* Hospital Booking Handle***************************
	
	public final static int isGetNewsList_Finish                           = 10063;
	/**
	 * The news-list finish code is 10063, its two failures are 10061 and 10062, and the paging and
	 * detail codes take 10064 and 10065. The health-list codes below repeat this pattern in the
	 * 1007x range.
	 */
	public final static int isGetNewsList_Fail_NetworkError                = 10061;
	public final static int isGetNewsList_Fail_unknow                      = 10062;
	
	public final static int GetNewsNextPage_NoNewPage                      = 10065;
	public final static int GetNewsDetailBack                              = 10064;
	   
	
	public final static int isGetHealthList_Finish                         = 10073;
	public final static int isGetHealthList_Fail_NetworkError              = 10071;
	public final static int isGetHealthList_Fail_unknow        			   = 10072;

	/**
	 * Each failure code here is the four-digit finish code with one digit appended: 1025 gives
	 * 10251-10253, and 1026 below gives 10261-10263.
	 */
	public final static int isGetHealthCheckList_Finish                    = 1025;
	public final static int isGetHealthCheckList_Fail_NetworkError         = 10251;
	public final static int isGetHealthCheckList_Fail_DiskError            = 10252;
	public final static int isGetHealthCheckList_Fail_JsonError            = 10253;
	
	
	public final static int isGetCPQ_Finish                                = 1026;
	public final static int isGetCPQ_NoRecorder                            = 10261;
	public final static int isGetCPQ_Error                                 = 10262;
	public final static int isGetCPQ_ErrorMessage                          = 10263;
	
	
	
	public final static int GetHealthNextPage_NoNewPage                    = 10075;
	public final static int GetHealthDetailBack                            = 10074;
	
	
	public static final String intenType="Intent.Flag";
	
	/**
	 * 1023 and 1024 sit just below the 1025 and 1026 finish codes above.
	 */
	public final static int isGetDrugsList_Finish=1023;
	public final static int isGetFloorList_Finish=1024;
	
	/**
	 * Same appended-digit pattern: 1008 gives 10081 and 10082.
	 */
	public final static int isGetRegisterClinicList_Finish=1008;
	public final static int isGetRegisterClinicList_False=10081;
	public final static int isGetRegisterClinicList_UnKnow=10082;

	/**
	 * In this pair and the next, the success code ends in 2 and the "No" code ends in 1.
	 */
	public final static int isGetClinicHourListDataReturn_Finsh=10052;
	public final static int isGetClinicHourListDataReturn_No=10051;
	
	public final static int isGetRegisterListData_Finsh=10042;
	public final static int isGetRegisterListData_No=10041;
	
	
	/**
	 * The booking step 1, step 2, reader and cancel blocks use 10091-10094, 10101-10106,
	 * 10111-10115 and 10121-10123, so each block shares its first four digits.
	 */
	public final static int isGetStartOnlineBookingStep1_Finish=10092;
	public final static int isGetStartOnlineBookingStep1_GetVideoCode=10093;
	public final static int isGetStartOnlineBookingStep1_Error=10091;
	public final static int isGetStartOnlineBookingStep1_Error_WrongDate=10094;						
	

	public final static int isGetStartOnlineBookingStep2_Finish=10102;
	/**
	 * Despite its general name, this holds 10101, inside the step 2 block, so a switch that tests
	 * 10101 treats it as part of that group.
	 */
	public final static int isGet_Error=10101;
	public final static int isGetStartOnlineBookingStep2_Error_Timeout=10103;						
	public final static int isGetStartOnlineBookingStep2_Error_false=10104;							
	public final static int isGetStartOnlineBookingStep2_GetNewUser=10105;	
	public final static int isGetStartOnlineBookingStep2_GetCreateUser=10106;	
	
	public final static int isGetStartOnlineBookingReader_Finish=10112;
	public final static int isGetStartOnlineBookingReader_Error=10111;
	public final static int isGetStartOnLineBookingReader_NoRecorder=10113;
	public final static int isGetStartOnLineBookingReader_ErrorMessage=10114;
	public final static int isGetStartOnlineBookingReader_step1_Error=10115;
				
										
	
		public final static int isGetStartOnlineBookingCancal_Finish=10122;
		public final static int isGetStartOnlineBookingCancal_Error=10121;
		public final static int isGetStartOnlineBookingCancal_InternalError=10123;							
													
		
		
	/**
	 * The outcome codes 60011-60014 are StartCheckUser's 6001 with one digit appended.
	 */
	public final static int StartCheckUser_Finish=60011;
	public final static int StartCheckUser=6001;
	public final static int StartCheckUser_Fail_NetworkError=60012;
	public final static int StartCheckUser_Fail_Unknow=60013;
    public final static int StartCheckUser_Fail_NoData=60014;

    /**
     * 99013 lies outside every other range in this class.
     */
    public final static int ADisReady                                      = 99013;
	
	
	
	//************************************************************************************
	//              局部變數傳遞
	//************************************************************************************
	
	public static final String newStringForDetail        = "Target News String";
	/**
	 * These values are arbitrary text. Sender and receiver must both read the same constant,
	 * because only the pairing matters.
	 */
	public static final String newUrlForDetail           = "Target Url String";
	public static final String deptInfoString            = "deptInfoString";
	public static final String remindNotificationString  = "notification content";
	public static final String userInfoString            = "userInfoString";
	public static final String passwordString            = "passwordString";
	public static final String addNewUser                = "add new user to list";
	public static final String drugsResult               = "new drugs list";	
	 /**
     * *********************************************************************************
     *                       define for message handel          ----   end
    *  *********************************************************************************
      */
	
	public final static String dayList[] = {"一","二","三","四","五","六","日"};
	/**
	 * One-based: index 1 is Sunday through index 7 for Saturday, and index 8 is Sunday again,
	 * while index 0 is empty. dayList above starts with Monday at index 0.
	 */
	public final static String weekday[] = {"", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};


}
