/*
 * Static display helpers. They turn server timestamps of the form yyyy-MM-dd'T'HH:mm:ss into
 * readable patterns, extract a YouTube video id, name the device, read the Wi-Fi IPv4 address and
 * add a currency suffix to prices. Each date helper builds new SimpleDateFormat objects in the
 * default locale on every call, and returns an empty string instead of throwing when parsing
 * fails.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.view.Menu;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VibraStub {
    public static final String EmptyWord="";
    public static final int NullWordLength=5;
    public static final String Moeda="$00";
    public static final String Gratis="Grátis";
    public static final String Resta="Resta";
	public static final String Esgotado="Esgot.";
	/**
	 * Period codes: 0 unknown, 1 upcoming, 2 past.
	 */
	public static final int PeriodoPassado=2;
	public static final int PeriodoProximo=1;
	public static final int PeriodoDesconhecido=0;
	
	public static int UMA_VEZ = 1;
	public static int DIARIO = 2;
	
	public static int Normal = 0;
	public static int Administrador = 1;
	public static int Organizer = 2;
	
	public static String formatarData(String data){
		// With formato at 1, the weekday-first pattern is the one applied.
		int formato=1;
		SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy - HH:mm");
        if(formato==1){
        	formatter = new SimpleDateFormat("EEE, dd MMM yyyy - HH:mm");
        }
        if(formato==2){
        	formatter = new SimpleDateFormat("dd/MMM/yyyy - HH:mm");
        }
        if(formato==3){
        	formatter = new SimpleDateFormat("dd/MMM/yyyy");
        }
        
        try {
			// DateFormat.parse(String) only needs the text to start with the pattern, so a
			// trailing fraction or zone after the seconds is ignored. A null argument throws
			// NullPointerException, which this catch does not handle.
			Date date = formattedDate.parse(data);
			return formatter.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String formatarDataLong(String data){
		// Gives the same output as formatarData: abbreviated weekday, day, abbreviated month,
		// four-digit year, then hour and minute.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy - HH:mm");
		SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try {
			Date date = formattedDate.parse(data);
			return formatter.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String formatarDataDiaMesAno(String data){
		// Two-digit year and no weekday, with the month name in the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy HH:mm");
		SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try {
			Date date = formattedDate.parse(data);
			return formatter.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String formatarDataShort(String data){

		// Fully numeric output, day first.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
		SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try {
			Date date = formattedDate.parse(data);
			return formatter.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The video id of a YouTube link ("...watch?v=ID"), or null for a link no longer than
	 * VibraStaticValues.TAMANHO_VALOR_NULO, not on www.youtube.com, or with no '=' (which splits
	 * into one element).
	 */
	public static String idVideoYoutube(String urlVideo) {
		if (urlVideo.length() > VibraStaticValues.TAMANHO_VALOR_NULO
				&& urlVideo.contains(VibraConfig.URL_YOUTUBE)) {
			// The limit of 2 splits only at the first '=', so "watch?v=abc&t=10" yields "abc&t=10"
			// with later parameters kept. A null url throws NullPointerException at the length
			// check.
			String[] videoId = urlVideo.split("=", 2);
			if (videoId.length > 1) {
				return videoId[1].trim();
			}
		}
		return null;
	}

	public static String getDeviceName() {
		 String manufacturer = Build.MANUFACTURER;
		 String model = Build.MODEL;
		 // startsWith is case-sensitive. Manufacturer "abc" with model "abc-1" gives "Abc-1",
		 // while manufacturer "abc" with model "x1" gives "Abc x1".
		 if (model.startsWith(manufacturer)) {
		        return capitalize(model);
		 } else {
		        return capitalize(manufacturer) + " " + model;
		 }
	}
	  
	/**
	 * Only the first character is upper-cased; the rest of the string is kept as it is.
	 */
	private static String capitalize(String s) {
		 if (s == null || s.length() == 0) {
		        return EmptyWord;
		 }
		 char first = s.charAt(0);
		 if (Character.isUpperCase(first)) {
		        return s;
		   } else {
			   return Character.toUpperCase(first) + s.substring(1);
		 } 
	}
	
	public static String getIPAddress(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		// The int holds the IPv4 address with the first octet in its lowest byte, which is the
		// order formatIpAddress expects when producing dotted notation.
		int ip = wifiInfo.getIpAddress();
		@SuppressWarnings("deprecation")
		String ipAddress = Formatter.formatIpAddress(ip);
	
		return ipAddress;
	}
	
	public static String formatarPrecoCurrency(double price, int _moeda) {
		// The French locale uses a space-like grouping separator, a decimal comma and at most
		// three fraction digits, so 1234.5 becomes "1 234,5". _moeda 0 adds " ECV", and any other
		// value adds " EUR".
		String formattedPrice = NumberFormat.getNumberInstance(Locale.FRANCE).format(price);
		if (_moeda == 0)
	    	formattedPrice	+= " ECV";
	    else
	    	formattedPrice += " EUR";

	    return formattedPrice;
	}

    public static void createCartBadge(int position, Menu menu, Context ctx)
    {

    }

}
