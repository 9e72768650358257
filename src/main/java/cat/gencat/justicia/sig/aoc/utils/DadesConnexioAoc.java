/*
 * Holds the settings that the HTTP connection code reads on each call: service addresses, proxy
 * and debug directory. They are kept as plain mutable fields with getters and setters and no
 * validation, and only the applet block map is created on demand.
 */
package cat.gencat.justicia.sig.aoc.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Dades de connexió amb l'AOC: adreces dels serveis, secret, proxy i directori de debug.
 */
public class DadesConnexioAoc {

	
	public DadesConnexioAoc() {
		super();
	}
	
	private String AocAdrGetSignature;
	private String AocAdrInitProcess;
	private String AocAdrStartSign;
	private String AocSecretSigna;
	private String AocHostSimulat;
	private String AocAdrFinestra;
	private String AocPkcs11Libs;	

	/**
	 * Null or empty turns off saving each sent JSON to disk. Otherwise the token plus ".json" is
	 * appended straight to this value, so it needs its own trailing separator.
	 */
	private String AocDebugDir;

	/**
	 * Null means a direct connection. Otherwise serverName and a numeric serverPort are required,
	 * and a username key adds Basic proxy authentication with the password.
	 */
	private Map<String, String> proxy;

	private Map<String, Object> appletBloc;

	public String getAocAdrGetSignature() {
		return AocAdrGetSignature;
	}

	public void setAocAdrGetSignature(String aocAdrGetSignature) {
		AocAdrGetSignature = aocAdrGetSignature;
	}

	public String getAocAdrInitProcess() {
		return AocAdrInitProcess;
	}

	public void setAocAdrInitProcess(String aocAdrInitProcess) {
		AocAdrInitProcess = aocAdrInitProcess;
	}

	public String getAocAdrStartSign() {
		return AocAdrStartSign;
	}

	public void setAocAdrStartSign(String aocAdrStartSign) {
		AocAdrStartSign = aocAdrStartSign;
	}

	public String getAocSecretSigna() {
		return AocSecretSigna;
	}

	public void setAocSecretSigna(String aocSecretSigna) {
		AocSecretSigna = aocSecretSigna;
	}

	public String getAocHostSimulat() {
		return AocHostSimulat;
	}

	public void setAocHostSimulat(String aocHostSimulat) {
		AocHostSimulat = aocHostSimulat;
	}

	public String getAocAdrFinestra() {
		return AocAdrFinestra;
	}

	public void setAocAdrFinestra(String aocAdrFinestra) {
		AocAdrFinestra = aocAdrFinestra;
	}

	public String getAocPkcs11Libs() {
		return AocPkcs11Libs;
	}

	public void setAocPkcs11Libs(String aocPkcs11Libs) {
		AocPkcs11Libs = aocPkcs11Libs;
	}

	public String getAocDebugDir() {
		return AocDebugDir;
	}

	public void setAocDebugDir(String aocDebugDir) {
		AocDebugDir = aocDebugDir;
	}
	
	public Map<String, String> getProxy() {
		return proxy;
	}

	public void setProxy(Map<String, String> proxy) {
		this.proxy = proxy;
	}
	public Map<String, Object> getAppletBloc() {
		// Creating the map here means callers never get null and can fill the returned map in
		// place. Setting null makes the next call start a fresh empty map.
		if (appletBloc==null){
			appletBloc=new HashMap<String, Object>();
		}
		return appletBloc;
	}

	public void setAppletBloc(Map<String, Object> appletBloc) {
		this.appletBloc = appletBloc;
	}
	
}
