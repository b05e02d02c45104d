package uplay.SMSCenter.Internet;

/**
 * Handed to xml_upaysms.http_execute, which opens its own connections: it holds no state.
 */
public class HttpHelper {
}
