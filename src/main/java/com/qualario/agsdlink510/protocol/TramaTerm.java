/*
 * Builds and parses text frames. get fills a template chosen by index, and getBytes wraps the text
 * as start marker, counter id, data and CRLF in UTF-8; parse cuts a received reply down to its
 * data. Both paths go through the constructor, which sets the inherited type by prefix and, for
 * some types, the alias, mac and link flag.
 */
package com.qualario.agsdlink510.protocol;

import com.qualario.agsdlink510.util.LogHelper;

import java.nio.charset.Charset;

public class TramaTerm extends Trama {

	private final static String inicioTrama = "&$AG:";
	private final static String inicioTramaRespuesta = "AG:";
	private final static String finTrama = Character.toString((char) 13)
			+ Character.toString((char) 10);

	private final static String tramaBusqueda = "A0:";
	private final static String tramaConsulta = "A1:";
	private final static String tramaBorrado = "A1:B\"00000000000000000\":";
	private final static String tramaInicioBusqGPS = "A0:B1";
	private final static String tramaBusquedaGPS = "A0:B\"";
	private final static String tramaFinBusqGPS = "A0:B0";
	private final static String tramaAsignacionGPS = "A1:B\"{0}\":";
	
    private String data = "";
    private String id = "";
    
    private class FrameParseException extends Exception {
    	
    }
    
    public TramaTerm() {

    }
    
	public TramaTerm(int numSer, String data) {
		                                      
		this.data = data;
		
	    // numSer is reduced modulo 0xFFF and written in upper-case hex: 5000 gives 905 = 0x389, so
	    // id is "K389:".
	    id = "K" + Integer.toHexString(numSer % 0xFFF).toUpperCase() + ":";
	    
	    LogHelper.instance().d(this, "TramaTerm.id = " + id);
	    
	    // The GPS variants are tested before the bare "A0:" prefix they share; erase and
	    // assignment frames start with "A1:" and are typed as a query.
	    if (data.indexOf(tramaInicioBusqGPS) == 0) {
			tipo = TRAMA_INICIO_BUSQUEDA_GPS;
		} else if (data.indexOf(tramaBusquedaGPS) > -1) {
			tipo = TRAMA_BUSQUEDA_GPS;
			parseAliasMacGPS(data);
		} else if (data.indexOf(tramaFinBusqGPS) == 0) {
			tipo = TRAMA_FIN_BUSQUEDA_GPS;
		} else if (data.indexOf(tramaBusqueda) == 0) {
			tipo = TRAMA_BUSQUEDA;
		} else if (data.indexOf(tramaConsulta) == 0) {
			tipo = TRAMA_CONSULTA;
			parseMacEnlace(data);
			parseEnlaceConectado(data);
		}
	}

    public String getData() {
    	
    	return data;
    }
    
    /**
     * Needs three colon fields: A0:B"x":C"aa.bb" gives alias x and mac aa:bb; with fewer fields,
     * the exception propagates out of the constructor.
     */
    private void parseAliasMacGPS(String data) {
    	
    	String[] elem = data.split(":");
    	
    	alias = elem[1].replaceFirst("B\"", "").replace("\"", "");
    	mac = elem[2].replace("C\"", "").replace("\"", "").replace(".", ":");
    }
    
    /**
     * Sets the flag only for exactly three fields ending in C1, and does not clear it here.
     */
    private void parseEnlaceConectado(String data) {
    	
    	String[] elem = data.split(":");
    	
    	if (elem.length == 3 && elem[2].compareTo("C1") == 0) {
            enlaceConectado = true;
    	}
    }
    
	private final static String[] tramas = {
			tramaBusqueda, 
			tramaConsulta, 
			tramaBorrado, 
			tramaInicioBusqGPS,
			tramaBusquedaGPS, 
			tramaFinBusqGPS,
			tramaAsignacionGPS };

	/**
	 * The type byte indexes tramas directly, and an out-of-range byte gives an empty frame; each
	 * {i} takes params[i], so index 6 with "aa.bb" gives A1:B"aa.bb":.
	 */
	public static TramaTerm get(int numSer, byte tipoTrama, String... params) {
	
	   TramaTerm tt;
	   if (tipoTrama >= 0 && tipoTrama < tramas.length) {
		   
		  String trama = tramas[tipoTrama];
		  
		  for (int i = 0; i < params.length; i++) {
			  
			  trama = trama.replace("{" + i + "}", params[i]);
		  }
		  
		  tt = new TramaTerm(numSer, trama);
	   } else {
		  tt = new TramaTerm();
	   }
	   return tt;
	}
	
    public static TramaTerm parse(int numSer, String trama) {
    	
       TramaTerm t = null;
       try {
			// A missing header or CRLF, or a CRLF too early for the substring, is caught and
			// returns null.
			if (trama.indexOf(inicioTramaRespuesta) == 0) {
				int posFinData = trama.indexOf(finTrama);
				if (posFinData > -1) {
					// Obtenemos la data para la trama
					String data = trama.substring(8, posFinData - 1);
					t = new TramaTerm(0, data);
				} else {
					throw new Exception("Fin trama");
				}
			} else {
				throw new Exception("Inicio trama");
			}
       } catch (Exception e) {
       		e.printStackTrace();
       		t = null;
       }
       
       return t;
    }

	@Override
	public byte[] getBytes() {
		
		return string2byte(inicioTrama + id + data + finTrama);
	}
	
	private static byte[] string2byte(String trama) {
		
		return trama.getBytes(Charset.forName("UTF-8"));
	}
    
    private void parseMacEnlace(String data) {
    	
    	String[] elem = data.split(":");
    	if (elem.length > 1) {
        	mac = elem[1].replace("B\"", "").replace("\"", "").replace(".", ":");
    	}
    }

}
