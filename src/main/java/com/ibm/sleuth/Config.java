/*
 * Keeps the connection settings and the certificate a syslet last presented in static fields, so a
 * value set from one place is seen by every downloader and thread. The lone instance only serves
 * getDNS, which reads a system property.
 */
package com.ibm.sleuth;

import java.security.cert.X509Certificate;

/*
 * settings of the connections to the syslets, and the certificate
 * that a syslet last presented
 */
public class Config {
	private static Config instance = null;
	private static boolean approveCert = false;
	private static int sslOption = 0;
	private static int port = 0;
	private static int sslPort = 0;
	private static String productLogsDirectory = null;
	private static X509Certificate cert = null;

	/**
	 * Creates the single instance on first use; synchronized so two threads calling first cannot
	 * make two.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	// suffix added to a partition's name to reach its syslet
	public String getDNS() {
		// Read on every call, so a property set later takes effect; with none set the suffix is
		// empty.
		return System.getProperty("sleuth.dns", "");
	}

	public static boolean getApproveCert() {
		return approveCert;
	}

	public static void setApproveCert(boolean approve) {
		approveCert = approve;
	}

	public static int getSslOption() {
		return sslOption;
	}

	public static void setSslOption(int option) {
		sslOption = option;
	}

	public static int getPort() {
		return port;
	}

	public static void setPort(int p) {
		port = p;
	}

	public static int getSslPort() {
		return sslPort;
	}

	public static void setSslPort(int p) {
		sslPort = p;
	}

	public static String getProductLogsDirectory() {
		return productLogsDirectory;
	}

	public static void setProductLogsDirectory(String dir) {
		productLogsDirectory = dir;
	}

	public static void setCert(X509Certificate c) {
		cert = c;
	}

	/**
	 * This and the certificate getters below read what setCert stored and throw
	 * NullPointerException if no certificate was stored yet.
	 */
	public static String getIssuerCert() {
		return cert.getIssuerX500Principal().getName();
	}

	public static String getSubjectCert() {
		return cert.getSubjectX500Principal().getName();
	}

	public static String getSerialCert() {
		// The serial number as lowercase hexadecimal without leading zeros.
		return cert.getSerialNumber().toString(16);
	}

	public static String getBeginDateCert() {
		return cert.getNotBefore().toString();
	}

	public static String getEndDateCert() {
		return cert.getNotAfter().toString();
	}

	public static String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public static String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public static String getPubKeyAlg() {
		return cert.getPublicKey().getAlgorithm();
	}
}
