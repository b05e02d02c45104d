/*
 * String values the gateway returns in its XML replies; checkUnknown and checkERROR match results
 * NotificationTask compares when checking delivery.
 */
package uplay.SMSCenter.Internet;

public class XmlConst {
	public final static String xmlOK = "OK";
	public final static String xmlERROR = "ERROR";
	
	public final static String accauntBlocked = "Accaunt BLOCKED";
	public final static String accauntInactive = "Accaunt INACTIVE";
	public final static String deviceAlreadyExist = "Device already exist";
	public final static String badAuth = "Bad Auth";
	
	public final static String checkUnknown = "unknown";
	public final static String checkERROR = "error";
	
	public final static String byeAccessYES = "YES";
}
