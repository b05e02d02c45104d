/*
 * Fetches an XML key/value reply from a server over HTTP GET and looks values up by key. run()
 * appends a fresh random string and a SHA1 signature to URL, then runNoSecret() adds
 * InternetRequest.CORP and fetches the reply through http_execute, which tries the primary gate
 * and then the mirror gate. The reply is parsed either into simpleXML or into a DOM, whose "key"
 * and "string" elements are kept as two lists matched by position. getState records whether the
 * fetch and parse succeeded, and getValue reads the lists, so a run method must be called before
 * getValue.
 */
package uplay.SMSCenter.Internet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uplay.SMSCenter.util.AeSimpleSHA1;
import uplay.SMSCenter.util.RandomStringUtils;
import uplay.SMSCenter.util.SimpleXML;
import uplay.SMSCenter.util.const_string;

public class xml_upaysms {
	/**
	 * Request URL; run() overwrites it with the signed URL, so each later run() call adds another
	 * pair of signature parameters.
	 */
	public String URL;
	
	public String Data;
	
	/**
	 * Set to true at the start of runNoSecret and to false when there is no reply or when parsing
	 * throws.
	 */
	public Boolean getState;
	
	public boolean error = false;
	
	/**
	 * Key elements and string elements from the last DOM parse; the i-th key belongs to the i-th
	 * string.
	 */
	private NodeList Keys;
	
	private NodeList Values;
	
	private final static String TAG = "service xml_uplay";
	
	public SimpleXML simpleXML;
	
	/**
	 * Set only through run(boolean); when true the reply goes to simpleXML and no DOM is built.
	 */
	private boolean isSimpleXML = false;
	
	public xml_upaysms() {
		

	}

	/**
	 * Performs the signed request during construction, so the constructor blocks on the network.
	 */
	public xml_upaysms(String url)  {
		URL = url;
		run();

		return;
	}
	
	/**
	 * Linear scan where the first matching key wins; a key or value without a text child throws
	 * and is skipped, and "" is returned when nothing matches. Example: keys [a, b] with strings
	 * [1, 2] give getValue("b") = "2".
	 */
	public String getValue(String Key) {
		String result = "";
		if (Keys == null || Keys.getLength() == 0 || getState == false) return result;
		
		for (int i = 0; i <= Keys.getLength()-1; i++)
		{
			String keyText = "";
			
			try {
				keyText = Keys.item(i).getFirstChild().getNodeValue();

				if ( keyText.length() > 0 && keyText.equals(Key) )
				{
					Node firstChild = Values.item(i).getFirstChild();
					result = firstChild.getNodeValue();
					break;
				}
			} catch (Exception e) {
				continue;
			}

		}
		
		return result;
	}
	
	// Tries the primary server first and falls back to the backup one on an empty or failed response
	public String http_execute(HttpHelper http, String url)
	{String result = "";
	
			// getStringFromURL returns "" rather than null on failure, so in practice the
			// empty-length branch is what switches to the mirror.
			result = getStringFromURL(InternetRequest.BASEADDRESS + InternetRequest.GATE + url);

			if (result == null)
			{
				result = getStringFromURL(InternetRequest.MIRROW_ADDRESS + InternetRequest.MIRROW_GATE + url);
			} else {

				if (result.length() == 0)
				{
					result = getStringFromURL(InternetRequest.MIRROW_ADDRESS + InternetRequest.MIRROW_GATE + url);
				} else {
					// A reply containing this marker also goes to the mirror, and the mirror's
					// reply is returned as it is, even if it is empty.
					if (result.contains("HTTP_RESPONSE_ERROR"))
					{
						result = getStringFromURL(InternetRequest.MIRROW_ADDRESS + InternetRequest.MIRROW_GATE + url);
					}
				}
				
			}
		
		return result;
	}
	
	public void runNoSecret()  {
		String url = URL+InternetRequest.CORP;
		getState = true;
		
		Document doc = null;
		
		HttpHelper http = new HttpHelper();
		
		
		
		String xmlString = http_execute(http, url); 
		
		// An empty reply still reaches the parser, which throws and leaves getState false.
		if (xmlString != null)
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities from the server response
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
				}
				DocumentBuilder builder = factory.newDocumentBuilder();

				if(isSimpleXML){
					simpleXML = SimpleXML.loadXml(xmlString);
				}else
					doc = builder.parse(new InputSource(new StringReader(xmlString)));

			   
			}catch(Exception e)
			{
				getState = false;
			}
		}else{
			getState = false;
		}
		
	    
		// In SimpleXML mode doc stays null, so Keys and Values keep whatever an earlier DOM parse
		// stored.
		if (getState == true && doc != null)
		{
			try {
				doc.getDocumentElement().normalize();
				
				Keys = doc.getElementsByTagName("key");
			    Values = doc.getElementsByTagName("string");
															
			} catch (Exception e) {
				
			}
		}
	    
	}
	
	public void run(boolean isSimpleXML) {
		this.isSimpleXML = isSimpleXML;
		run();
	}
	
	public void run() {
 
		String url = URL;


		// The signature is the SHA1 of the random string followed by Secret_A(). If hashing
		// throws, string stays null and the text "null" is sent as the secret.
		String secret = new String (RandomStringUtils.randomAlphanumeric(20));
		
		String text = secret + const_string.Secret_A();
		String string = null;
		try {
			 string = AeSimpleSHA1.SHA1(text);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		url += "&string=" + secret+
				"&secret=" + string;
		
		URL = url;
 		runNoSecret();
		
		return ;
	}
	
	public static String getStringFromURL(String url_string){
		  HttpURLConnection connection = null;

		  try {
		    connection = (HttpURLConnection) new URL(url_string).openConnection();
		    connection.setDoOutput(true);
		    connection.setDoInput(true);
		    // Only the connect timeout is set, so reading the body can still block.
		    connection.setConnectTimeout(15000);
		    connection.setRequestMethod("GET");
		    connection.setRequestProperty("Content-Language", "ru-RU");

		    connection.connect();
			StringBuffer stringBuffer = new StringBuffer();

		  	// Reads the body one decoded char at a time as UTF-8; HttpURLConnection throws
		  	// IOException here for error status codes, which ends in the "" return.
		  	InputStreamReader is = new InputStreamReader(connection.getInputStream(), "UTF8");
		  	int ch;
		  	while ((ch = is.read()) != -1) {
		  		stringBuffer.append((char) ch);
		  	  }
		  	is.close();
		    return stringBuffer.toString();
		    
		  } catch (MalformedURLException e) {
		    e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  } finally {
		    if (connection != null) connection.disconnect();
		  }

		  return "";
		}

}
